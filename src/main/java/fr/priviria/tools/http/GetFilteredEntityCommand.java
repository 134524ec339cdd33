package fr.priviria.tools.http;

public class GetFilteredEntityCommand extends GetEntityCommand {

	private static final String COMMAND_URL_TEMPLATE = "/priviria/remote/entity?nodeRef=%s&lists=%s&fields=%s";

	public GetFilteredEntityCommand(String serverUrl) {
		super(serverUrl);
	}

	/**
	 * The params are nodeRef, lists and fields, in that order.
	 */
	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, encodeParams(params));
	}

}
