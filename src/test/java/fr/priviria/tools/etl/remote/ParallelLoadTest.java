/*
 * Loads finished products through RemoteETLClient.doImport against the test server's port, with a
 * two-thread pool set by setExecutorService and admin credentials carried in the
 * HttpClientContext, then checks the CSV written for bcpg_finishedProduct.
 */
package fr.priviria.tools.etl.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.priviria.connector.PlmTestSupport;
import fr.priviria.connector.plugin.FolderETLContext;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class ParallelLoadTest extends PlmTestSupport {

	@Test
	void loadsEntitiesOnTheCallersPool() throws Exception {
		// The key writes the type with '_' in place of ':', the same name later passed to csv.
		Properties settings = settings("mapping.csv.bcpg_finishedProduct", "bcpg:code,cm:name");
		RemoteETLClient client = new RemoteETLClient("http://localhost:" + plm.getPort() + "/alfresco/service", settings);
		client.setExecutorService(Executors.newFixedThreadPool(2));
		HttpClientContext httpContext = HttpClientContext.create();
		CredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("admin", "admin"));
		// The default client built below holds no credentials, so authentication rests on this
		// context being passed to doImport.
		httpContext.setCredentialsProvider(credentials);

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			client.doImport(new FolderETLContext(settings), httpContext, httpClient);
		}

		// Sorting makes the check independent of write order; after the shared quote, 'P' sorts
		// before 'b', so the header is expected last.
		assertEquals(List.of("\"P1\";\"Pizza Margherita\"", "\"P2\";\"Pizza Regina\"", "\"bcpg:code\";\"cm:name\""),
				csv("bcpg_finishedProduct").stream().sorted().collect(Collectors.toList()));
	}

}
