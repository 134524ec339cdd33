/*
 * Holds the document export mappings read from properties under the mapping.document. prefix and
 * turns them into file paths. Mapping values contain {qname} placeholders that extractExpr fills
 * from a property map, leaving {originalName} in place. A value may also list several source|dest
 * pairs separated by semicolons, which getSourcePathList and getDestPathList split apart.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLDescriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandardDocumentDescriptor extends ETLDescriptor {



	public StandardDocumentDescriptor(Properties mappings) {
		super(mappings, "mapping.document.");
	}
	
	public String getFilePath(String fileName) {
		// If connector.dest.path is not set, the prefix becomes the text null.
		return mappings.getProperty("connector.dest.path") + "/" + fileName;
	}

	public String encodeMapping(String type, Map<String, Object> props) {
		String typeMapping = getMapping(type);
		if( typeMapping!= null){
			return extractExpr(props, typeMapping);
		}
		return null;
	}
	
	/**
	 * Returns the trimmed content of each {...} in order; duplicates and {a|b} alternatives are
	 * kept as single entries.
	 */
	public List<String> extractFields(String typeMapping){
		List<String> extractedFields = new ArrayList<>();
	    Matcher patternMatcher = Pattern.compile("\\{([^}]+)\\}").matcher(typeMapping);

		while (patternMatcher.find()) {
			extractedFields.add(patternMatcher.group(1).trim());
		}
		return extractedFields;		
	}

	@Override
	public List<String> getMappingFilteredFields() {

		Set<String> filteredFields = new HashSet<>();
		
		for(Object key : mappings.keySet()) {
			// Collects the placeholder names of every mapping.document key into a set, which drops
			// duplicates across mappings.
			if(((String)key).startsWith("mapping.document")) {
				filteredFields.addAll(extractFields(mappings.getProperty((String) key)));
			}
		}
		return new ArrayList<>(filteredFields);
	}
	// {originalName} is kept as it is: accept() fills it with each document's own name.
	protected String extractExpr(Map<String, Object> props, String exprFormat) {
		// The negative lookahead skips {originalName}, e.g. "{cm:name}_{originalName}" with
		// cm:name x gives "x_{originalName}".
		Matcher patternMatcher = Pattern.compile("\\{(?!originalName\\})([^}]+)\\}").matcher(exprFormat);
		StringBuffer sb = new StringBuffer();

		while (patternMatcher.find()) {
			String propQname = patternMatcher.group(1);
			
			// propQname can be | separated qname like: bcpg:suppliers|cm:name
			Object replacement = "";
			if(propQname.contains("|")) {
				for(String propQnameAlt : propQname.split("\\|")) {
					replacement = props.get(propQnameAlt);
					if(replacement!=null && !replacement.toString().isEmpty()) {
						break;
					}
				}
			}else {
				replacement = props.get(propQname);
			}
			patternMatcher.appendReplacement(sb, replacement != null ? Matcher.quoteReplacement(replacement.toString()) : "");
			
		}
		patternMatcher.appendTail(sb);

		// replaceAll treats \$ as a regex for a literal dollar, so every $ is removed from the
		// result.
		return sb.toString().replaceAll("\\$", "");
	}
	
	private List<String> getMappingPartList(String mapping, int index) {
		List<String> res = new ArrayList<>();
		// Each ;-separated part is split on | and its index-th piece is kept, e.g. "a|b;c|d" gives
		// [b, d] for index 1. A part without | throws ArrayIndexOutOfBoundsException for index 1.
		String mappingParts[] = mapping.split(";");
		for(String mappingPart : mappingParts) {
			String splits[] = mappingPart.split(Pattern.quote("|"));
			res.add(splits[index]);
		}
		return res;
	}
	
	public List<String> getDestPathList(String mapping) {
		return getMappingPartList(mapping, 1);
	}
	
	public List<String> getSourcePathList(String mapping) {
		return getMappingPartList(mapping, 0);		
	}

}
