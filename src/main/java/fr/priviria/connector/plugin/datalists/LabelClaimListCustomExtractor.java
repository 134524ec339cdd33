/*
 * Publishes each label claim row's value and comments into the props map, keyed by the claim code.
 */
package fr.priviria.connector.plugin.datalists;

import java.util.Map;

public class LabelClaimListCustomExtractor implements CustomListExtractor {

	@Override
	public boolean match(String dataListname) {
		return dataListname.equals("labelClaimList");
	}

	@Override
	public void extract(Map<String, Object> props, Map<String, Object> dataListItemProps, int index) {
		// Rows without a claim code write nothing. Example: code "GF" sets claim["GF"] and
		// claim[GF] to the claim value, and claim[GF].lclComments to the comments.
		if (dataListItemProps.get("bcpg:lclLabelClaim|bcpg:labelClaimCode") != null) {
			props.put(
					"claim[\"" + dataListItemProps.get("bcpg:lclLabelClaim|bcpg:labelClaimCode") + "\"]",
					dataListItemProps.get("bcpg:lclClaimValue"));
			props.put(
					"claim[" + dataListItemProps.get("bcpg:lclLabelClaim|bcpg:labelClaimCode") + "]",
					dataListItemProps.get("bcpg:lclClaimValue"));
			props.put(
					"claim[" + dataListItemProps.get("bcpg:lclLabelClaim|bcpg:labelClaimCode") + "].lclComments",
					dataListItemProps.get("bcpg:lclComments"));
		}

	}

}
