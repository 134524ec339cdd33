/*
 * Contract for data-list extractors: match selects one by list name, and extract copies a row into
 * the props map.
 */
package fr.priviria.connector.plugin.datalists;

import java.util.Map;

public interface CustomListExtractor {

	boolean match(String dataListname);
	
	void extract(Map<String,Object> props, Map<String, Object> dataListItemProps, int index);
}
