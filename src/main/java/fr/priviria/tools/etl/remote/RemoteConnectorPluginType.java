/*
 * Provides the remote XML visitor type as a shared singleton. It supplies a ListEntitiesCommand
 * for the server URL and builds the listing query from the context's template and the last import
 * date.
 */
package fr.priviria.tools.etl.remote;

import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.ETLVisitorType;
import fr.priviria.tools.http.AbstractHttpCommand;
import fr.priviria.tools.http.ListEntitiesCommand;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RemoteConnectorPluginType implements ETLVisitorType {
	
	
	

	@Override
	public AbstractHttpCommand getCommand(ETLContext context, String serverUrl) {
		return new ListEntitiesCommand(serverUrl, true);
	}
	
	@Override
	public String buildQuery(ETLContext context) throws Exception {
		// The date is formatted in UTC with milliseconds. MIN is used when there is no last import
		// date or a refresh is requested. The same value is passed for all three format arguments
		// of the template.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date lastImport = context.readLastImportDate();
		String dateRange = "MIN";
		if ((lastImport != null) && !context.isRefresh()) {
			dateRange = dateFormat.format(lastImport);
		}
		String query = context.getQueryTemplate();
		return String.format(query, dateRange, dateRange, dateRange);
	}
	
	@Override
	public boolean isRemoteXmlType() {
		return true;
	}
	
	
	
	/**
	 * Shared instance, returned by instance() and by AbstractRemoteVisitor.getType.
	 */
	public final static RemoteConnectorPluginType instance = new RemoteConnectorPluginType();
	public final static ETLVisitorType instance() {
		return instance;
	}

	

	

}
