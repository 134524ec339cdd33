/*
 * Read-only view of a batch run's outcome: errors, failed entities with their error, visited
 * entities, messages and duration.
 */
package fr.priviria.tools;

import java.util.Map;
import java.util.Set;

public interface BatchInfo {


	public Set<String> getErrors();
	
	public Map<String, String> getFailedEntities();
	
	public Set<String> getVisitedEntities();
	
	public boolean hasErrors();
	
	public Set<String> getMessages();
	
	public Double getDuration();
	
	public enum BatchState 
	{
		INPROGRESS,DONE,ERROR,WARN,FAIL;
		
	}

}
