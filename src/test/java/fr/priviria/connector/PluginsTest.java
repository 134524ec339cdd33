/*
 * Runs the connector with plugin classes named in connector.plugin.class and checks what each one
 * writes. The cases are a multi-level BOM CSV with packaging counts, an XML file built from a
 * spreadsheet mapping, documents downloaded alongside the standard CSV, and workflow instances and
 * tasks started since the last import.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginsTest extends PlmTestSupport {

	@Test
	void multiLevelBomFollowsSubProductsAndScalesPackagingKits() throws Exception {
		// MultiLevelCSVVisitor adds the level and qty columns to list rows, and two count columns
		// per product for packaging levels 2 and 3.
		run("connector.plugin.class", "fr.priviria.connector.plugin.MultiLevelCSVVisitor",
				"mapping.csv.bcpg_finishedProduct", "bcpg:code,nbProductsPkgLevel2,nbProductsPkgLevel3",
				"mapping.csv.compoList", "article|bcpg:code,bcpg:compoListProduct|bcpg:code,level,qty",
				"mapping.csv.packagingList", "bcpg:packagingListProduct|bcpg:code,bcpg:packagingListPkgLevel,level,qty");

		// P1 gives 6.0 and 40.0, while P2 gives 1.0 and an empty level-3 cell.
		assertEquals(List.of("\"bcpg:code\";\"nbProductsPkgLevel2\";\"nbProductsPkgLevel3\"", "\"P1\";\"6.0\";\"40.0\"", "\"P2\";\"1.0\";"),
				csv("bcpg_finishedProduct"));
		// The level-2 row RM2 comes right after the level-1 sub-product SF1 and before P1's next
		// component, RM1.
		assertEquals(List.of("\"article|bcpg:code\";\"bcpg:compoListProduct|bcpg:code\";\"level\";\"qty\"", "\"P1\";\"SF1\";\"1\";\"0.3\"",
				"\"P1\";\"RM2\";\"2\";\"0.15\"", "\"P1\";\"RM1\";\"1\";\"0.2\""), csv("compoList"));
		// The pallet quantity is written as the double 1/240, computed the same way here so the
		// printed digits match.
		assertEquals(List.of("\"bcpg:packagingListProduct|bcpg:code\";\"bcpg:packagingListPkgLevel\";\"level\";\"qty\"",
				"\"PAL1\";\"Tertiary\";\"2\";\"" + 1d / 240 + "\"", "\"PM1\";\"Primary\";\"1\";\"1.0\""), csv("packagingList"));
	}

	@Test
	void equadisXmlFromWorkbookHeaderAndColumns() throws Exception {
		// Each sheet describes one output: TYPE gives the entity or list, HEADER the XML paths,
		// and COLUMNS the values. The nutrients sheet has no HEADER.
		Path mapping = XlsxMappingTest.workbook(tmp.resolve("equadis.xlsx"), "products", new String[][] { { "TYPE", "bcpg:finishedProduct" },
				{ "HEADER", "code", "name@fr", "name@en", "Nutrients/nutrientCode", "Nutrients/quantity", "targetMarket#MULTI", "brand" },
				{ "COLUMNS", "bcpg:code", "cm:title_fr", "cm:title_en", "#FAT", "nut[FAT]", "#FR,BE", "#Priviria" } },
				"nut_logs", new String[][] { { "TYPE", "nutList" }, { "HEADER", "PK/nutrient", "note" }, { "COLUMNS", "bcpg:nutListNut|gs1:nutrientTypeCode", "#x" } },
				"nutrients", new String[][] { { "TYPE", "nutList" }, { "COLUMNS", "bcpg:nutListNut|gs1:nutrientTypeCode", "bcpg:nutListValue" } });

		String console = runLogged("connector.plugin.class", "fr.priviria.connector.plugin.EquadisVisitor", "connector.csv.xlsxMapping", mapping.toString(),
				"notify.log.enabled", "true");

		try (var files = Files.list(dest.resolve("csv"))) {
			// The XML file is named after the sheet plus a number.
			Path xml = files.filter(file -> file.getFileName().toString().matches("products_\\d+\\.xml")).findFirst().orElseThrow();
			// A header such as "PK/nutrient" nests a field inside another, "name@fr" adds a value
			// with lang LANG_fr, and "#MULTI" splits the constant "FR,BE" into two values.
			String log = "<logs><log><packs><pack><field id=\"PK\"><value><field id=\"nutrient\"><value>%s</value></field></value></field></pack></packs>"
					+ "<field id=\"note\"><value>x</value></field></log></logs>";
			String product = "<product>%s<field id=\"code\"><value>%s</value></field><field id=\"name\"><value lang=\"LANG_fr\">%s</value>"
					+ "<value lang=\"LANG_en\">%s</value></field><field id=\"Nutrients\"><value><field id=\"nutrientCode\"><value>FAT</value></field>"
					+ "<field id=\"quantity\"><value>%s</value></field></value></field><field id=\"targetMarket\"><value>FR</value><value>BE</value>"
					+ "</field><field id=\"brand\"><value>Priviria</value></field></product>";
			// Each product starts with one log per nutList row: P1 has FAT and SUGAR, P2 only FAT.
			// The first line is skipped and the lines are trimmed before comparing.
			assertEquals("<products>" + String.format(product, String.format(log, "FAT") + String.format(log, "SUGAR"), "P1", "Pizza Margherita", "Margherita pizza", "12.5")
					+ String.format(product, String.format(log, "FAT"), "P2", "Pizza Regina", "Regina pizza", "9.0") + "</products>",
					Files.readAllLines(xml).stream().skip(1).map(String::trim).collect(Collectors.joining()));
		}
		// The sheet without a HEADER is reported and adds nothing to the XML.
		assertTrue(console.contains(" - Mapping should have at least one HEADER and one COLUMNS definitions"), console);
	}

	@Test
	void downloadsMappedDocumentsBesideTheCsvVisitor() throws Exception {
		// P1's ERP code is given a '$' so the path check below can run.
		Files.writeString(data.resolve("p1.xml"), Files.readString(data.resolve("p1.xml")).replace("ERP-P1", "ERP$1"));
		// The two plugins are comma-separated and run in one pass. Each matching PDF is saved to
		// docs/{bcpg:erpCode}/{originalName}.
		run("connector.plugin.class", "fr.priviria.connector.plugin.StandardDocumentVisitor,fr.priviria.connector.plugin.StandardCSVVisitor",
				"mapping.document.bcpg_finishedProduct", "Documents/*.pdf|docs/{bcpg:erpCode}/{originalName}",
				"mapping.csv.bcpg_finishedProduct", "bcpg:code");

		// "$" is dropped from the path, value included.
		assertEquals(Files.readString(data.resolve("content/doc-p1")), Files.readString(dest.resolve("docs/ERP1/P1.pdf")));
		try (var docs = Files.walk(dest.resolve("docs"))) {
			// Only P1 has a matching document, so exactly one file is written.
			assertEquals(1, docs.filter(Files::isRegularFile).count());
		}
		assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\""), csv("bcpg_finishedProduct"));
		// Both plugins share a single list request to the server.
		assertEquals(1, plm.requests.stream().filter(request -> request.contains("/entity/list")).count());
	}

	@Test
	void exportsWorkflowInstancesTasksAndPackageSinceLastImport() throws Exception {
		// startedAfter takes the last import date. Dotted columns such as initiator.userName read
		// nested fields, and package|bcpg:code reads from the workflow's package.
		String[] settings = { "connector.plugin.class", "fr.priviria.connector.plugin.WorkflowCSVVisitor",
				"connector.query.workflow.template", "startedAfter=%s",
				"mapping.csv.workflow_instances", "id,description,initiator.userName,bpm:status,package|bcpg:code",
				"mapping.csv.workflow_tasks", "id,title,owner.userName,bpm:outcome" };
		run(settings);

		// The workflow id keeps its '$' in the CSV.
		assertEquals(List.of("\"id\";\"description\";\"initiator.userName\";\"bpm:status\";\"package|bcpg:code\"",
				"\"activiti$101\";\"Validate Pizza Margherita\";\"admin\";\"In Progress\";\"P1\""), csv("workflow_instances"));
		assertEquals(List.of("\"id\";\"title\";\"owner.userName\";\"bpm:outcome\"", "\"activiti$201\";\"Review recipe\";\"admin\";\"Approved\"",
				"\"activiti$202\";\"Approve label\";\"quality\";\"Next\""), csv("workflow_tasks"));

		String lastImport = Files.readString(dest.resolve("lastImport"));
		run(settings);
		// The second run's request must carry lastImport unencoded, since ListWorkflowsCommand
		// inserts the query as given.
		assertTrue(plm.requests.stream().anyMatch(request -> request.startsWith("GET /api/workflow-instances?startedAfter=" + lastImport + " ")),
				plm.requests.toString());
	}

}
