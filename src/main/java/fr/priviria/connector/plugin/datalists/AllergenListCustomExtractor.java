/*
 * Folds allergen data-list rows into a shared props map, one row per call. The map carries running
 * comma-joined allergen names and pipe-joined codes from call to call, so every row of one product
 * must go through the same props map. Each call also writes per-code boolean flags for voluntary
 * and involuntary presence, in both quoted and unquoted key forms.
 */
package fr.priviria.connector.plugin.datalists;

import java.util.Map;

public class AllergenListCustomExtractor implements CustomListExtractor {

	private static final String PROP_VOLUNTARY_ALLERGEN = "voluntaryAllergen";
	private static final String PROP_VOLUNTARY_ALLERGEN_CODE = "voluntaryAllergen|code";
	private static final String PROP_INVOLUNTARY_ALLERGEN = "inVoluntaryAllergen";
	private static final String PROP_INVOLUNTARY_ALLERGEN_CODE = "inVoluntaryAllergen|code";

	@Override
	public void extract(Map<String, Object> props, Map<String, Object> dataListItemProps, int index) {
		// computeIfAbsent seeds an empty string, so the first row starts each accumulator fresh
		// and later rows find the text built so far.
		String volAllergens = (String) props.computeIfAbsent(PROP_VOLUNTARY_ALLERGEN, r -> "");
		String inVolAllergens = (String) props.computeIfAbsent(PROP_INVOLUNTARY_ALLERGEN, r -> "");
		String volAllergenCodes = (String) props.computeIfAbsent(PROP_VOLUNTARY_ALLERGEN_CODE, r -> "");
		String inVolAllergenCodes = (String) props.computeIfAbsent(PROP_INVOLUNTARY_ALLERGEN_CODE, r -> "");
		String allergen = (String) dataListItemProps.get("bcpg:allergenListAllergen|bcpg:legalName");
		String allergenCode = (String) dataListItemProps.get("bcpg:allergenListAllergen|bcpg:allergenCode");

		// Voluntary is checked first, so a row flagged both ways joins only the voluntary lists;
		// the flags written below still record both. Example: voluntary rows "Milk" (A) then "Egg"
		// (B) give "Milk, Egg" and "A|B".
		if (Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListVoluntary"))) {
			if (volAllergens.isEmpty()) {
				volAllergens = allergen;
			} else {
				volAllergens += ", " + allergen;
			}
			if (volAllergenCodes.isEmpty()) {
				volAllergenCodes = allergenCode;
			} else {
				volAllergenCodes += "|" + allergenCode;
			}

		} else if (Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListInVoluntary"))) {
			if (inVolAllergens.isEmpty()) {
				inVolAllergens = allergen;
			} else {
				inVolAllergens += ", " + allergen;
			}
			if (inVolAllergenCodes.isEmpty()) {
				inVolAllergenCodes = allergenCode;
			} else {
				inVolAllergenCodes += "|" + allergenCode;
			}
		}

		// Each flag is stored under allergen["CODE"] and allergen[CODE], so lookups in either
		// notation find it.
		props.put("allergen[\"" + allergenCode + "\"]",
				Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListVoluntary")));
		
		props.put("allergen[" + allergenCode + "]",
				Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListVoluntary")));

		props.put("allergen[\"" + allergenCode + "\"]|inVoluntary",
				Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListInVoluntary")));

		props.put("allergen[" + allergenCode + "]|inVoluntary",
				Boolean.TRUE.equals(dataListItemProps.get("bcpg:allergenListInVoluntary")));
		
		// The accumulators are written back after every row so the next call reads the extended
		// text.
		props.put(PROP_VOLUNTARY_ALLERGEN, volAllergens);
		props.put(PROP_VOLUNTARY_ALLERGEN_CODE, volAllergenCodes);
		props.put(PROP_INVOLUNTARY_ALLERGEN, inVolAllergens);
		props.put(PROP_INVOLUNTARY_ALLERGEN_CODE, inVolAllergenCodes);
	}

	@Override
	public boolean match(String dataListname) {
		return dataListname.equals("allergenList");
	}

}
