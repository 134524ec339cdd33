/*
 * Checks that a mapping kept in an .xlsx workbook drives the CSV export. workbook builds the
 * sheets with Apache POI, the file's path goes to run under the key connector.csv.xlsxMapping, and
 * csv gives back the lines written for each sheet name. In each sheet row the first cell is a
 * keyword (TYPE, HEADER, COLUMNS or FILTER) and the other cells are its values.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class XlsxMappingTest extends PlmTestSupport {

	/** Writes a workbook with one sheet per name, each row given as its cells. */
	static Path workbook(Path file, Object... sheetsAndRows) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			// Arguments alternate a sheet name and its String[][] rows, so an odd count fails at i
			// + 1 and a value in the wrong slot fails its cast; row r and cell c keep those same
			// indexes in the sheet.
			for (int i = 0; i < sheetsAndRows.length; i += 2) {
				XSSFSheet sheet = workbook.createSheet((String) sheetsAndRows[i]);
				String[][] rows = (String[][]) sheetsAndRows[i + 1];
				for (int r = 0; r < rows.length; r++) {
					XSSFRow row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	@Test
	void readsTypeColumnsHeaderAndFilterRowsFromWorkbook() throws Exception {
		Path mapping = workbook(tmp.resolve("mapping.xlsx"), "notes", new String[][] {},
				"products", new String[][] { { "TYPE", "bcpg:finishedProduct" }, { "HEADER", "Code", "Name" }, { "COLUMNS", "bcpg:code", "cm:name" } },
				"nutrients", new String[][] { { "TYPE", "nutList" }, { "COLUMNS", "entity|bcpg:code", "bcpg:nutListNut|gs1:nutrientTypeCode", "bcpg:nutListValue" },
						{ "FILTER", "props['bcpg:nutListValue'] > 5" } });

		run("connector.csv.xlsxMapping", mapping.toString());

		// Because products has a HEADER row, its first line is "Code";"Name" rather than the
		// COLUMNS names; nutrients has no HEADER, so its header repeats its COLUMNS entries. Under
		// its FILTER only values above 5 remain, here 12.5 and 9.0, each double-quoted and joined
		// with ';'.
		assertEquals(List.of("\"Code\";\"Name\"", "\"P1\";\"Pizza Margherita\"", "\"P2\";\"Pizza Regina\""), csv("products"));
		assertEquals(List.of("\"entity|bcpg:code\";\"bcpg:nutListNut|gs1:nutrientTypeCode\";\"bcpg:nutListValue\"", "\"P1\";\"FAT\";\"12.5\"",
				"\"P2\";\"FAT\";\"9.0\""), csv("nutrients"));
	}

}
