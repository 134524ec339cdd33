/*
 * Builds the URL that lists entities matching a query. For Solr queries it first moves the lower
 * date of a "[date TO MAX]" range ten minutes earlier, so the listing reaches back past that date;
 * if that date is MIN, missing or cannot be parsed, the query is sent unchanged.
 */
package fr.priviria.tools.http;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListEntitiesCommand extends AbstractHttpCommand {

	private static final String COMMAND_URL_TEMPLATE = "/priviria/remote/entity/list?query=%s&maxResults=-1";
	
	/**
	 * Non-greedy, so only the first range ending in " TO MAX]" is matched, and its lower bound is
	 * captured.
	 */
	private static final String LAST_DATE_REGEX = "\\[(.*?) TO MAX\\]";
	
	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private boolean isSolrQuery = false;
	
	public ListEntitiesCommand(String serverUrl, boolean isSolrQuery) {
		super(serverUrl);
		this.isSolrQuery = isSolrQuery;
	}

	@Override
	public String getHttpUrl(Object... params) {
		return getServerUrl() + String.format(COMMAND_URL_TEMPLATE, encodeParams(isSolrQuery? waitForSolr(params) : params));
	}

	
	
	/** Shifts the lower date of a "[date TO MAX]" range in the query back by ten minutes.
	 **/
	private Object[] waitForSolr(Object... params) {

		DateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Only a single String parameter is rewritten; any other parameter shape is returned as
		// given.
		if(params.length==1 && params[0] instanceof String) {
			String strParam = (String) params[0];
			Pattern pattern = Pattern.compile(LAST_DATE_REGEX);
			Matcher matcher = pattern.matcher(strParam);
			
			if(matcher.find()) { 
				String strDate = matcher.group(1);
				
				if (strDate != null && !strDate.isEmpty() && !"MIN".equals(strDate)) {
					try {
						Calendar cal = Calendar.getInstance();
						cal.setTime(dateFormat.parse(strDate));
						// For example, a lower bound at 12:30:00.000Z becomes 12:20:00.000Z,
						// formatted back in UTC.
						cal.add(Calendar.MINUTE, -10);
						
						// Replaces every occurrence of the date text in the query, and writes the
						// result into the caller's array.
						params[0] = strParam.replaceAll(strDate,  dateFormat.format(cal.getTime()));
					} catch ( ParseException e) {
						logger.info("Can't parse date: "+strDate,  e);
					}
				}
			}
		}

		return params;
	}


}
