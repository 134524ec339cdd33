/*
 * Runs the connector against the test PLM server over the copied data and checks the CSV files it
 * writes. The tests cover column syntax, file naming, list rows, document links, mandatory fields,
 * number and date formats, compressed parameters and the V1 API. Each test passes settings as
 * key/value pairs to run or runLogged and reads the results from dest/csv.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CsvExportTest extends PlmTestSupport {

	@Test
	void exportsEntityColumnsToRenamedCsvFiles() throws Exception {
		// The columns mix plain properties, association paths joined by '|', a constant after '#',
		// and a formula. The ".1" key makes a second file from the same type.
		run("mapping.csv.bcpg_finishedProduct",
				"bcpg:code,cm:name,bcpg:plants,bcpg:plants|bcpg:code,bcpg:plants|cm:title,#FR,formula|props['bcpg:netWeight'] * 1000",
				"mapping.csv.bcpg_finishedProduct.fileName", "products",
				"mapping.csv.bcpg_finishedProduct.1", "bcpg:code,cm:created");

		// The formula header is "formula" plus its column index, here 6. For P1, 0.45 * 1000 gives
		// 450.0. P2's plant has no title, so that cell is left empty and unquoted.
		assertEquals(List.of("\"bcpg:code\";\"cm:name\";\"bcpg:plants\";\"bcpg:plants|bcpg:code\";\"bcpg:plants|cm:title\";\"#FR\";\"formula6\"",
				"\"P1\";\"Pizza Margherita\";\"Lyon plant\";\"PL1\";\"Lyon plant\";\"FR\";\"450.0\"",
				"\"P2\";\"Pizza Regina\";\"Lyon plant\";\"PL1\";;\"FR\";\"500.0\""), csv("products"));
		// The second mapping has no fileName, so its file is the type name plus "_1". Dates are
		// written in UTC ISO form.
		assertEquals(List.of("\"bcpg:code\";\"cm:created\"", "\"P1\";\"2026-11-02T10:15:00.000Z\"", "\"P2\";\"2026-11-03T08:00:00.000Z\""),
				csv("bcpg_finishedProduct_1"));
		// A successful run records its time in lastImport and leaves no '~' temporary file in the
		// csv folder.
		assertTrue(Files.exists(dest.resolve("lastImport")));
		try (var files = Files.list(dest.resolve("csv"))) {
			assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("~")));
		}
	}

	@Test
	void exportsDataListRowsAndFeedsEntityColumnsFromListExtractors() throws Exception {
		// Entity columns read list rows by key: nut[FAT] gives a nutrient value, allergen[...] and
		// claim[...] give flags, and ingLabelingList[0] gives a localized field of the first row.
		// The nutList mapping and the type|list key also export the rows themselves.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code,bcpg:nodeRef,nut[FAT],allergen[A1],allergen[A7]|inVoluntary,claim[C1],"
				+ "ingLabelingList[0]|value_fr,ingLabelingList[0]|value_en_US,formula|props['nut[\"SUGAR\"]']",
				"mapping.csv.bcpg_finishedProduct.fileName", "products",
				"mapping.csv.nutList", "entity|bcpg:code,bcpg:nutListNut|gs1:nutrientTypeCode,bcpg:nutListValue",
				"mapping.csv.bcpg_finishedProduct|nutList", "entity|cm:name,bcpg:nutListNut",
				"mapping.csv.bcpg_finishedProduct|nutList.fileName", "productNuts",
				"mapping.csv.allergenList", "bcpg:allergenListAllergen|bcpg:legalName,bcpg:allergenListAllergen|bcpg:allergenCode",
				"mapping.csv.labelClaimList", "bcpg:lclLabelClaim|bcpg:labelClaimCode");

		// The formula is column 8, so its header is "formula8"; P1's SUGAR row gives 3.0. P2 has
		// only a FAT row, so every other list-fed cell, and the formula, stays empty.
		assertEquals(List.of("\"bcpg:code\";\"bcpg:nodeRef\";\"nut[FAT]\";\"allergen[A1]\";\"allergen[A7]|inVoluntary\";\"claim[C1]\";"
				+ "\"ingLabelingList[0]|value_fr\";\"ingLabelingList[0]|value_en_US\";\"formula8\"",
				"\"P1\";\"workspace://SpacesStore/p1\";\"12.5\";\"true\";\"true\";\"true\";\"Farine de blé, tomate\";\"Wheat flour, tomato\";\"3.0\"",
				"\"P2\";\"workspace://SpacesStore/p2\";\"9.0\";;;;;;"), csv("products"));
		// There is one line per nutList row, and entity|bcpg:code gives the code of the product
		// that owns the row.
		assertEquals(List.of("\"entity|bcpg:code\";\"bcpg:nutListNut|gs1:nutrientTypeCode\";\"bcpg:nutListValue\"",
				"\"P1\";\"FAT\";\"12.5\"", "\"P1\";\"SUGAR\";\"3.0\"", "\"P2\";\"FAT\";\"9.0\""), csv("nutList"));
		// Without a sub-path, bcpg:nutListNut gives the nutrient's name.
		assertEquals(List.of("\"entity|cm:name\";\"bcpg:nutListNut\"", "\"Pizza Margherita\";\"Fat\"", "\"Pizza Margherita\";\"Sugars\"",
				"\"Pizza Regina\";\"Fat\""), csv("productNuts"));
	}

	@Test
	void documentPathColumnGivesShareUrl() throws Exception {
		// A column starting with '/' is a document path, and {bcpg:code} is filled in for each
		// entity.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code,/Documents/{bcpg:code}.pdf");

		// The expected share id is the name-based UUID of the document's nodeRef bytes. P2 has no
		// such document, so its cell is empty.
		String shareId = UUID.nameUUIDFromBytes("workspace://SpacesStore/doc-p1".getBytes(StandardCharsets.UTF_8)).toString();
		assertEquals(List.of("\"bcpg:code\";\"/Documents/{bcpg:code}.pdf\"",
				"\"P1\";\"http://localhost:" + plm.getPort() + "/share/proxy/alfresco-noauth/api/internal/shared/node/" + shareId + "/content\"",
				"\"P2\";"), csv("bcpg_finishedProduct"));
	}

	@Test
	void appliesMandatoryFieldsFormatsAndNoQuoteFormat() throws Exception {
		// Mandatory fields drop rows that lack them, "0.000" pads 0.45 to 0.450, "dd/MM/yyyy"
		// reorders the date, and NoQuoteFormat removes the quotes.
		String console = runLogged("mapping.csv.bcpg_finishedProduct", "bcpg:code,bcpg:eanCode,bcpg:netWeight,cm:created",
				"mapping.csv.nutList", "bcpg:nutListValue", "connector.csv.mandatoryFields", "bcpg:eanCode,bcpg:nutListValue", "connector.csv.decimalFormat", "0.000",
				"connector.csv.dateFormat", "dd/MM/yyyy", "connector.csv.format", "NoQuoteFormat", "notify.log.enabled", "true");

		// P2 is left out for its missing EAN code, but its nutrient row with 9.0 is still written.
		assertEquals(List.of("bcpg:code;bcpg:eanCode;bcpg:netWeight;cm:created", "P1;3012345678901;0.450;02/11/2026"), csv("bcpg_finishedProduct"));
		assertEquals(List.of("bcpg:nutListValue", "12.500", "3.000", "9.000"), csv("nutList"));
		assertTrue(console.contains("Ignore entity with code 'P2' because the mandatory field 'bcpg:eanCode' is missing"), console);

		// The TDF format separates cells with tabs and quotes nothing.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code,cm:name", "connector.csv.format", "TDF");
		assertEquals(List.of("bcpg:code\tcm:name", "P1\tPizza Margherita", "P2\tPizza Regina"), csv("bcpg_finishedProduct"));
	}

	@Test
	void compressedParametersGiveTheSameCsv() throws Exception {
		// With compressed parameters the CSV is unchanged. The first recorded request must show
		// the query text decoded and never as a percent-encoded ?query= parameter.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code,cm:name", "connector.compress.param", "true");

		assertEquals(List.of("\"bcpg:code\";\"cm:name\"", "\"P1\";\"Pizza Margherita\"", "\"P2\";\"Pizza Regina\""), csv("bcpg_finishedProduct"));
		String list = plm.requests.get(0);
		assertTrue(list.contains("query=+TYPE:\"bcpg:finishedProduct\"") && !list.contains("?query=%2BTYPE"), list);
	}

	@Test
	void v1ApiFetchesErpCodeAndNestedFieldsFromReferencedEntity() throws Exception {
		// With the V1 API, the plant's ERP code is expected for both products, although the
		// existing comment notes that P2's plant data comes from the fetched plant.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code,bcpg:plants|bcpg:erpCode,bcpg:plants|cm:title,bcpg:plants|bcpg:capacity", "connector.isV1API", "true");

		// The plant's capacity is NaN, inline for P1 and in the fetched plant for P2: it is left empty.
		assertEquals(List.of("\"bcpg:code\";\"bcpg:plants|bcpg:erpCode\";\"bcpg:plants|cm:title\";\"bcpg:plants|bcpg:capacity\"",
				"\"P1\";\"ERP-PL1\";\"Lyon plant\";", "\"P2\";\"ERP-PL1\";\"Lyon plant\";"), csv("bcpg_finishedProduct"));
	}

}
