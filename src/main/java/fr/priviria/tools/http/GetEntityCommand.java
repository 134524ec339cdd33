/*
 * Requests one entity by nodeRef. The single param is URL-encoded into the query.
 */
package fr.priviria.tools.http;

public class GetEntityCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/priviria/remote/entity?nodeRef=%s";

	public GetEntityCommand(String serverUrl) {
		super(serverUrl);
	}

	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, encodeParams(params));
	}

}
