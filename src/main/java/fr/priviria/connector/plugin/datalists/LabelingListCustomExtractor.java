package fr.priviria.connector.plugin.datalists;

import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class LabelingListCustomExtractor implements CustomListExtractor {

	@Override
	public boolean match(String dataListname) {
		return dataListname.equals("ingLabelingList");
	}

	@Override
	public void extract(Map<String, Object> props, Map<String, Object> dataListItemProps, int index) {

		for (Map.Entry<String, Object> entry : dataListItemProps.entrySet()) {
			if (entry.getKey().startsWith("bcpg:illValue")) {

				String loc = "";
				if (entry.getKey().contains("_")) {
					// The locale suffix runs from the first underscore, e.g. "bcpg:illValue_fr"
					// gives "_fr" and "bcpg:illValue_en_US" gives "_en_US". A non-empty manual
					// value for the same suffix wins.
					loc = entry.getKey().substring(entry.getKey().indexOf('_'));
				}

				Object value = dataListItemProps.get("bcpg:illManualValue" + loc);
				if (value == null || ((String) value).isEmpty()) {
					value = entry.getValue();
				}
				
				if( value != null ) {
					// Entities are decoded before tags are stripped, so encoded tags are removed
					// too, e.g. "a&amp;b<br/> <p>c" becomes "a&bc".
					value = StringEscapeUtils.unescapeHtml4((String)value).replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "");				
				}
				

				Object key = dataListItemProps.get("bcpg:illGrp|bcpg:lrLabel");
				// Stored by row index and by group label.
				props.put("ingLabelingList[" + index + "]|value" + loc, value);
				props.put("ingLabelingList[" + key + "]|value" + loc, value);

			}

		}

	}

}
