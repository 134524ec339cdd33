/*
 * Checks that main, given no arguments, still runs and writes products.csv. System properties
 * override only the port and the output folder, so the connector reaches the test server and
 * writes under the temporary folder.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClasspathSettingsTest extends PlmTestSupport {

	/**
	 * Clearing the overrides keeps later tests from inheriting this port or folder.
	 */
	@AfterEach
	void clearOverrides() {
		System.clearProperty("remote.port");
		System.clearProperty("connector.dest.path");
	}

	@Test
	void startsWithoutFileFromClasspathSettingsWithOverrides() throws Exception {
		System.setProperty("remote.port", String.valueOf(plm.getPort()));
		System.setProperty("connector.dest.path", dest.toString());

		PriviRiaConnector.main(new String[0]);

		assertEquals(List.of("\"bcpg:code\";\"cm:name\";\"bcpg:erpCode\";\"cm:title_fr\";\"bcpg:netWeight\";\"bcpg:plants\";\"bcpg:plants|bcpg:code\"",
				"\"P1\";\"Pizza Margherita\";\"ERP-P1\";\"Pizza Margherita\";\"0.45\";\"Lyon plant\";\"PL1\"",
				"\"P2\";\"Pizza Regina\";\"ERP-P2\";\"Pizza Regina\";\"0.5\";\"Lyon plant\";\"PL1\""), csv("products"));
	}

}
