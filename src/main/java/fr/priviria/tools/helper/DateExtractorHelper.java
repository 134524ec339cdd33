/*
 * Converts between text and java.util.Date. parse reads ISO 8601 values, parseWithSpace reads a
 * date-time separated by a space, and formatISODate writes a Date in UTC using
 * ETLContext.UTC_DATE_FORMAT. Values that carry no offset are taken in the JVM's default time
 * zone.
 */
package fr.priviria.tools.helper;

import fr.priviria.tools.etl.ETLContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

public class DateExtractorHelper {

	private DateExtractorHelper() {
	}

	/**
	 * Reads an ISO 8601 date ("2026-11-02") or date-time with or without an offset
	 * ("2026-11-02T10:15:00.000Z", "2026-11-02T10:15:00+01:00"). Any other text throws
	 * NumberFormatException, which callers catch to keep the text as it is.
	 */
	public static Date parse(String value) {
		try {
			// Text with no 'T' is a plain date and is placed at midnight in the default time zone.
			if (value.indexOf('T') < 0) {
				return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
			}
			// parseBest tries OffsetDateTime first, so "10:15:00Z" keeps its offset; text without
			// an offset falls back to LocalDateTime.
			TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, OffsetDateTime::from, LocalDateTime::from);
			if (parsed instanceof OffsetDateTime) {
				return Date.from(((OffsetDateTime) parsed).toInstant());
			}
			return Date.from(((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	/**
	 * A new SimpleDateFormat on each call means no instance is shared between threads; the text is
	 * read in the default time zone.
	 */
	public static Date parseWithSpace(String value) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
	}

	public static String formatISODate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(ETLContext.UTC_DATE_FORMAT);
		// Forcing UTC makes the output the same whatever zone the JVM runs in.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}

}
