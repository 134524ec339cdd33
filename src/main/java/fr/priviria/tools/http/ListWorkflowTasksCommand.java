/*
 * Requests one workflow instance with its tasks included. The instance id is URL-encoded into the
 * path.
 */
package fr.priviria.tools.http;

public class ListWorkflowTasksCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/api/workflow-instances/%s?includeTasks=true";

	public ListWorkflowTasksCommand(String serverUrl) {
		super(serverUrl);
	}

	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, encodeParams(params));
	}

}
