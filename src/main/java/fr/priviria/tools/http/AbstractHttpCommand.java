/*
 * Builds and sends one HTTP request to the server through Apache HttpClient. A subclass turns the
 * params into the path and query that follow the server URL. runCommand chooses GET or PUT from
 * the method set beforehand; for PUT it takes the last param off as the XML body. The caller
 * receives the open response and is left to close it.
 */
package fr.priviria.tools.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * One request to the PLM server: the subclass builds the URL after the server URL from the
 * params; a PUT sends its last param as the XML body.
 */
public abstract class AbstractHttpCommand {

	protected static final Log logger = LogFactory.getLog(AbstractHttpCommand.class);

	private String serverUrl;

	/**
	 * Stays GET unless setHttpMethod is called before runCommand.
	 */
	private HttpCommandMethod httpMethod = HttpCommandMethod.METHOD_GET;

	protected AbstractHttpCommand(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setHttpMethod(HttpCommandMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public abstract String getHttpUrl(Object... params);

	/**
	 * Each param passes through String.valueOf first, so null becomes "null"; URLEncoder then
	 * turns "a b/c" into "a+b%2Fc".
	 */
	protected Object[] encodeParams(Object... params) {
		Object[] ret = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			ret[i] = URLEncoder.encode(String.valueOf(params[i]), StandardCharsets.UTF_8);
		}
		return ret;
	}

	public CloseableHttpResponse runCommand(CloseableHttpClient client, HttpClientContext context, Object... params) throws IOException {
		HttpRequestBase request;
		if (httpMethod == HttpCommandMethod.METHOD_PUT) {
			// Only the leading params build the URL. With (nodeRef, xml), nodeRef goes into the
			// URL and xml becomes the body, so a PUT expects at least one param.
			HttpPut put = new HttpPut(getHttpUrl(Arrays.copyOf(params, params.length - 1)));
			// The body is sent as application/xml in UTF-8.
			put.setEntity(new StringEntity(String.valueOf(params[params.length - 1]), ContentType.create("application/xml", StandardCharsets.UTF_8)));
			request = put;
		} else {
			request = new HttpGet(getHttpUrl(params));
		}
		logger.debug(request.getMethod() + " " + request.getURI());
		return client.execute(request, context);
	}

}
