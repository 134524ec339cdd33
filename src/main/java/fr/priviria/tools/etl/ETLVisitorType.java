/*
 * One kind of ETL visit: provides its HTTP command for a server, builds its query from the
 * context, and says whether the remote type is XML.
 */
package fr.priviria.tools.etl;

import fr.priviria.tools.http.AbstractHttpCommand;

public interface ETLVisitorType {

	public abstract AbstractHttpCommand getCommand(ETLContext etlContext, String serverUrl);

	public abstract String buildQuery(ETLContext context) throws Exception;

	public abstract boolean isRemoteXmlType();
	
	
	public abstract int hashCode();
	
	public abstract boolean equals(Object obj);


}
