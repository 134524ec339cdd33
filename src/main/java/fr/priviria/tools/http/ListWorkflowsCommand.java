package fr.priviria.tools.http;

public class ListWorkflowsCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/api/workflow-instances?%s";

	public ListWorkflowsCommand(String serverUrl) {
		super(serverUrl);
	}

	/**
	 * The query is a query string, such as "startedAfter=...", and is inserted as given.
	 */
	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, params);
	}

}
