/*
 * Holds the shared state of one ETL run: errors, messages, visited and failed entities, created
 * files and a string cache. Close tasks and close hooks are registered lazily and run in
 * registration order by executeCloseTasks and executeCloseHooks, each receiving this context.
 * Subclasses decide where the last import date is stored. The getters hand out the live
 * collections, so callers that add to them change the run's state directly.
 */
package fr.priviria.tools.etl;

import fr.priviria.tools.BatchInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ETLContext implements BatchInfo {

	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	protected static Log logger = LogFactory.getLog(ETLContext.class);

	protected String queryTemplate;

	private List<ETLCloseHook> closeHooks;
	
	private List<ETLCloseTask> closeTasks;

	/**
	 * LinkedHashSet keeps insertion order and drops duplicates, so the same error text recorded
	 * twice is kept once.
	 */
	private Set<String> errors = new LinkedHashSet<>();
	
	private Set<String> visitedEntities = new LinkedHashSet<>();
	
	/**
	 * A later failure for the same nodeRef replaces the earlier error text.
	 */
	private Map<String, String> failedEntities = new HashMap<>();
	
	private Set<String> messages = new LinkedHashSet<>();
	
	private Set<String> createdFiles = new LinkedHashSet<>();


	protected boolean refresh = false;

	private boolean isV1API = false;
	
	private Double duration = 0d;
	
	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public abstract Date readLastImportDate();

	public abstract void writeLastImportDate(Date lastExportDate);

	private Map<String, String> cache = new HashMap<>();

	public void executeCloseTasks() throws IOException {
		// The list stays null until the first task is added, so with nothing registered the call
		// does nothing.
		if (closeTasks != null) {
			for (ETLCloseTask closeTask : closeTasks) {
				// An IOException from one task propagates at once and skips the tasks after it.
				closeTask.run(this);
			}
		}
	}

	public void addCloseTask(ETLCloseTask closeTask) {
		if (closeTasks == null) {
			closeTasks = new ArrayList<>();
		}
		closeTasks.add(closeTask);
	}
	
	public void addCloseHook(ETLCloseHook closeHook) {
		if (closeHooks == null) {
			closeHooks = new ArrayList<>();
		}
		closeHooks.add(closeHook);
	}

	public String getQueryTemplate() {
		return queryTemplate;
	}

	public void setQueryTemplate(String queryTemplate) {
		this.queryTemplate = queryTemplate;
	}
	
	/**
	 * Logs at error level as well as recording, so each error shows up in the log right away.
	 */
	public void addError(String error) {
		logger.error(error);
		errors.add(error);
	}
	
	public void addMessage(String message) {
		logger.info(message);
		messages.add(message);
	}

	public void addVisitedEntity(String nodeRef) {
		visitedEntities.add(nodeRef);
	}
	
	

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public Set<String> getVisitedEntities() {
		return visitedEntities;
	}

	public Map<String, String> getFailedEntities() {
		return failedEntities;
	}

	public void addFailedEntity(String nodeRef, String error) {
		this.failedEntities.put(nodeRef, error);
	}

	public Set<String> getErrors() {
		return errors;
	}

	public Set<String> getMessages() {
		return messages;
	}

	/**
	 * Failed entities count too: no errors but one failed entity still gives true.
	 */
	public boolean hasErrors() {
		return !errors.isEmpty() || !failedEntities.isEmpty();
	}

	public Set<String> getCreatedFiles() {
		return createdFiles;
	}

	public Map<String, String> getCache() {
		return cache;
	}

	public void executeCloseHooks() throws IOException {
		if (closeHooks != null) {
			for (ETLCloseHook closeHook : closeHooks) {
				closeHook.run(this);
			}
		}		
	}

	public boolean isV1API() {
		return isV1API;
	}

	public void setV1API(boolean isV1API) {
		this.isV1API = isV1API;
	}
	
}
