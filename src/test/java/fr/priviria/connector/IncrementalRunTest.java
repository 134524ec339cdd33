/*
 * Checks runs that follow an earlier one. The server is asked only for entities changed since the
 * date in lastImport, with a ten-minute margin. Earlier CSV files are moved to a backup folder or
 * appended to. lastImport is left unwritten, or unchanged, when a run meets an error. The checks
 * rely on the requests the test server records and on the data files' modification times.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

class IncrementalRunTest extends PlmTestSupport {

	/**
	 * This mapping writes the product codes to products.csv and is shared by the tests.
	 */
	private static final String[] MAPPING = { "mapping.csv.bcpg_finishedProduct", "bcpg:code", "mapping.csv.bcpg_finishedProduct.fileName", "products" };

	@Test
	void nextRunListsOnlyWhatChangedSinceLastImport() throws Exception {
		run(MAPPING);
		String lastImport = Files.readString(dest.resolve("lastImport"));
		// P1 is dated an hour back and P2 is dated now, so only P2 falls inside the next run's
		// window.
		Files.setLastModifiedTime(data.resolve("p1.xml"), FileTime.from(Instant.now().minus(1, ChronoUnit.HOURS)));
		Files.setLastModifiedTime(data.resolve("p2.xml"), FileTime.from(Instant.now()));
		plm.requests.clear();

		run(MAPPING);

		assertEquals(List.of("\"bcpg:code\"", "\"P2\""), csv("products"));
		// The lower bound is lastImport minus ten minutes, without the 'Z': a lastImport at
		// 10:15:00Z gives a request bound of 10:05:00.
		String shifted = Instant.parse(lastImport).minus(10, ChronoUnit.MINUTES).toString().replace("Z", "");
		assertTrue(plm.requests.get(0).contains("[" + shifted), plm.requests.get(0) + " / " + shifted);
	}

	@Test
	void earlierCsvFilesAreBackedUpOrAppendedTo() throws Exception {
		run(MAPPING);
		// The second run moves the first products.csv into a folder under backup before writing a
		// new one.
		run(MAPPING);

		try (var backups = Files.list(dest.resolve("backup"))) {
			Path backup = backups.findFirst().orElseThrow();
			assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\""), Files.readAllLines(backup.resolve("products.csv")));
		}
		assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\""), csv("products"));

		// With appendToExistingFiles, the new rows go below the existing ones with no second
		// header.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code", "mapping.csv.bcpg_finishedProduct.fileName", "products",
				"connector.csv.appendToExistingFiles", "true");
		assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\"", "\"P1\"", "\"P2\""), csv("products"));
	}

	@Test
	void entityErrorsAreReportedAndListErrorsKeepTheLastImportDate() throws Exception {
		// P3 is listed but its XML cannot be parsed, so the run reports it and keeps the other
		// rows.
		addBrokenEntity();

		String console = runLogged("mapping.csv.bcpg_finishedProduct", "bcpg:code", "notify.log.enabled", "true");

		assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\""), csv("bcpg_finishedProduct"));
		assertTrue(console.contains(" - Failed to export entity, nodeRef: workspace://SpacesStore/p3"), console);
		// An entity error keeps lastImport from being written.
		assertFalse(Files.exists(dest.resolve("lastImport")));

		Files.delete(data.resolve("p3.xml"));
		run(MAPPING);
		String lastImport = Files.readString(dest.resolve("lastImport"));
		// A wrong password makes the run fail, and the date from the earlier good run stays as it
		// was.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code", "remote.password", "wrong");
		assertEquals(lastImport, Files.readString(dest.resolve("lastImport")));
	}

}
