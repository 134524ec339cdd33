/*
 * Bundles a server URL with a shared HTTP client and context so callers can fetch an entity by
 * nodeRef. Each getEntityStream call builds a new GetEntityCommand on the stored URL and runs it
 * with the shared client and context.
 */
package fr.priviria.tools.etl;

import fr.priviria.tools.http.GetEntityCommand;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class ETLCallback {

	CloseableHttpClient client;
	HttpClientContext context;
	String serverUrl;

	public ETLCallback(String serverUrl, HttpClientContext context, CloseableHttpClient client) {
		super();
		this.client = client;
		this.context = context;
		this.serverUrl = serverUrl;
	}
	
	/**
	 * The returned response is closeable, and closing it is left to the caller.
	 */
	public CloseableHttpResponse getEntityStream(String nodeRef) throws IOException {
		GetEntityCommand getEntityCommand = new GetEntityCommand(serverUrl);
		return getEntityCommand.runCommand(client, context, nodeRef);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public CloseableHttpClient getClient() {
		return client;
	}

	public HttpClientContext getContext() {
		return context;
	}


}
