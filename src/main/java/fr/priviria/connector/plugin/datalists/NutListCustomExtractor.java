/*
 * Parses the JSON in bcpg:nutListRoundedValue, an object whose keys are value kinds ("v", "vps",
 * "min" and so on) and whose values map locale keys to numbers. Every entry is written back into
 * the item map as rounded<Kind>_<locale>, while plain values and per-serving values are also
 * published in props under nut[...] keys for the row's nutrient type code. A JSON error is logged
 * and ends the work for that row.
 */
package fr.priviria.connector.plugin.datalists;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class NutListCustomExtractor implements CustomListExtractor {

	private static Log logger = LogFactory.getLog(NutListCustomExtractor.class);

	
	public static final String ATTR_NUT_CODE = "nutCode";
	private static final String KEY_VALUE = "v";
	private static final String KEY_MINI = "min";
	private static final String KEY_MAXI = "max";
	private static final String KEY_SECONDARY_VALUE = "v2";
	private static final String KEY_SECONDARY_VALUE_PER_SERVING = "v2ps";
	private static final String KEY_VALUE_PER_SERVING = "vps";
	private static final String KEY_GDA_PERC = "gda";
	private static final String KEY_VALUE_PER_CONTAINER = "vpc";
	private static final String KEY_GDA_PERC_PER_CONTAINER = "gdapc";
	private static final String KEY_UNIT = "unit";

	private static final String PROP_NUT_TYPE_CODE = "bcpg:nutListNut|gs1:nutrientTypeCode";

	/**
	 * Maps a value-kind abbreviation to the name used in the rounded keys; "v" and any unknown
	 * kind fall to "Value", so "vps" with locale "EU" gives "roundedValuePerServing_EU".
	 */
	private static String keyToXml(String abrv) {
		switch (abrv) {
			case KEY_SECONDARY_VALUE:
				return "SecondaryValue";
			case KEY_SECONDARY_VALUE_PER_SERVING:
				return "SecondaryValuePerServing";
			case KEY_MINI:
				return "Mini";
			case KEY_MAXI:
				return "Maxi";
			case KEY_VALUE_PER_SERVING:
				return "ValuePerServing";
			case KEY_GDA_PERC:
				return "GDAPerc";
			case KEY_VALUE_PER_CONTAINER:
				return "ValuePerContainer";
			case KEY_GDA_PERC_PER_CONTAINER:
				return "GDAPercPerContainer";
			case KEY_UNIT:
				return "Unit";
			default:
				return "Value";
		}
	}

	/**
	 * Widens integer JSON numbers to Double. A non-numeric entry, such as a unit text, gives null.
	 */
	private Double parseDouble(Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).doubleValue();
		} else if (value instanceof Long) {
			return ((Long) value).doubleValue();
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return null;
	}

	
	@Override
	public void extract(Map<String, Object> props, Map<String, Object> dataListItemProps, int index) {
		try {
			String roundedValue = (String) dataListItemProps.get("bcpg:nutListRoundedValue");
			if (roundedValue != null && !roundedValue.isEmpty()) {

				JSONObject jsonRound = new JSONObject(roundedValue);

				for (Iterator<?> i = jsonRound.keys(); i.hasNext();) {
					String valueKey = (String) i.next();
					// Each kind must hold a JSON object; any other type throws ClassCastException,
					// which the JSONException catch below does not handle.
					JSONObject value = (JSONObject) jsonRound.get(valueKey);

					for (Iterator<?> e = value.keys(); e.hasNext();) {
						String locKey = (String) e.next();

						if (value.has(locKey)) {

							// A non-numeric entry is still written, as null.
							Double val = parseDouble(value.get(locKey));

							// Example: {"v":{"EU":2.5}} for type code FAT sets roundedValue_EU,
							// nut["FAT"]("EU"), nut[FAT](EU), and also nut["FAT"] and nut[FAT],
							// all to 2.5.
							dataListItemProps.put("rounded" + keyToXml(valueKey) + "_" + locKey, val);

							if (KEY_VALUE.equals(valueKey)) {

								props.put("nut[\"" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "\"](\"" + locKey + "\")", val);
								props.put("nut[" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "](" + locKey + ")", val);
								
								// The EU locale also fills the key with no locale, making it the
								// default value.
								if ("EU".equals(locKey)) {
									props.put("nut[\"" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "\"]", val);
									props.put("nut[" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "]", val);
								}

							} else if (KEY_VALUE_PER_SERVING.equals(valueKey)) {

								props.put("nut[\"" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "\"](\"" + locKey + "\").valuePerServing",
										val);
								props.put("nut[" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "](" + locKey + ").valuePerServing", val);
				
								if ("EU".equals(locKey)) {
									props.put("nut[\"" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "\"].valuePerServing", val);
									props.put("nut[" + dataListItemProps.get(PROP_NUT_TYPE_CODE) + "].valuePerServing", val);
								}

							}

						}
					}
				}

			}
		} catch (JSONException e) {
			// Entries written before the error stay in both maps.
			logger.error(e, e);
		}

	}

	@Override
	public boolean match(String dataListname) {
		return dataListname.equals("nutList");
	}

}
