/*
 * Turns each exported entity element into rows of CSV files, chosen by the descriptor's mappings
 * for the entity type and for each of its data lists. visit reads the entity properties and walks
 * the data lists under cm:contains. It copies item values into the entity map, either under
 * indexed keys or through custom extractors, and writes data list rows before the entity rows
 * through addCSVRow. Each cell comes from extractField: the mandatory-field cache, a document
 * share lookup for columns starting with a slash, or extractProp, which evaluates formula columns
 * in SpEL and formats doubles, floats and dates. The context records created files so headers are
 * written once per file, and a close task strips tildes from the CSV file names.
 */
package fr.priviria.connector.plugin;

import fr.priviria.connector.plugin.StandardCSVDescriptor.CSVFileMapping;
import fr.priviria.connector.plugin.datalists.AllergenListCustomExtractor;
import fr.priviria.connector.plugin.datalists.CustomListExtractor;
import fr.priviria.connector.plugin.datalists.LabelClaimListCustomExtractor;
import fr.priviria.connector.plugin.datalists.LabelingListCustomExtractor;
import fr.priviria.connector.plugin.datalists.NutListCustomExtractor;
import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.ETLDescriptor;
import fr.priviria.tools.etl.remote.AbstractRemoteVisitor;
import fr.priviria.tools.helper.DateExtractorHelper;
import fr.priviria.tools.http.AbstractHttpCommand;
import fr.priviria.tools.http.GetDocumentShareCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StopWatch;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manage connection to rest service using generic classes and load data into csv files
 *
 */
public class StandardCSVVisitor extends AbstractRemoteVisitor {

	private static final Log logger = LogFactory.getLog(StandardCSVVisitor.class);

	/**
	 * Static, so shared by every instance. In visit, every extractor whose match accepts the data
	 * list name is run, in the unspecified order of a HashSet. Any match replaces the generic
	 * indexed copy of the item into the entity map.
	 */
	private static final Set<CustomListExtractor> customListExtractors = new HashSet<>();
	
	static {
		customListExtractors.add(new NutListCustomExtractor());
		customListExtractors.add(new LabelClaimListCustomExtractor());
		customListExtractors.add(new LabelingListCustomExtractor());
		customListExtractors.add(new AllergenListCustomExtractor());
	}


	/**
	 * Tag of the association element that holds data list items and folder children;
	 * getFilteredFields also appends it to the parent's list.
	 */
	private static final String CM_CONTAINS = "cm:contains";

	private static final String CONTENT_TYPE_LIST = "content.type";

	/**
	 * Patterns read from connector.csv.decimalFormat and connector.csv.dateFormat. When null or
	 * blank, extractProp leaves doubles and floats as they are and writes dates in ISO form.
	 */
	private String decimalFormat = null;
	private String dateFormat = null;

	/**
	 * Maps each mandatory column name to a cache of entity element to extracted value.
	 * extractMandatoryFields fills it and extractField reads it first, so a mandatory column is
	 * resolved once per element. Rows without an element, such as data list items, are not read
	 * from it.
	 */
	private Map<String, Map<Element, Object>> mandatoryFieldsMap = new HashMap<>();

	/**
	 * <p>Constructor for StandardCSVVisitor.</p>
	 *
	 * @param context a {@link fr.priviria.tools.etl.ETLContext} object.
	 * @param callBack a {@link fr.priviria.tools.etl.ETLCallback} object.
	 * @param properties a {@link java.util.Properties} object.
	 */
	public StandardCSVVisitor(ETLContext context, ETLCallback callBack, Properties properties) {
		super(context, callBack, new StandardCSVDescriptor(properties));

		//init API version
		context.setV1API(("true".equals(properties.getProperty("connector.isV1APi")) || "true".equals(properties.getProperty("connector.isV1API"))));

		decimalFormat = properties.getProperty("connector.csv.decimalFormat");
		dateFormat = properties.getProperty("connector.csv.dateFormat");

		// Mandatory columns are given as a comma separated list. Blank entries are dropped, but
		// entries are not trimmed, so "a, b" registers " b" with its leading space.
		if (properties.getProperty("connector.csv.mandatoryFields") != null) {
			for (String mandatoryField : properties.getProperty("connector.csv.mandatoryFields").split(",")) {
				if (!mandatoryField.isBlank()) {
					mandatoryFieldsMap.put(mandatoryField, new HashMap<>());
				}
			}
		}

		// rename files
		context.addCloseTask( c -> {

			// Runs when the context closes. Each .csv file directly inside <dest>/csv has every
			// tilde removed from its whole path, e.g. ~products.csv becomes products.csv. A failed
			// rename is only logged.
			String connectorPath = properties.getProperty("connector.dest.path");

			File folder = new File(connectorPath + File.separator + "csv");

			// Nothing to rename when the csv folder could not be made.
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}

			for (File file : files) {
				if (!file.isDirectory()) {
					if (file.getPath().endsWith(".csv")) {
						String newPath = file.getPath().replace("~","");
						File targetFile = new File(newPath);
						if (!file.renameTo(targetFile)) {
							logger.error("Could not rename file " + file.getName());
						}
					}
				}
			}

		});

	}

	/**
	 * Takes a ready descriptor and reads no properties, so no number or date pattern, no mandatory
	 * columns, no API flag and no rename task are set up.
	 */
	public StandardCSVVisitor(ETLContext context, ETLCallback callBack, ETLDescriptor descriptor) {
		super(context, callBack, descriptor);
	}

	@Override
	public void visit(final Element entity) throws Exception {

		// Mapping keys use underscores, so bcpg:finishedProduct is looked up as
		// bcpg_finishedProduct; acceptType applies the same rewrite.
		String entityName = entity.getNodeName().replace(":", "_");

		List<CSVFileMapping> entityFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(entityName);

		if ((entityFileMappings != null) && !entityFileMappings.isEmpty()) {

			String name = entity.getAttribute("name");
			logger.debug("   - Name: " + name);
			String nodeRef = entity.getAttribute("nodeRef");
			String code = entity.getAttribute("code");
			String erpCode = visitERPCode(nodeRef, entity);

			// props starts with the entity's own properties. The data list loop below adds item
			// values to it, so the entity rows written at the end can also use data list contents.
			Map<String, Object> props = readProperties(entity, entityName, true);

			props.put("bcpg:nodeRef", nodeRef);

			// getElementsByTagName returns matching descendants at any depth, in document order,
			// not only direct children.
			NodeList dataLists = entity.getElementsByTagName("dl:dataList");

			for (int i = 0; i < dataLists.getLength(); i++) {
				Element dataList = (Element) dataLists.item(i);
				String dataListname = dataList.getAttribute("name");

				List<CSVFileMapping> dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListname);

				// A key such as "bcpg_finishedProduct|nutList" allows a mapping for one entity
				// type only. When a general mapping also exists, the keyed mappings are added to a
				// copy of it, so the descriptor's cached list stays as it is.
				String dataListKey = entityName + "|" + dataListname;

				if (dataListFileMappings == null) {
					// try with key
					dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListKey);
				} else if (((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListKey) != null) {
					dataListFileMappings = new ArrayList<>(dataListFileMappings);
					dataListFileMappings.addAll(((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListKey));
				}

				if ((dataListFileMappings != null) && !dataListFileMappings.isEmpty()) {

					NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);
					// Only the direct children of the first cm:contains element under the data
					// list are read as items.
					Element container = (Element) contains.item(0);
					NodeList dataListItems = container.getChildNodes();

					// Look for dyn char
					Map<String, Object> dynCharact = readDynCharact(dataList);

					for (CSVFileMapping dataListFileMapping : dataListFileMappings) {

						// Computed once per mapping from all of its columns and merged into every
						// item row of that mapping.
						Map<String, Object> entityProperties = extractEntityProperties(props, dataListFileMapping.getAllColumns());

						// j counts every child node, text nodes included, so the index in keys
						// such as nutList[j] follows node position and can skip numbers.
						for (int j = 0; j < dataListItems.getLength(); j++) {

							if (dataListItems.item(j).getNodeType() == Node.ELEMENT_NODE) {
								Element dataListItem = (Element) dataListItems.item(j);

								// Only children whose tag ends with the list name count as items
								// of this list, e.g. bcpg:nutList under nutList.
								if (dataListItem.getNodeName().endsWith(dataListname)) {
									Map<String, Object> dataListItemProps = readProperties(dataListItem, dataListname, true);

									// Update values and merge map
									dataListItemProps.putAll(entityProperties);

									dataListItemProps.put("article|bcpg:code", code);
									dataListItemProps.put("article|bcpg:erpCode", erpCode);
									dataListItemProps.put("entity|bcpg:code", code);
									dataListItemProps.put("entity|bcpg:erpCode", erpCode);
									dataListItemProps.put("entity|cm:name", name);
									dataListItemProps.putAll(dynCharact);

									boolean match = false;
									
									
									// Extractors write into props, the entity map, using the
									// merged item values and the index j.
									for (CustomListExtractor customListExtractor : customListExtractors) {
										if (customListExtractor.match(dataListname)) {
											match = true;
											customListExtractor.extract(props, dataListItemProps, j);
										}
									}

									// With no extractor, every item key is copied into props as
									// list[j]|key, e.g. nutList[3]|cm:name, so entity columns can
									// address a single item.
									if (!match) {
										for (Map.Entry<String, Object> dataListItemProp : dataListItemProps.entrySet()) {
											props.put(dataListname + "[" + j + "]|" + dataListItemProp.getKey(), dataListItemProp.getValue());
										}

									}
									
									// Apply filter on data list items
									if ((dataListFileMapping.getFilter() == null) || matchFilter(dataListFileMapping.getFilter(), dataListItemProps)) {
										// A null element means columns starting with a slash fall
										// through to extractProp instead of the document share
										// lookup.
										addCSVRow(dataListFileMapping, dataListItemProps, null);
									}

								}
							}
						}
					}

				} else {

					// Lists without their own CSV mapping still feed props, so entity columns and
					// formulas can read their items.
					NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);
					Element container = (Element) contains.item(0);
					NodeList dataListItems = container.getChildNodes();

					for (int j = 0; j < dataListItems.getLength(); j++) {

						if (dataListItems.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element dataListItem = (Element) dataListItems.item(j);

							if (dataListItem.getNodeName().endsWith(dataListname)) {

								Map<String, Object> dataListItemProps = readProperties(dataListItem, dataListname, true);

								boolean match = false;

								for (CustomListExtractor customListExtractor : customListExtractors) {
									if (customListExtractor.match(dataListname)) {
										match = true;
										customListExtractor.extract(props, dataListItemProps, j);
									}
								}

								if (!match) {
									for (Map.Entry<String, Object> dataListItemProp : dataListItemProps.entrySet()) {
										props.put(dataListname + "[" + j + "]|" + dataListItemProp.getKey(), dataListItemProp.getValue());
									}
								}

							}

						}
					}
				}

			}

			// Entity rows are written only after all data lists were read, so props now holds both
			// entity and item values.
			for (CSVFileMapping entityFileMapping : entityFileMappings) {
				// Apply filter on entity

				if ((entityFileMapping.getFilter() == null) || matchFilter(entityFileMapping.getFilter(), props)) {

					addCSVRow(entityFileMapping, props, entity);

				}
			}

		} else {
			logger.debug("Skipping no mapped type: " + entity.getNodeName());
		}

	}
	
	/**
	 * Finds the document whose path equals documentPath: the entity itself if it is content,
	 * otherwise a search of its folder tree under cm:contains. Returns the first share URL found,
	 * or null.
	 */
	private String visitDocumentShareId(Element entity, String documentPath) {
		// Transform doc name into absolute path if needed
		if (isContent(entity)) {
			String sharedURL = visitContent(entity, "", documentPath);
			if (sharedURL != null) {
				return sharedURL;
			}
		}
		return visitFolder(entity, "", documentPath);
	}

	/**
	 * Replaces each {qname} with its value from props, e.g. "{bcpg:code}.pdf" with code 42 gives
	 * "42.pdf". A {a|b} placeholder takes the first non-empty value among a and b. A missing value
	 * becomes empty text.
	 */
	protected String extractExpr(Map<String, Object> props, String exprFormat) {
		Matcher patternMatcher = Pattern.compile("\\{([^}]+)\\}").matcher(exprFormat);
		StringBuffer sb = new StringBuffer();

		while (patternMatcher.find()) {
			String propQname = patternMatcher.group(1);

			// propQname can be | separated qname like: bcpg:suppliers|cm:name
			Object replacement = "";

			if (propQname.contains("|")) {
				for (String propQnameAlt : propQname.split("\\|")) {
					replacement = props.get(propQnameAlt);
					if ((replacement != null) && !replacement.toString().isEmpty()) {
						break;
					}
				}
			} else {
				replacement = props.get(propQname);
			}

			// quoteReplacement keeps any $ or \ inside a value literal for appendReplacement.
			patternMatcher.appendReplacement(sb, replacement != null ? Matcher.quoteReplacement(replacement.toString()) : "");

		}
		patternMatcher.appendTail(sb);

		// String.replace is literal, so only the two-character sequence backslash-dollar is
		// removed.
		return sb.toString().replace("\\$", "");
	}

	/**
	 * <p>visitContent.</p>
	 *
	 * @param content a {@link org.w3c.dom.Element} object.
	 * @param path a {@link java.lang.String} object.
	 * @param encodedName a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String visitContent(Element content, String path, String encodedName) {
		String nodeRef = content.getAttribute("nodeRef");
		String name = content.getAttribute("name");

		// A match needs path, slash and name to equal encodedName exactly, e.g. path /docs and
		// name a.pdf match "/docs/a.pdf".
		String relativePath = path + "/" + name;

		if (relativePath.equals(encodedName)) {
			logger.debug("Find doc to share: " + name + " [" + nodeRef + "]");

			StopWatch stopWatch = null;
			if (logger.isDebugEnabled()) {
				stopWatch = new StopWatch();
				stopWatch.start();
			}

			AbstractHttpCommand documentCommand = new GetDocumentShareCommand(context.getCache().get("serverUrl"));
			try (CloseableHttpResponse response = documentCommand.runCommand(callBack.getClient(), callBack.getContext(), nodeRef, true)) {

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try (InputStream in = response.getEntity().getContent()) {
						// The whole response body, with lines joined by newlines, is taken as the
						// share id. The collected string is never null, so every 200 response
						// yields a URL.
						String sharedId = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
						if (sharedId != null) {
							// The service suffix is removed from serverUrl, and the no-auth shared
							// content path is appended.
							return context.getCache().get("serverUrl").replace("/alfresco/service", "")
									+ "/share/proxy/alfresco-noauth/api/internal/shared/node/" + sharedId + "/content";
						}
					}

				} else {
					// A non-200 status or an I/O error is logged, and null is returned so the
					// caller keeps searching.
					logger.error("Error getting share id for nodeRef :" + nodeRef + " status :  " + response.getStatusLine());
				}

			} catch (IOException e) {
				logger.error("Error getting share id for nodeRef :" + nodeRef, e);
			}

			if (logger.isDebugEnabled() && (stopWatch != null)) {
				stopWatch.stop();
			}

		}

		return null;

	}

	/**
	 * Depth-first search over cm:contains children in order. It recurses into cm:folder elements
	 * with the folder name added to the path and returns the first content match.
	 */
	private String visitFolder(Element entity, String path, String encodedName) {

		Element containsAssoc = entity;

		// Accepts either a cm:contains element itself or a node whose direct cm:contains child is
		// used.
		if (!CM_CONTAINS.equals(containsAssoc.getTagName())) {
			containsAssoc = getChildContainsAssocNode(entity);
		}

		if ((containsAssoc != null) && containsAssoc.hasChildNodes()) {

			NodeList nodeList = containsAssoc.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {

				if ((nodeList.item(i) instanceof Element)) {
					if (!isFolder((Element) nodeList.item(i)) && !isContent((Element) nodeList.item(i))) {
						continue;
					}
				} else {
					continue;
				}
				Element elementChild = (Element) nodeList.item(i);
				String name = elementChild.getAttribute("name");
				if (isFolder(elementChild)) {
					String sharedURL = visitFolder(elementChild, path + "/" + name, encodedName);
					if (sharedURL != null) {
						return sharedURL;
					}
				} else if (isContent(elementChild)) {
					String sharedURL = visitContent(elementChild, path, encodedName);
					if (sharedURL != null) {
						return sharedURL;
					}
				}

			}
		}

		return null;

	}

	private Element getChildContainsAssocNode(Element entity) {
		Node currentChild = null;
		NodeList childrenList = entity.getChildNodes();
		for (int i = 0; i < childrenList.getLength(); i++) {
			currentChild = childrenList.item(i);
			if (CM_CONTAINS.equals(currentChild.getNodeName())) {
				return (Element) currentChild;
			}
		}
		return null;
	}

	private boolean isFolder(Element el) {
		return "cm:folder".equals(el.getTagName());
	}

	private boolean isContent(Element el) {
		String contentTypeList = "";
		// Content tags are cm:content, rep:report and the comma separated tags of the content.type
		// mapping. That mapping is cached in the context after its first read; without it, only
		// the two built-in tags count.
		if (context.getCache().containsKey(CONTENT_TYPE_LIST)) {
			contentTypeList = context.getCache().get(CONTENT_TYPE_LIST);
		} else if (descriptor.getMapping(CONTENT_TYPE_LIST) != null) {
			contentTypeList = descriptor.getMapping(CONTENT_TYPE_LIST);
			context.getCache().put(CONTENT_TYPE_LIST, contentTypeList);
		}

		return "cm:content".equals(el.getTagName()) || "rep:report".equals(el.getTagName())
				|| Arrays.asList(contentTypeList.split(",")).contains(el.getTagName());
	}

	// Synchronized: with an executor set, entities are visited in parallel and share the CSV files.
	protected synchronized void addCSVRow(CSVFileMapping fileMapping, Map<String, Object> props, Element entity) throws ParseException, IOException, ParserConfigurationException, SAXException {

		// For entity rows, the element keys the mandatory cache and enables document-path columns.

		String filePath = fileMapping.getPath().replace("\\", "/"); // Context store slashes

		// With an existing file or custom headers, the format's own header is skipped. A file
		// therefore gets either the format header or the custom header lines, and only once.
		CSVFormat format = fileMapping.getCSVFormat();

		// if file exist or custom headers are given
		if (context.getCreatedFiles().contains(filePath) || ((fileMapping.getCustomHeaders() != null) && !fileMapping.getCustomHeaders().isEmpty())) {
			format = format.withSkipHeaderRecord(true);
		}

		// The file is opened in append mode on every call, so rows from many visits add up in one
		// file.
		try (CSVPrinter printer = new CSVPrinter(new FileWriter(new File(filePath), true), format)) {

			// Add headers for new file
			if (!context.getCreatedFiles().contains(filePath) && (fileMapping.getCustomHeaders() != null)) {
				for (List<String> fields : fileMapping.getCustomHeaders()) {
					printer.printRecord(fields);
				}
			}

			// If any mandatory column is empty, nothing from this mapping is written for the row.
			// Otherwise each column line of the mapping is printed as one record.
			if (extractMandatoryFields(fileMapping, props, entity)) {
				for (List<String> fields : fileMapping.getColumnsDefinitions()) {
					List<Object> ret = new LinkedList<>();
					for (String field : fields) {
						ret.add(extractField(props, entity, field));
					}
					printer.printRecord(ret);
				}
			}

		} catch (IOException e) {
			// An I/O failure is recorded in the context errors, and the visit carries on.
			context.addError("Failed to export entity, code: " + props.get("entity|bcpg:code") + ", [ERROR]: " + e);
			logger.error(e, e);
		}

		// The file is marked created even when writing failed or the mandatory check rejected the
		// row, so later calls skip the headers. A message is added on every call.
		context.getCreatedFiles().add(filePath);
		context.getMessages().add("New file created " + filePath);

	}

	private boolean extractMandatoryFields(CSVFileMapping fileMapping, Map<String, Object> props, Element entity) {

		// Checks every mandatory column that appears in any column line. The first null or empty
		// value adds a context message and returns false; each value that passes is cached under
		// the element.
		for (List<String> fields : fileMapping.getColumnsDefinitions()) {

			for (Map.Entry<String, Map<Element, Object>> entry : mandatoryFieldsMap.entrySet()) {

				String mandatoryField = entry.getKey();

				if (fields.contains(mandatoryField)) {

					Object extractedField = extractField(props, entity, mandatoryField);

					if ((extractedField == null) || extractedField.toString().isEmpty()) {
						context.addMessage(
								fileMapping.getFileName() + " : Ignore entity with code '" + props.get("bcpg:code") + "' because the mandatory field '" + mandatoryField + "' is missing");
						return false;
					} else {
						mandatoryFieldsMap.get(mandatoryField).put(entity, extractField(props, entity, mandatoryField));
					}
				}
			}
		}
		return true;
	}

	private Object extractField(Map<String, Object> props, Element entity, String field) {

		// Resolution order: the cached mandatory value, then (for entity rows only) a column
		// starting with / read as document paths, then extractProp.
		if ((entity != null) && (mandatoryFieldsMap.get(field) != null) && (mandatoryFieldsMap.get(field).get(entity) != null)) {

			return mandatoryFieldsMap.get(field).get(entity);
		} else if ((entity != null) && field.startsWith("/")) {

			// The paths are separated by | and may hold placeholders, e.g.
			// "/docs/{bcpg:code}.pdf|/docs/default.pdf". The first path that yields a non-empty
			// share URL wins.
			String[] documentPaths = field.split("\\|");

			for (String documentPath : documentPaths) {
				String sharedURL = visitDocumentShareId(entity, extractExpr(props, documentPath));
				if ((sharedURL != null) && !sharedURL.isEmpty()) {
					return sharedURL;
				}
			}
			return null;

		} else {

			return extractProp(props, field);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean acceptType(String type) {

		List<CSVFileMapping> entityFileMappings = null;
		try {
			// An IOException from the lookup is logged, and the type is refused.
			entityFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(type.replace(":", "_"));
		} catch (IOException e) {
			logger.error(e, e);
		}

		return (entityFileMappings != null) && !entityFileMappings.isEmpty();
	}

	/**
	 * Root object for SpEL formulas, so an expression reads values as props['bcpg:code'].
	 */
	public class FormulaContext {

		private Map<String, Object> props;

		FormulaContext(Map<String, Object> props) {
			this.props = props;
		}

		public Map<String, Object> getProps() {
			return props;
		}

		public void setProps(Map<String, Object> props) {
			this.props = props;
		}
	}

	protected Object eval(String formula, Map<String, Object> values) {

		try {
			EvaluationContext spelContext = new StandardEvaluationContext(new FormulaContext(values));
			ExpressionParser parser = new SpelExpressionParser();
			// Every backslash is removed before parsing, so escaped pipes in formula columns
			// become plain pipes. Parse and evaluation errors are logged and give null.
			Expression exp = parser.parseExpression(formula.replaceAll(Pattern.quote("\\"), ""));
			return exp.getValue(spelContext);
		} catch (Exception e) {
			logger.error("Cannot parse expression:" + formula, e);
		}

		return null;
	}

	private boolean matchFilter(String filter, Map<String, Object> props) {
		// With debug logging on, the filter is evaluated twice.
		if (logger.isDebugEnabled()) {
			logger.debug("Filter list: " + filter + " - " + eval(filter, props));
		}
		// Only a Boolean true passes. Null from a failing expression, or any other type, rejects
		// the row.
		return (Boolean.TRUE.equals(eval(filter, props)));
	}

	protected List<Object> extractProps(Map<String, Object> props, List<String> fields) {

		List<Object> ret = new LinkedList<>();

		for (String field : fields) {
			ret.add(extractProp(props, field));
		}

		return ret;
	}


	protected Object extractProp(Map<String, Object> props, String field) {
		Object prop = props.get(field);
		// Column kinds: "formula|expr" evaluates expr in SpEL, "#text" yields the text with every
		// # removed, and any other column reads props directly.
		if ("formula".equals(field.split("\\|")[0])) {
			// Splits on | not preceded by a backslash and keeps the second piece, e.g.
			// formula|a\|b|c gives a\|b, and eval then drops the backslash to leave a|b.
			String formula = field.split("(?<!" + Pattern.quote("\\") + ")" + Pattern.quote("|"))[1];

			prop = eval(formula, props);

			if (logger.isTraceEnabled()) {
				logger.trace("Eval formula: " + formula);
				logger.trace(" - ret : " + prop);

				logger.trace(" - ctx : " + props.keySet().toString());
			}

		} else if (field.startsWith("#")) {
			prop = field.replace("#", "");
		}
		
		// Doubles and floats take the decimal pattern with default-locale symbols, e.g. pattern
		// 0.00 turns 3.14159 into 3.14, or 3,14 in a comma locale.
		if ((prop instanceof Double || prop instanceof Float) && decimalFormat != null && !decimalFormat.isBlank()) {
			DecimalFormat formatter = new DecimalFormat(decimalFormat, DecimalFormatSymbols.getInstance());
			prop = formatter.format(prop);
		}
		
		if (prop instanceof Date) {
			Date date = (Date) prop;
			
			if (dateFormat != null && !dateFormat.isBlank()) {
				// SimpleDateFormat uses the JVM default time zone; with no pattern set, the ISO
				// helper is used.
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
				prop = formatter.format(date);
				
			} else {
				prop = DateExtractorHelper.formatISODate(date);
			}			
		}

		return prop;
	}
	
	@Override
	public String getFilteredFields() {
		return super.getFilteredFields() + "," + CM_CONTAINS;
	}
}
