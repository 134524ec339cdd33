/*
 * Mutable holder for everything a notifier needs: the server URL, the import's ETLContext, the
 * merged properties, and the HTTP client with its authentication context. The connector builds one
 * instance per run and passes the same object to each notifier. As a result, messages and errors
 * one notifier adds through the context are seen by the notifiers that run after it.
 */
package fr.priviria.connector.notification.data;

import fr.priviria.tools.etl.ETLContext;

import java.util.Properties;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class Notification {

	private String serverUrl;

	/**
	 * Shared by reference; notifiers append messages and errors to it.
	 */
	private ETLContext context;

	private Properties properties;

	private HttpClientContext httpContext;

	private CloseableHttpClient httpClient;

	public Notification(String serverUrl, ETLContext context, Properties properties, HttpClientContext httpContext, CloseableHttpClient httpClient) {
		this.serverUrl = serverUrl;
		this.context = context;
		this.properties = properties;
		this.httpContext = httpContext;
		this.httpClient = httpClient;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public ETLContext getContext() {
		return context;
	}

	public void setContext(ETLContext context) {
		this.context = context;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public HttpClientContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpClientContext httpContext) {
		this.httpContext = httpContext;
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

}
