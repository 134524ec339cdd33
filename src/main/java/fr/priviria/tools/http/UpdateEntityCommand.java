/*
 * Builds the PUT request URL for updating an entity by nodeRef; the parameters are formatted as
 * passed, without encodeParams.
 */
package fr.priviria.tools.http;

public class UpdateEntityCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/priviria/remote/entity?nodeRef=%s";

	public UpdateEntityCommand(String serverUrl) {
		super(serverUrl);
		setHttpMethod(HttpCommandMethod.METHOD_PUT);
	}

	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, params);
	}

}
