/*
 * Checks that RemoteConnectorPluginType.buildQuery fills the template's %s with the last import
 * date, or with MIN once refresh is set, and how DateExtractorHelper parses and formats server
 * dates.
 */
package fr.priviria.tools.etl.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.helper.DateExtractorHelper;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class QueryRulesTest {

	@Test
	void refreshListsFromMinAndOtherwiseFromLastImport() throws Exception {
		// readLastImportDate returns a fixed instant and writeLastImportDate does nothing, so the
		// test needs no stored state.
		ETLContext context = new ETLContext() {
			@Override
			public Date readLastImportDate() {
				return Date.from(Instant.parse("2026-11-02T10:15:00.123Z"));
			}

			@Override
			public void writeLastImportDate(Date lastExportDate) {
			}
		};
		context.setQueryTemplate("@cm\\:modified:[%s TO MAX]");

		// The date is inserted as UTC ISO text and keeps its milliseconds, .123 here.
		assertEquals("@cm\\:modified:[2026-11-02T10:15:00.123Z TO MAX]", RemoteConnectorPluginType.instance().buildQuery(context));
		context.setRefresh(true);
		assertEquals("@cm\\:modified:[MIN TO MAX]", RemoteConnectorPluginType.instance().buildQuery(context));
	}

	@Test
	void serverDatesParseAndOtherTextThrowsWhatReadPropertiesCatches() {
		// The offset is applied: 10:15 at +01:00 is 09:15 UTC.
		assertEquals(Instant.parse("2026-11-02T09:15:00Z"), DateExtractorHelper.parse("2026-11-02T10:15:00.000+01:00").toInstant());
		assertEquals(Instant.parse("2026-11-02T10:15:00Z"), DateExtractorHelper.parse("2026-11-02T10:15:00.000Z").toInstant());
		// Formatting adds three fraction digits and Z, so 10:15:00Z comes back as 10:15:00.000Z.
		assertEquals("2026-11-02T10:15:00.000Z", DateExtractorHelper.formatISODate(DateExtractorHelper.parse("2026-11-02T10:15:00Z")));
		// Free text and an out-of-range date such as month 13, day 45 both throw
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> DateExtractorHelper.parse("Pizza"));
		assertThrows(NumberFormatException.class, () -> DateExtractorHelper.parse("2026-13-45"));
	}

}
