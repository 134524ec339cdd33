package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvExportTest extends PlmTestSupport {

	@Test
	void exportsEntityColumnsToRenamedCsvFiles() throws Exception {
		run("mapping.csv.bcpg_finishedProduct",
				"bcpg:code,cm:name,bcpg:plants,bcpg:plants|bcpg:code,bcpg:plants|cm:title,#FR,formula|props['bcpg:netWeight'] * 1000",
				"mapping.csv.bcpg_finishedProduct.fileName", "products",
				"mapping.csv.bcpg_finishedProduct.1", "bcpg:code,cm:created");

		assertEquals(List.of("\"bcpg:code\";\"cm:name\";\"bcpg:plants\";\"bcpg:plants|bcpg:code\";\"bcpg:plants|cm:title\";\"#FR\";\"formula6\"",
				"\"P1\";\"Pizza Margherita\";\"Lyon plant\";\"PL1\";\"Lyon plant\";\"FR\";\"450.0\"",
				"\"P2\";\"Pizza Regina\";\"Lyon plant\";\"PL1\";;\"FR\";\"500.0\""), csv("products"));
		assertEquals(List.of("\"bcpg:code\";\"cm:created\"", "\"P1\";\"2026-11-02T10:15:00.000Z\"", "\"P2\";\"2026-11-03T08:00:00.000Z\""),
				csv("bcpg_finishedProduct_1"));
		assertTrue(Files.exists(dest.resolve("lastImport")));
		try (var files = Files.list(dest.resolve("csv"))) {
			assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("~")));
		}
	}

}
