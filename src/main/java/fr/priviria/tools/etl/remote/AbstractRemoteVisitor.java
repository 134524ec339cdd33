/*
 * Base class for visitors that turn entity XML from a remote server into flat property maps for
 * the ETL. readProperties walks an entity element's child properties and converts each one by its
 * type attribute into numbers, booleans, dates, text or joined association lists. For associations
 * it can call getErpCode and readNestedFields. In V1 API mode these fetch the linked entity
 * through callBack.getEntityStream and run readProperties on it again. Fetched values and the
 * filtered list and field strings are kept in the context cache, under keys such as nodeRef + "|"
 * + field. Multiple values are joined with the separator from getAssocSeparator.
 */
package fr.priviria.tools.etl.remote;

import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.ETLDescriptor;
import fr.priviria.tools.etl.ETLVisitorPlugin;
import fr.priviria.tools.etl.ETLVisitorType;
import fr.priviria.tools.helper.DateExtractorHelper;
import fr.priviria.tools.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractRemoteVisitor implements ETLVisitorPlugin {

	private static Log logger = LogFactory.getLog(AbstractRemoteVisitor.class);

	protected ETLContext context;
	protected ETLCallback callBack;
	protected ETLDescriptor descriptor;

	protected AbstractRemoteVisitor(ETLContext context, ETLCallback callBack, ETLDescriptor descriptor) {
		this.context = context;
		this.callBack = callBack;
		this.descriptor = descriptor;
	}

	/**
	 * Picks from props the values that mapping fields reference with the "entity|" prefix, keyed
	 * by the full prefixed name: "entity|cm:name" stores props.get("cm:name") under
	 * "entity|cm:name". A "formula|" field is scanned for props['...'] or props["..."] references,
	 * and each one that starts with "entity|" is added the same way. Other fields are ignored, and
	 * a name missing from props stores null.
	 */
	protected Map<String, Object> extractEntityProperties(Map<String, Object> props, List<String> fields) {

		Map<String, Object> entityProperties = new HashMap<>();
		for (String field : fields) {
			if (field.startsWith("entity|")) {
				entityProperties.put(field, props.get(field.split("entity\\|")[1]));
			} else if (field.startsWith("formula|")) {
				// The lookbehind and lookahead keep the quotes and brackets out of the match, and
				// the lazy .*? stops at the first closing quote and bracket, so each reference in
				// a formula is matched on its own.
				Matcher matcher = Pattern.compile("(?<=props\\[('|\")).*?(?=('|\")\\])").matcher(field);
				while (matcher.find()) {
					// Backslashes are removed so that escaped quotes in the formula text do not
					// end up in the key.
					String formulaField = matcher.group().replaceAll(Pattern.quote("\\"), "").trim();
					if (formulaField.startsWith("entity|")) {
						entityProperties.put(formulaField, props.get(formulaField.split("entity\\|")[1]));
					}
				}
			}

		}
		return entityProperties;
	}

	/**
	 * Reads the ERP code from an erpCode attribute, or else from the first bcpg:erpCode
	 * descendant, and writes it to the cache under nodeRef|bcpg:erpCode, even when no code was
	 * found.
	 */
	protected String visitERPCode(String nodeRef, Element entity) {
		String erpCode = null;
		if (entity.hasAttribute("erpCode")) {
			erpCode = entity.getAttribute("erpCode");
		} else {
			NodeList codes = entity.getElementsByTagName("bcpg:erpCode");
			Element code = (Element) codes.item(0);
			if (code != null) {
				erpCode = code.getTextContent();
			}
		}
		context.getCache().put(nodeRef + "|bcpg:erpCode", erpCode);
		return erpCode;
	}

	/**
	 * The erpCode attribute already on the element is used first. Only in V1 API mode is the code
	 * looked up by the element's nodeRef, which may need a remote fetch. Otherwise the result is
	 * null.
	 */
	protected String getErpCode(Element entity) throws IOException, ParserConfigurationException, SAXException {

		if (entity.hasAttribute("erpCode")) {
			return entity.getAttribute("erpCode");
		} else if (context.isV1API()) {
			return getErpCodeV1(entity.getAttribute("nodeRef"));
		}
		return null;
	}

	/**
	 * A cached entry ends the call at once. Otherwise the entity is fetched and parsed, and the
	 * response and content stream are closed by try-with-resources. A response without an entity
	 * returns null and caches nothing.
	 */
	private String getErpCodeV1(String nodeRef)
		throws IOException, ParserConfigurationException, SAXException {

		String erpCode = null;

		if (context.getCache().containsKey(nodeRef + "|bcpg:erpCode")) {
			return context.getCache().get(nodeRef + "|bcpg:erpCode");
		}

		try (CloseableHttpResponse resp = callBack.getEntityStream(nodeRef)) {
			HttpEntity httpEntity = resp.getEntity();
			if (httpEntity != null) {

				try (InputStream in = httpEntity.getContent()) {
					// The first child of the parsed document is taken as the entity element.
					Element entity = (Element) DOMUtils.parse(in).getFirstChild();
					erpCode = visitERPCode(nodeRef, entity);
				}
			}
		}
		return erpCode;
	}

	/**
	 * Requires a cm:contains element in the data list. For each element item that has both a
	 * bcpg:dynamicCharactTitle and a bcpg:dynamicCharactValue, the value is stored under "dyn_"
	 * plus the title with spaces changed to underscores, so the title "Fat content" gives
	 * "dyn_Fat_content". Items with an empty title are skipped, and a later item with the same key
	 * overwrites an earlier one.
	 */
	protected Map<String, Object> readDynCharact(Element dataList) {
		NodeList contains = dataList.getElementsByTagName("cm:contains");
		Element container = (Element) contains.item(0);

		Map<String, Object> props = new HashMap<>();

		NodeList dataListItems = container.getChildNodes();
		for (int j = 0; j < dataListItems.getLength(); j++) {
			if (dataListItems.item(j).getNodeType() == Node.ELEMENT_NODE) {

				Element dataListItem = (Element) dataListItems.item(j);
				// getElementsByTagName searches all descendants of the item, and only the first
				// match of each tag is used.
				NodeList dynCharact = dataListItem.getElementsByTagName("bcpg:dynamicCharactTitle");
				NodeList dynCharactValue = dataListItem.getElementsByTagName("bcpg:dynamicCharactValue");

				if (dynCharact != null && dynCharactValue != null && dynCharactValue.item(0) != null && dynCharact.item(0) != null) {

					String val = dynCharactValue.item(0).getTextContent();
					String key = dynCharact.item(0).getTextContent();

					if (val != null && key != null && !key.isEmpty()) {
						props.put("dyn_" + key.replace(" ", "_"), val);
					}

				}

			}
		}
		return props;
	}

	/**
	 * The fields are first read from the association element itself. Only when none of them is
	 * found, and the V1 API is in use, does the method fetch the full entity by nodeRef. A partial
	 * hit returns just the fields found, with no fetch. readProperties is called with a null
	 * mapping, so it reads no further nested fields.
	 */
	protected Map<String, String> readNestedFields(List<String> nestedFields, Element entity)
			throws IOException, ParserConfigurationException, SAXException, ParseException {

		Map<String, String> ret = new HashMap<>();

		Map<String, Object> tmp = readProperties(entity, null);

		for (String field : nestedFields) {
			if (tmp.get(field) != null) {
				ret.put(field, tmp.get(field).toString());
			}

		}

		if (context.isV1API() && ret.isEmpty() && !nestedFields.isEmpty()) {
			logger.info("Nested fields not found: " + nestedFields.toString());
			return readV1NestedFields(nestedFields, entity.getAttribute("nodeRef"));

		} else {
			return ret;
		}
	}

	/**
	 * Fields are served from the cache under nodeRef|field. If every one is cached, no request is
	 * made: with fields [a, b] and only a cached, match is 1 and the entity is fetched. Values
	 * parsed from the fetch overwrite cached ones in ret but are not written back to the cache.
	 * Parsing errors are logged with the nodeRef and rethrown.
	 */
	private Map<String, String> readV1NestedFields(List<String> nestedFields, String nodeRef)
			throws IOException, ParserConfigurationException, SAXException, ParseException {

		Map<String, String> ret = new HashMap<>();

		if ((nestedFields != null) && !nestedFields.isEmpty()) {
			int match = 0;
			for (String field : nestedFields) {
				if (context.getCache().containsKey(nodeRef + "|" + field)) {
					ret.put(field, context.getCache().get(nodeRef + "|" + field));
					match++;
				}
			}

			if (match == nestedFields.size()) {
				return ret;
			}

			try (CloseableHttpResponse resp = callBack.getEntityStream(nodeRef)) {
				HttpEntity httpEntity = resp.getEntity();
				if (httpEntity != null) {

					try (InputStream in = httpEntity.getContent()) {
						Element entity = (Element) DOMUtils.parse(in).getFirstChild();
						Map<String, Object> tmp = readProperties(entity, null);
						for (String field : nestedFields) {
							if (tmp.get(field) != null) {
								ret.put(field, tmp.get(field).toString());
							}
						}

					} catch (Exception e) {
						logger.error("Cannot read nested field for:" + nodeRef, e);
						throw e;
					}
				}
			}

		}
		return ret;

	}

	/**
	 * Same as the three-argument form with date parsing off, so date and d:any text stays a string
	 * unless it is numeric.
	 */
	protected Map<String, Object> readProperties(Element entity, String mapping)
			throws ParseException, IOException, ParserConfigurationException, SAXException {
		return readProperties(entity, mapping, false);
	}

	/**
	 * Maps each element child of entity to an entry keyed by its node name, starting with the
	 * entity's path attribute. A non-null mapping names the descriptor mapping whose nested-field
	 * definitions are read for associations. parseDate turns date values into Date objects.
	 * Children with an unknown type are skipped.
	 */
	protected Map<String, Object> readProperties(Element entity, String mapping, boolean parseDate)
			throws ParseException, IOException, ParserConfigurationException, SAXException {

		NodeList properties = entity.getChildNodes();

		HashMap<String, Object> col = new HashMap<>();

		col.put("path", entity.getAttribute("path"));

		for (int j = 0; j < properties.getLength(); j++) {

			if (properties.item(j).getNodeType() == Node.ELEMENT_NODE) {

				Element property = (Element) properties.item(j);
				String type = property.getAttribute("type");
				String nodeName = property.getNodeName();

				switch (type) {
				case "d:int":
				// Both int and long values are stored as Long.
				case "d:long":
					if (property.getTextContent() != null) {
						col.put(nodeName, Long.parseLong(property.getTextContent()));
					}
					break;
				case "d:double":
					if (property.getTextContent() != null) {
						Double val = Double.parseDouble(property.getTextContent());
						// NaN and infinite values are stored as null, so the key is present but
						// holds no number.
						if (Double.isNaN(val) || Double.isInfinite(val)) {
							val = null;
						}
						col.put(nodeName, val);
					}
					break;
				case "d:float":
					if (property.getTextContent() != null) {
						Float val = Float.parseFloat(property.getTextContent());
						if (Float.isNaN(val) || Float.isInfinite(val)) {
							val = null;
						}
						col.put(nodeName, val);
					}
					break;
				case "d:any":
				case "d:text":
					// A property with a values child is multi-valued. The text of each value
					// element is joined with the separator, so a and b give "a,b" by default.
					// Nothing is stored when no value has text.
					if (property.getElementsByTagName("values").getLength() > 0) {

						NodeList values = property.getElementsByTagName("value");
						List<String> vals = new ArrayList<>();
						for (int i = 0; i < values.getLength(); i++) {
							if (values.item(i) instanceof Element) {
								Element value = (Element) values.item(i);
								if (value.getTextContent() != null) {
									vals.add(value.getTextContent());
								}
							}
						}
						if (!vals.isEmpty()) {
							col.put(nodeName, String.join(getAssocSeparator(), vals));
						}
					} else if (property.getTextContent() != null) {

						String tmp = property.getTextContent();

						// d:any is tried as a number first. The breaks below leave the switch, so
						// the raw text is stored only when no number or date was.
						if ("d:any".equals(type)) {
							// A numeric d:any such as "12.5" is stored as the Double 12.5. With
							// parseDate off, any other text falls through to the plain string
							// store.
							try {
								Double val = Double.parseDouble(tmp);
								if (Double.isNaN(val) || Double.isInfinite(val)) {
									val = null;
								}
								col.put(nodeName, val);
								break;
							} catch (NumberFormatException e) {
								if (parseDate) {
									// Text containing a space goes to the space-aware date parser,
									// and text it cannot parse is stored as it is.
									if (tmp.contains(" ")) {
										try {
											Date date = DateExtractorHelper.parseWithSpace(tmp);
											col.put(nodeName, date);
											break;
										} catch (ParseException e2) {
											col.put(nodeName, tmp);
											break;
										}
									}
									// Failures that surface as IndexOutOfBoundsException or
									// NumberFormatException keep the raw text. A ParseException
									// from this call is not caught here and leaves readProperties.
									try {
										col.put(nodeName, DateExtractorHelper.parse(tmp));
										break;
									} catch (IndexOutOfBoundsException | NumberFormatException e3) {
										col.put(nodeName, tmp);
										break;
									}
								}
							}
						}
						col.put(nodeName, tmp);
					}
					break;
				case "d:date":
				case "d:datetime":
					if (property.getTextContent() != null) {
						if (parseDate) {
							// With parseDate on, a ParseException from the helper leaves
							// readProperties.
							col.put(nodeName, DateExtractorHelper.parse(property.getTextContent()));
						} else {
							col.put(nodeName, property.getTextContent());
						}
					}
					break;
				case "d:boolean":
					if (property.getTextContent() != null) {
						// Boolean.parseBoolean gives true only for "true", in any case. Any other
						// text gives false.
						col.put(nodeName, Boolean.parseBoolean(property.getTextContent()));
					}
					break;
				// For each referenced element, its name and nodeRef are collected, plus its code
				// when present. They are stored as joined strings under nodeName,
				// nodeName|bcpg:nodeRef, nodeName|bcpg:code, nodeName|bcpg:erpCode and
				// nodeName|<nested field>.
				case "assoc":
				case "d:noderef":
					NodeList propertiesAssoc = property.getChildNodes();

					Map<String, List<String>> nestedFieldsMap = new HashMap<>();
					List<String> assocNames = new ArrayList<>();
					List<String> assocCodes = new ArrayList<>();
					List<String> assocErpCodes = new ArrayList<>();
					List<String> assocNodeRefs = new ArrayList<>();

					Element nestedPropertiesAssoc = (Element) propertiesAssoc.item(0);

					// A single unnamed child is treated as a wrapper, and its children are scanned
					// instead.
					if ((propertiesAssoc.getLength() == 1) && nestedPropertiesAssoc.getAttribute("name").isEmpty()) {
						propertiesAssoc = nestedPropertiesAssoc.getChildNodes();
					}
					for (int i = 0; i < propertiesAssoc.getLength(); i++) {
						if (propertiesAssoc.item(i) instanceof Element) {

							Element assoc = (Element) propertiesAssoc.item(i);

							// An unnamed element with children is likewise replaced by its first
							// child.
							if (assoc.getAttribute("name").isEmpty() && assoc.hasChildNodes()) {
								assoc = (Element) assoc.getChildNodes().item(0);
							}

							if (!assoc.getAttribute("name").isEmpty()) {
								assocNames.add(assoc.getAttribute("name"));
								assocNodeRefs.add(assoc.getAttribute("nodeRef"));
								if (!assoc.getAttribute("code").isEmpty()) {
									assocCodes.add(assoc.getAttribute("code"));

									// An ERP code is looked up only for an association that has a
									// code, and only when there is no mapping, in V1 mode, or for
									// d:noderef properties.
									if ((mapping == null) || context.isV1API() || "d:noderef".equals(type)) {
										String erpCode = getErpCode(assoc);
										if (erpCode != null) {
											assocErpCodes.add(erpCode);
										}

									}
								}

								// Nested values are grouped per field in the order met. Two
								// associations whose cm:title is "A" and "B" give
								// nodeName|cm:title = "A,B". An association without the field adds
								// nothing to its list.
								if (mapping != null) {
									List<String> nestedFields = descriptor.getNestedFieldsDef(mapping, property.getNodeName());
									Map<String, String> tmp = readNestedFields(nestedFields, assoc);
									if ((tmp != null) && !tmp.isEmpty()) {
										for (String nestedKey : tmp.keySet()) {
											List<String> fields = new LinkedList<>();
											if (nestedFieldsMap.containsKey(nestedKey)) {
												fields = nestedFieldsMap.get(nestedKey);
											}
											fields.add(tmp.get(nestedKey));
											nestedFieldsMap.put(nestedKey, fields);
										}
									}
								}
							}
						}
					}

					if (!assocNames.isEmpty()) {
						col.put(nodeName, String.join(getAssocSeparator(), assocNames));
						col.put(nodeName + "|bcpg:nodeRef", String.join(getAssocSeparator(), assocNodeRefs));

						if (!nestedFieldsMap.isEmpty()) {
							for (String nestedKey : nestedFieldsMap.keySet()) {
								col.put(nodeName + "|" + nestedKey, String.join(getAssocSeparator(), nestedFieldsMap.get(nestedKey)));
							}
						}
						if (!assocCodes.isEmpty()) {
							col.put(nodeName + "|bcpg:code", String.join(getAssocSeparator(), assocCodes));

							// ERP codes are stored only when codes were stored too, and their list
							// can be shorter than the list of codes.
							if (!assocErpCodes.isEmpty()) {
								col.put(nodeName + "|bcpg:erpCode", String.join(getAssocSeparator(), assocErpCodes));
							}
						}
					}
					break;
				// The text is stored under nodeName. Each attribute other than type is stored
				// under nodeName + "_" + attribute name, unescaped by extractCDATA, so an
				// attribute x gives the key nodeName_x.
				case "d:mltext":
					if (property.getTextContent() != null) {
						col.put(nodeName, property.getTextContent());
					}
					for (int i = 0; i < property.getAttributes().getLength(); i++) {
						if (!"type".equals(property.getAttributes().item(i).getNodeName())) {
							col.put(nodeName + "_" + property.getAttributes().item(i).getNodeName(),
									extractCDATA(property.getAttributes().item(i).getTextContent()));
						}
					}
					break;
				case "childAssoc":
					// Only bcpg:variants child associations are read. Names and nodeRefs are
					// collected separately, so a variant missing one attribute shifts the two
					// joined lists against each other.
					if (nodeName.equals("bcpg:variants")) {
						NodeList variants = property.getChildNodes();

						List<String> variantsNodeRef = new ArrayList<>();
						List<String> variantsName = new ArrayList<>();

						for (int i = 0; i < variants.getLength(); i++) {
							if (variants.item(i) instanceof Element) {
								Element variant = (Element) variants.item(i);
								if (!variant.getAttribute("nodeRef").isEmpty()) {
									variantsNodeRef.add(variant.getAttribute("nodeRef"));
								}
								if (!variant.getAttribute("name").isEmpty()) {
									variantsName.add(variant.getAttribute("name"));
								}
							}
						}

						if (!variantsNodeRef.isEmpty()) {
							col.put(nodeName + "|bcpg:nodeRef", String.join(getAssocSeparator(), variantsNodeRef));
						}

						if (!variantsName.isEmpty()) {
							col.put(nodeName, String.join(getAssocSeparator(), variantsName));
						}
					}
					break;
				default:
					break;

				}

			} else {
				logger.error("Cannot read property " + properties.item(j).getTextContent());
				return new HashMap<>();
			}
		}
		return col;
	}

	protected String extractCDATA(String attribute) {
		// Entities are replaced once by hand and then unescaped again, so double-escaped text
		// resolves fully. For example, &amp;lt; becomes &lt; and then <. A null attribute gives
		// "".
		return attribute != null
				? StringEscapeUtils.unescapeXml(attribute.replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
						.replace("&gt;", ">"))
				: "";
	}

	/**
	 * Uses the descriptor's assoc_separator mapping when it is set, and "," otherwise.
	 */
	protected String getAssocSeparator() {

		if (descriptor.getMapping("assoc_separator") != null) {
			return descriptor.getMapping("assoc_separator");
		}
		return ",";
	}

	/**
	 * The joined list is built once and then served from the shared context cache, so the
	 * descriptor is read again only when the entry is missing.
	 */
	@Override
	public String getFilteredLists() {
		String lists;
		if (context.getCache().containsKey("filteredLists")) {
			lists = context.getCache().get("filteredLists");
		} else {
			lists = String.join(",", descriptor.getMappingFilteredLists());
			if (logger.isDebugEnabled()) {
				logger.debug("filteredLists: " + lists);
			}
			context.getCache().put("filteredLists", lists);
		}

		return lists;
	}

	/**
	 * Cached in the same way as getFilteredLists, under "filteredFields".
	 */
	@Override
	public String getFilteredFields() {
		String fields;
		if (context.getCache().containsKey("filteredFields")) {
			fields = context.getCache().get("filteredFields");
		} else {
			fields = String.join(",", descriptor.getMappingFilteredFields());
			if (logger.isDebugEnabled()) {
				logger.debug("filteredFields: " + fields);
			}
			context.getCache().put("filteredFields", fields);
		}

		return fields;
	}

	@Override
	public ETLVisitorType getType() {
		return RemoteConnectorPluginType.instance();
	}

	/**
	 * Visiting from a stream is not supported here and always throws IllegalAccessException.
	 */
	@Override
	public void visit(InputStream entityStream) throws Exception {
		throw new IllegalAccessException();
	}

}
