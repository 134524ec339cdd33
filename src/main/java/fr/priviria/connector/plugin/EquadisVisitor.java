/*
 * Builds one XML document of products from mapped entity data and writes it to the CSV output
 * folder when the context closes. The constructor creates the document with its products root and
 * registers the close hook. Each visit adds a product element and resets the group stacks, and
 * addCSVRow turns each column definition into nested field and value elements, steered by
 * slash-separated header paths. Headers marked #MULTI or #MULTIGROUP make the row loop rewind so
 * that one comma-separated part is written per pass. cleanGroup prunes group elements that got no
 * values, while createField and createValue build the leaf elements.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EquadisVisitor extends StandardCSVVisitor {


    /** The Constant logger. */
    private static final Log logger = LogFactory.getLog(EquadisVisitor.class);

	/**
	 * Shared by all visits: every product element is appended to root, and the close hook
	 * serializes the whole document once.
	 */
	Document document = null;
	Element root = null;

	/**
	 * Open group stacks keyed by mapping path, so groups from different mappings never mix. The
	 * map is replaced on each visit, so groups do not carry over between products. Groups still
	 * open at the end of a row stay on the stack for the next row of the same path.
	 */
	Map<String, Stack<EquadisGroup>> parentsStackMap = null;

	/**
	 * The product element of the current visit; addCSVRow uses it as the default parent for fields
	 * and log branches.
	 */
	Element product = null;


	/**
	 * One open group on the stack. parentEl is the field element named after the group, valueEl is
	 * the value element now receiving children, groupIdx is the header index where the group
	 * opened and groupStartId is that header. multi marks groups opened by a #MULTIGROUP header,
	 * whose start index is the rewind target.
	 */
	private class EquadisGroup {
		Element parentEl;
		Element valueEl;
		int groupIdx;
		String groupStartId;
		Boolean multi = false;

		public Element getParentEl() {
			return parentEl;
		}

		public int getGroupIdx() {
			return groupIdx;
		}

		public String getGroupStartId() {
			return groupStartId;
		}

		public void setValueEl(Element valueEl) {
			this.valueEl = valueEl;
		}

		public Element getValueEl() {
			return valueEl;
		}

		public Boolean getMulti() {
			return multi;
		}

		public EquadisGroup(Element parentEl, Element valueEl, int groupIdx, String groupStartId, Boolean multi) {
			this.parentEl = parentEl;
			this.valueEl = valueEl;
			this.groupIdx = groupIdx;
			this.groupStartId = groupStartId;
			this.multi = multi;
		}
	}

	public EquadisVisitor(ETLContext context, ETLCallback callback, Properties properties) {
		super(context, callback, properties);


		try {

			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

			document = documentBuilder.newDocument();

			// Root element
			root = document.createElement("products");
			document.appendChild(root);


		} catch (ParserConfigurationException e) {
			// If the builder cannot be created, document and root stay null; the error is
			// recorded, and the close hook then writes nothing.
			context.addError(e.getMessage());
		}


		

		context.addCloseHook(c -> {
			try {
				// Writes only when at least one product was added, so a run with no entities
				// creates no file. The millisecond timestamp gives each run a distinct file name
				// unless two runs close in the same millisecond.
				if (root != null && root.hasChildNodes()) {
					TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();

					Transformer transformer = transformerFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

					String filePath = properties.getProperty("connector.dest.path") + "/csv/products_" + Calendar.getInstance().getTimeInMillis() + ".xml";

					File file = new File(filePath);
					DOMSource source = new DOMSource(document);

					try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {

						StreamResult result = new StreamResult(writer);

						transformer.transform(source, result);
					}

					// The path is recorded in the context's created files and messages only after
					// the writer has been closed.
					context.getCreatedFiles().add(filePath);

					context.getMessages().add("New file created " + filePath);
				}

			} catch (TransformerException e1) {
				context.addError(e1.getMessage());
			}
		});
	}

	@Override
	public void visit(Element entity) throws IOException,  Exception {

		// product and parentsStackMap must be set before super.visit, since addCSVRow reads both.
		product = document.createElement("product");
		root.appendChild(product);

		parentsStackMap = new HashMap<>();

		super.visit(entity);

	}

	@Override
	protected void addCSVRow(StandardCSVDescriptor.CSVFileMapping fileMapping, Map<String, Object> props, Element entity) throws IOException {

		
		
		// Only the first HEADER list is used, and every COLUMNS list must match its size. A
		// mismatch ends the whole mapping with an error and leaves rows already built in place.
		if (fileMapping.getCustomHeaders().isEmpty() || fileMapping.getColumnsDefinitions().isEmpty()) {
			context.addError("Mapping should have at least one HEADER and one COLUMNS definitions");
			return;
		}
		
		List<String> headers = fileMapping.getCustomHeaders().get(0);

		Element currRoot = product;
		Element currField = null;



		Element packs = null;
		Element log = null;

		// Log mappings get their own logs/log/packs branch under the product on each call, and
		// each column row adds one pack. Headers starting with PK or /PK go into that pack, and
		// all others go into the log.
		if(fileMapping.getPath().contains("_logs")) {
			Element logs = document.createElement("logs");
			product.appendChild(logs);
			log = document.createElement("log");
			packs = document.createElement("packs");

			logs.appendChild(log);
			log.appendChild(packs);
		}

		// add all Rows
		for (List<String> fields : fileMapping.getColumnsDefinitions()) {


			if (headers.size()!=fields.size()) {

				context.addError("COLUMNS ("+fields.size()+") doesn't match HEADER ("+headers.size()+") size, empty column are not allowed.");
				return;
			}

			Element pack = null;
			if(fileMapping.getPath().contains("_logs")) {
				pack = document.createElement("pack");
				packs.appendChild(pack);

			}

			Stack<EquadisGroup> parentsStack = parentsStackMap.computeIfAbsent(fileMapping.getPath(), e -> new Stack<>());

			//Multi stuff
			int currMultiIdx = 0;
			// currMultiSize is the number of comma-separated parts in the current multi field, and
			// currMultiIdx is the pass being written. Both start at zero for each row.
			int currMultiSize = 0;

			for (int i = 0; i<headers.size(); i++) {


				String header = headers.get(i);

				if (header == null || header.isBlank()) {
					logger.warn("Skipping header:"+i);
					continue;
				}

				String field = fields.get(i);


				if(fileMapping.getPath().contains("_logs")) {
					if(header.startsWith("PK") || header.startsWith("/PK") ) {
						currRoot = pack;
					} else {
						currRoot = log;
					}
				}

				Object prop = extractProp(props, field);

				// The last path segment is the field id and the one before it is the group id. For
				// example, "PKG/WEIGHT@fr" gives field WEIGHT, group PKG and language fr.
				String[] splitted = header.split("/");
				String fieldId = splitted[splitted.length-1];

				String lang = null;
				boolean multi = false;

				if (fieldId.contains("@")) {
					lang = fieldId.split("@")[1];
					fieldId = fieldId.split("@")[0];
				}

				EquadisGroup currGroup = null;
				String parentId = null;

				//MULTI props into multi value
				if (fieldId.contains("#MULTI") || fieldId.contains("#MULTIGROUP")) {
				} else if (currMultiSize != 0 && currMultiIdx < currMultiSize-1) {
					 // Reached at the first non-multi header after a multi field that still has
					 // passes left. A multi group restarts at its opening header, because i
					 // becomes groupIdx after the loop's increment. Otherwise i-2 plus the
					 // increment lands on the previous header, the multi field. Example: "a,b,c"
					 // gives size 3. Passes 0 and 1 rewind; on pass 2 the test 2 < 2 fails, the
					 // counters reset and the loop moves on, so three values are written.
					 currGroup = parentsStack.isEmpty() ? null :  parentsStack.peek();
					if  (currGroup != null && Boolean.TRUE.equals(currGroup.getMulti())) {
						i = currGroup.getGroupIdx() - 1;
						logger.info("   ".repeat(parentsStack.size())+"Restart multi group: " + (i+1) );
					} else {
						i = i - 2;
						logger.info("   ".repeat(parentsStack.size())+"Restart multi values: " + (i+1) );
					}

					currMultiIdx++;
					continue;
				} else {
					currMultiSize = 0;
					currMultiIdx = 0;
				}

				// A header with a non-blank group segment joins, reopens or starts a group. When
				// the group id differs from the top of the stack and the header does not run
				// through the top group, that group is closed and pruned. If the header then runs
				// through the next group down, that group is reused instead of opening a new one.
				if (splitted.length > 1 && !splitted[splitted.length-2].isBlank()) {


					parentId = splitted[splitted.length-2];
					currGroup = parentsStack.isEmpty() ? null :  parentsStack.peek();

					boolean createNewParent = false;

					//Determine if we need to create new parent
					if (currGroup != null) {
						if (!parentId.equals(currGroup.getParentEl().getAttribute("id"))) {
							createNewParent = true;
							
							//This means this new parent is not a child of last parent
							//So pop current group
							//(It could be opened multiple time)
							if(!header.contains(currGroup.getParentEl().getAttribute("id") + "/")) {
								logger.info("Close group 1:" + currGroup.getParentEl().getAttribute("id"));

								cleanGroup(parentsStack.pop(), parentsStack.isEmpty() ? currRoot : parentsStack.peek().getValueEl());
								
								//Reopen previous
								currGroup = parentsStack.isEmpty() ? null :  parentsStack.peek();
								if(currGroup != null && header.contains(currGroup.getParentEl().getAttribute("id") + "/")) {
									createNewParent = false;
									
									//New value between open new group reset state
									if(header.equals(currGroup.getGroupStartId())) {
										cleanGroup(currGroup, null);

										Element valueEl = document.createElement("value");
										currGroup.getParentEl().appendChild(valueEl);
										currGroup.setValueEl(valueEl);
									}
								}
							}
						//New value between open new group reset state
						} else if(header.equals(currGroup.getGroupStartId())) {
							cleanGroup(currGroup, null);

							Element valueEl = document.createElement("value");
							currGroup.getParentEl().appendChild(valueEl);
							currGroup.setValueEl(valueEl);
						}
					} else {
						createNewParent = true;
					}
					if (createNewParent) {

						logger.info("Start group: " + parentId + " idx " + i + " multi " + fieldId.contains("#MULTIGROUP"));

						// A new group becomes a field element named after the group id, nested in
						// the enclosing group's value element or in the current root, with one
						// value element to hold its children.
						Element currParentEl = createField(parentId, currGroup != null ? currGroup.getValueEl() : currRoot);
						Element valueEl = document.createElement("value");
						currParentEl.appendChild(valueEl);

						currGroup = new EquadisGroup(currParentEl, valueEl, i, header, fieldId.contains("#MULTIGROUP"));
						parentsStack.add(currGroup);

					}
				} else {

					//Pop previous groups
					if (!parentsStack.isEmpty()) {
						
						// A header with no group segment closes every open group, pruning each
						// against the element it was nested in, so the field lands directly in the
						// current root.
						cleanGroup(parentsStack.pop(), parentsStack.isEmpty() ? currRoot : parentsStack.peek().getValueEl());
					}

					currGroup = parentsStack.isEmpty() ? null : parentsStack.peek();
					while (currGroup != null) {
						logger.info("Close group 3:" + currGroup.getParentEl().getAttribute("id"));

						if (!parentsStack.isEmpty()) {
							cleanGroup(parentsStack.pop(), parentsStack.isEmpty() ? currRoot : parentsStack.peek().getValueEl());
						}

						currGroup = parentsStack.isEmpty() ? null : parentsStack.peek();
					}

				}

				if (fieldId.contains("#MULTI") || fieldId.contains("#MULTIGROUP")) {
					fieldId = fieldId.replace("#MULTIGROUP", "").replace("#MULTI", "");
					// Only String values are split. For a multi field the size is fixed on the
					// first pass, and later passes reuse it.
					if (prop instanceof String) {

						multi = true;
						if (currMultiIdx == 0 && currMultiSize == 0) {
							currMultiSize = ((String) prop).split(",").length;
							logger.info("   ".repeat(parentsStack.size())+"Found MULTI mapping of size:"+currMultiSize);
						}
					} else if(prop != null) {
						logger.warn("   ".repeat(parentsStack.size())+"MULTI field is not a String:"+prop);
					}
				}

				// A null value writes nothing, so groups opened for it may end up empty and be
				// pruned when they close.
				if (prop != null) {
					logger.info("   ".repeat(parentsStack.size())+"Append field:" + header + " " + field );
					

					// Consecutive headers with the same field id, including each rewound pass of a
					// multi field, append values to the same field element instead of creating a
					// new one.
					if (currField == null || !fieldId.equals(currField.getAttribute("id"))) {
						currField = createField(fieldId, currGroup != null ? currGroup.getValueEl() : currRoot);
					}

					if (multi) {
						String[] values = ((String) prop).split(",");
						// If the value has fewer parts than the pass index, the whole unsplit
						// string is written instead.
						if (values.length > currMultiIdx) {
							logger.info("   ".repeat(parentsStack.size())+"- value:" + values[currMultiIdx]);
							createValue(currField, values[currMultiIdx], lang);
						} else {
							logger.info("   ".repeat(parentsStack.size())+"- value doesn't match multisize:" + prop);
							createValue(currField, String.valueOf(prop), lang);
						}
					} else {
						logger.info("   ".repeat(parentsStack.size())+"- value:" + prop );
						createValue(currField, String.valueOf(prop), lang);
					}
				}

			}

		}

	}



	/**
	 * Drops the group's current value element if it got no children. It then removes the group
	 * element from el when nothing is left in it; a null el keeps the group element.
	 */
	private void cleanGroup(EquadisGroup currGroup, Element el) {
		if(!currGroup.valueEl.hasChildNodes()) {
			currGroup.getParentEl().removeChild(currGroup.valueEl);
		}
		
		if(el != null && !currGroup.getParentEl().hasChildNodes()) {
			el.removeChild(currGroup.getParentEl());
		}
	}

	private void createValue(Element fieldEl, String value, String lang) {

		Element valueEl = document.createElement("value");
		fieldEl.appendChild(valueEl);

		if (lang != null) {
			// A language suffix from the header becomes a lang attribute; for example, "@fr" gives
			// lang="LANG_fr".
			valueEl.setAttribute("lang", "LANG_" + lang);
		}
		valueEl.setTextContent(value);

	}
	private Element createField(String fieldId, Element parent) {
		Element fieldEl = document.createElement("field");
		fieldEl.setAttribute("id", fieldId);
		parent.appendChild(fieldEl);
		return fieldEl;
	}






}
