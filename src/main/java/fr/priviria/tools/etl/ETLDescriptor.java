/*
 * Reads field and list mappings from a Properties set under a prefix. Keys are the prefix plus a
 * type with ':' turned into '_', and values are comma-separated field lists in which a backslash
 * escapes a comma. getNestedFieldsDef picks the sub-fields of one node, getMappingFilteredFields
 * gathers model field names across all field keys, including those referenced inside formulas, and
 * getMappingFilteredLists names the mapped list types.
 */
package fr.priviria.tools.etl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ETLDescriptor  {

	private static Log logger = LogFactory.getLog(ETLDescriptor.class);
	
	/**
	 * A list key starts with the prefix, has no underscore anywhere and ends with "List"; with
	 * prefix "mapping." the key "mapping.bcpg_nutList" fails because of its underscore.
	 */
	protected static final String LISTS_REGEX = "^(?=%s)(?!.*_).*List";
	
	/**
	 * Field keys are any prefixed keys that mention neither "workflow" nor "assoc".
	 */
	protected static final String FIELDS_REGEX = "^(?=%s)(?!.*workflow)(?!.*assoc).*";
	
	/**
	 * Captures the lazily matched text between props[' or props[" and the closing quote and
	 * bracket, e.g. props['bcpg:legalName'] gives bcpg:legalName.
	 */
	public static final String FORMULA_FIELDS_REGEX = "(?<=props\\[('|\")).*?(?=('|\")\\])";
	
	
	protected String mappingPrefix = "mapping.";

	protected Properties mappings;

	public ETLDescriptor(Properties mappings, String mappingPrefix) {

		this.mappings = mappings;
		this.mappingPrefix = mappingPrefix;

	
	}

	public Properties getMappings() {
		return mappings;
	}

	public String getMappingKey(String type) {
		// Example: "bcpg:finishedProduct" with prefix "mapping." gives
		// "mapping.bcpg_finishedProduct".
		return mappingPrefix + type.replace(":", "_");
	}
	
	public String getMapping(String type) {
		return mappings.getProperty(getMappingKey(type));
	}

	protected String cleanHeaderName(String name, int counter) {
		
		// Formula columns are renamed by position, so the second formula becomes "formula2" when
		// counter is 2.
		if(name.startsWith("formula|")) {
			return "formula"+counter;
		}
		
		return name;
	}
		
	public String[] split(String fieldList) {
		if (fieldList != null) {
			// Splits only on commas not preceded by a backslash, and the backslash stays in the
			// piece: "a,b\,c" gives "a" and "b\,c".
			return fieldList.split("(?<!" + Pattern.quote("\\") + ")" + Pattern.quote(","));
		}
		return new String[0];
	}


	public List<String> getNestedFieldsDef(String type, String nodeName) {

		List<String> props = new ArrayList<>();
		
		String fieldList = mappings.getProperty(getMappingKey(type));
		if (fieldList != null) {
			
			for (String field : split(fieldList)) {
				if (field != null && !field.isEmpty()) {
					// Takes the segment after the first pipe, so "supplier|bcpg:legalName" with
					// node "supplier" gives bcpg:legalName; name, code and nodeRef are left out.
					if (field.contains(nodeName + "|")) {
						String prop = field.split("\\|")[1].trim();
						if(!prop.isEmpty() && !"cm:name".equals(prop) && !"bcpg:code".equals(prop) && !"bcpg:nodeRef".equals(prop)) {
							props.add(prop);
						}
					}
				}
			}
		} else {
			logger.warn("No mapping for:" + getMappingKey(type));
		}
		return props;
	}
	
	public List<String> getMappingFilteredFields() {
		Set<String> filteredFields = new HashSet<>();

		for (Object key : mappings.keySet()) {
			
			if (Pattern.matches(String.format(FIELDS_REGEX, Pattern.quote(mappingPrefix)), (String) key)) {
				String fieldList = mappings.getProperty((String) key);
				if (fieldList != null) {
					for (String field : split(fieldList)) {
						parseModelFields(filteredFields, field);
					}
				}
			}
		}

		// Collected in a HashSet, so duplicates are merged and order is not kept.
		return new ArrayList<>(filteredFields);

	}
	
	
	protected void parseModelFields(Set<String> filteredFields, String field) {
		if (field != null && !field.isEmpty()) {
			
			if (field.contains("formula|")) {
				Matcher matcher = Pattern.compile(FORMULA_FIELDS_REGEX).matcher(field);
				while (matcher.find()) {
					// Backslashes are removed and the reference goes back through the same rules
					// as a plain field.
					String formulaField = matcher.group().replaceAll(Pattern.quote("\\"), "").trim();
					parseModelFields(filteredFields, formulaField);
				}
			} else if (field.contains("|bcpg:nodeRef")) {
				filteredFields.add(field.replace("|bcpg:nodeRef", "").trim());
			} else if (!field.contains("article|") && !field.contains("entity|")) {
				// Both the full path and its head are kept: "bcpg:clients|cm:name" adds
				// "bcpg:clients|cm:name" and "bcpg:clients".
				if (!field.contains("metadata:") && !field.contains("bcpg:nodeRef") && !field.startsWith("#")  && field.contains(":")) {
					filteredFields.add(field.trim());
					filteredFields.add(field.split("\\|")[0].trim());
				}
			} else {
				// Article and entity prefixes are stripped, so "entity|bcpg:code" adds bcpg:code.
				filteredFields.add(field.replace("article|","").replace("entity|","").trim());
			}
		}
	}
	
	public List<String> getMappingFilteredLists() {

		List<String> filteredLists = new ArrayList<>();

		for (Object key : mappings.keySet()) {
			String listKey = (String) key;
			if (Pattern.matches(String.format(LISTS_REGEX, Pattern.quote(mappingPrefix)), listKey)) {
				// Takes the third dot-separated segment, so the key needs at least two dots:
				// "mapping.export.nutList" gives "bcpg:nutList".
				filteredLists.add("bcpg:" + listKey.split("\\.")[2]);
			}
		}
		return filteredLists;
	}
	
}
