/*
 * Builds the URL that requests an entity's content, with the nodeRef and share values encoded into
 * the query.
 */
package fr.priviria.tools.http;

public class GetDocumentShareCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/priviria/remote/entity/content?nodeRef=%s&share=%s";
	
	
	public GetDocumentShareCommand(String serverUrl) {
		super(serverUrl);
	}

	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, encodeParams(params));
	}

}
