/*
 * Turns finished and semi-finished product entities, given as XML elements, into CSV rows that
 * form a multi-level bill of materials. visit first scans the entity's packaging list for a
 * packaging kit measured in "PP", which gives the per-level packaging counts. It then writes rows
 * for each mapped data-list item, fetching nested products over HTTP through readRec and packaging
 * kits through readPackagingKit. createArticleCSV scales each item quantity by those counts or by
 * the parent quantities before handing the row to the inherited addCSVRow. The
 * entityPropertiesForMultiLevel field is filled by visit and merged into every row by
 * createArticleCSV, so the helpers depend on visit having set it first.
 */
package fr.priviria.connector.plugin;

import fr.priviria.connector.plugin.StandardCSVDescriptor.CSVFileMapping;
import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.http.GetEntityCommand;
import fr.priviria.tools.http.GetFilteredEntityCommand;
import fr.priviria.tools.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relies on the inherited descriptor, callBack, readProperties, addCSVRow, visitERPCode and filter
 * getters; the descriptor is cast to StandardCSVDescriptor wherever file mappings are looked up.
 */
public class MultiLevelCSVVisitor extends StandardCSVVisitor {

	private static final String BCPG_SORT = "bcpg:sort";
	/**
	 * Keys with the "article|" prefix carry the root article's identifiers onto every item row;
	 * the ERP code key also decides whether a packaging row is written in createArticleCSV.
	 */
	private static final String ARTICLE_BCPG_ERP_CODE = "article|bcpg:erpCode";
	private static final String ARTICLE_BCPG_CODE = "article|bcpg:code";
	private static final String COMPO_LIST = "compoList";
	private static final String BCPG_PACKAGING_KIT = "bcpg:packagingKit";
	private static final String BCPG_PACKAGING_LIST_QTY = "bcpg:packagingListQty";
	private static final String BCPG_PACKAGING_LIST_UNIT = "bcpg:packagingListUnit";
	private static final String BCPG_PACKAGING_LIST_PRODUCT = "bcpg:packagingListProduct";
	private static final String PACKAGING_LIST = "packagingList";
	private static final String CM_CONTAINS = "cm:contains";
	private static final String DL_DATA_LIST = "dl:dataList";
	private static final String BCPG_SEMI_FINISHED_PRODUCT = "bcpg:semiFinishedProduct";
	private static final String BCPG_FINISHED_PRODUCT = "bcpg:finishedProduct";
	private static final String ATTR_ENTITY_QTY = "qty";
	private static final String ATTR_ENTITY_LEVEL = "level";
	/**
	 * Keys under which the level 2 and level 3 packaging counts are written into both the item
	 * rows and the root entity row.
	 */
	private static final String ATTR_NB_PRODUCTS_LEVEL_2 = "nbProductsPkgLevel2";
	private static final String ATTR_NB_PRODUCTS_LEVEL_3 = "nbProductsPkgLevel3";

	private static final Log logger = LogFactory.getLog(MultiLevelCSVVisitor.class);

	/**
	 * Root entity properties re-keyed with an "entity|" prefix; replaced on each mapped visit and
	 * merged into every row that createArticleCSV writes, so it always reflects the product
	 * currently being visited.
	 */
	private Map<String, Object> entityPropertiesForMultiLevel;

	public MultiLevelCSVVisitor(ETLContext context, ETLCallback callBack, Properties properties) {
		super(context, callBack, properties);
	}

	/**
	 * Processes one root entity in two passes over its data lists: the first pass derives
	 * packaging counts, and the second writes item rows and recurses into sub-products and kits.
	 * The root entity row is added last, carrying the final counts.
	 */
	@Override
	public void visit(Element entity) throws IOException, SAXException, ParserConfigurationException, ParseException, SQLException {

		String nodeRef = entity.getAttribute("nodeRef");
		String type = entity.getNodeName();
		String code = entity.getAttribute("code");
		String erpCode = visitERPCode(nodeRef, entity);

		// The root is level 1; once an item carries bcpg:depthLevel, that value is kept for the
		// following items that lack it, because level is not reset between items.
		Long level = 1L;

		// Level 2 defaults to 1 so Secondary quantities pass through unchanged when no kit is
		// found; a null level 3 leaves Tertiary quantities unscaled.
		Double nbProductsPkgLevel2 = 1d;
		Double nbProductsPkgLevel3 = null;

		// Mappings are keyed by node name with ":" replaced by "_", so bcpg:finishedProduct is
		// looked up as bcpg_finishedProduct.
		List<CSVFileMapping> entityFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(entity.getNodeName().replace(":", "_"));

		if (entityFileMappings != null && !entityFileMappings.isEmpty() && (type.equals(BCPG_FINISHED_PRODUCT) || type.equals(BCPG_SEMI_FINISHED_PRODUCT))) {

			logger.debug("   - Name: " + entity.getAttribute("name"));

			Map<String, Object> props = readProperties(entity, entity.getNodeName().replace(":", "_"), true);

			Map<String, Object> dynCharact = new HashMap<>();

			// Must be set before any createArticleCSV call below, which merges it into each row.
			entityPropertiesForMultiLevel = extractEntityProperties(props);

			// retrieve properties nbProductsPkgLevel2 & nbProductsPkgLevel3 from
			// entity
			NodeList dataLists = entity.getElementsByTagName(DL_DATA_LIST);

			// Searching for package level 2 & 3
			for (int i = 0; i < dataLists.getLength(); i++) {

				// First pass: only the packaging list is inspected, looking for an item whose
				// product is a packaging kit with unit "PP".
				Element dataList = (Element) dataLists.item(i);

				String dataListname = dataList.getAttribute("name");

				if (dataListname.equals(PACKAGING_LIST)) {
					// search for suitable pallet and get level 2 & 3

					NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);
					Element container = (Element) contains.item(0);
					NodeList dataListItems = container.getChildNodes();

					// check if packaging list has packaging kit
					for (int j = 0; j < dataListItems.getLength(); j++) {
						// Each child of the container is treated as an Element item.
						Element dataListItem = (Element) dataListItems.item(j);

						NodeList products = dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_PRODUCT);

						if (products != null) {

							Element product = (Element) products.item(0);

							if (product != null) {

								// The first child of the product reference element is the
								// referenced node, and its name gives the product type.
								Element packaging = (Element) product.getChildNodes().item(0);
								Element unit = null;
								Element qty = null;

								if (dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_UNIT) != null) {
									unit = (Element) dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_UNIT).item(0);
								}

								if (dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_QTY) != null) {
									qty = (Element) dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_QTY).item(0);
								}

								// For example, a kit item with unit "PP" and quantity "48" sets
								// level 2 to 48.0.
								if (packaging != null
										&& unit != null
										&& qty != null
										&& (packaging.getNodeName().equals(BCPG_PACKAGING_KIT) && unit.getTextContent().equals(
												"PP"))) {

									nbProductsPkgLevel2 = Double.parseDouble(qty.getTextContent());

									// Passing write=false and a null level 3 makes
									// readPackagingKit return the kit's pallet boxes-per-pallet
									// value.
									nbProductsPkgLevel3 = readPackagingKit(packaging.getAttribute("nodeRef"), props, code, erpCode,
											nbProductsPkgLevel2, null, false, null, level + 1);
									// Only the item loop is left, so the first matching kit in
									// each packaging list wins.
									break;
								}
							}
						}
					}

				}
			}

			// create csv rows for nodeList of dataLists & recursive
			for (int i = 0; i < dataLists.getLength(); i++) {

				// Second pass: every data list is checked against the descriptor, and unmapped
				// lists are only logged.
				Element dataList = (Element) dataLists.item(i);

				String dataListname = dataList.getAttribute("name");

				if (dataListname.equals(COMPO_LIST) || dataListname.equals(PACKAGING_LIST) || dataListname.equals("processList")) {
					// dynCharact is replaced only for these three list names, so any other list
					// after them reuses the values of the last one read.
					dynCharact = readDynCharact(dataList);
				}

				List<CSVFileMapping> dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListname);

				if (dataListFileMappings != null && !dataListFileMappings.isEmpty()) {

					NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);

					Element container = (Element) contains.item(0);

					NodeList dataListItems = container.getChildNodes();

					// Items are written in bcpg:sort order.
					Node[] dtListItems = sortNodes(dataListItems);

					for (Node dtListItem : dtListItems) {
						Element dataListItem = (Element) dtListItem;

						// Only children whose node name ends with the list name count as items,
						// e.g. bcpg:compoList for compoList.
						if (dataListItem.getNodeName().endsWith(dataListname)) {

							Map<String, Object> dataListItemProps = readProperties(dataListItem, dataListname, true);

							if (dataListItemProps.get("bcpg:depthLevel") != null) {
								// A depth level read from the item overrides the running level and
								// is then used for recursion as level + 1.
								level = (Long) dataListItemProps.get("bcpg:depthLevel");
							}

							dataListItemProps.put(ATTR_ENTITY_LEVEL, level);

							dataListItemProps.put(ARTICLE_BCPG_CODE, code);
							dataListItemProps.put(ARTICLE_BCPG_ERP_CODE, erpCode);

							dataListItemProps.putAll(dynCharact);

							// The root properties are copied into the row under "article|" keys,
							// e.g. bcpg:code becomes article|bcpg:code.
							props.forEach((key, prop) -> dataListItemProps.put("article|" + key, prop));

							// COMPOLIST OR PACKAGINGLIST
							if (dataListname.equals(COMPO_LIST) || dataListname.equals(PACKAGING_LIST)) {

								for (CSVFileMapping dataListFileMapping : dataListFileMappings) {
									// Composition and packaging items go through createArticleCSV
									// for quantity scaling, while other mapped lists such as
									// processList are written as read in the else branch.
									createArticleCSV(dataListFileMapping, dataListItem.getNodeName(), dataListItemProps, props, nbProductsPkgLevel2,
											nbProductsPkgLevel3);
								}

								// RECURSE : SEARCH IF PRODUCT IS SEMI FINISHED
								// OR FINISHED TO SEARCH ITS COMPO AND PACKAGING
								// LISTS
								Element compoListProduct = (Element) dataListItem.getElementsByTagName("bcpg:compoListProduct").item(0);
								if (compoListProduct != null) {
									Element product = (Element) compoListProduct.getFirstChild();
									if (product != null
											&& (product.getNodeName().equals(BCPG_SEMI_FINISHED_PRODUCT) || product.getNodeName().equals(
													BCPG_FINISHED_PRODUCT))) {
										// createArticleCSV wrote the scaled quantity into this
										// same map, so the value passed down is already scaled; it
										// is null when no mapping set it.
										Double qty = (Double) dataListItemProps.get(ATTR_ENTITY_QTY);
										readRec(product.getAttribute("nodeRef"), code, erpCode, level + 1, qty, nbProductsPkgLevel2, nbProductsPkgLevel3,
												props, dynCharact);

									}
								}

								// add packaging from packagingkit to read
								Element product = (Element) dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_PRODUCT).item(0);
								if (product != null) {
									Element packaging = (Element) product.getChildNodes().item(0);

									if (packaging != null && packaging.getNodeName().equals(BCPG_PACKAGING_KIT)) {
										readPackagingKit(packaging.getAttribute("nodeRef"), props, code, erpCode, nbProductsPkgLevel2, nbProductsPkgLevel3,
												true, dynCharact, level + 1);
									}
								}

							} else {
								for (CSVFileMapping dataListFileMapping : dataListFileMappings) {
									addCSVRow(dataListFileMapping, dataListItemProps, null);
								}
							}
						}
					}

				}

				else {
					logger.debug("Skipping no mapped datalist type: " + dataListname);
				}

			}

			// Stored only now, so the "article|" copies made for item rows above do not include
			// these two keys.
			props.put(ATTR_NB_PRODUCTS_LEVEL_2, nbProductsPkgLevel2);
			props.put(ATTR_NB_PRODUCTS_LEVEL_3, nbProductsPkgLevel3);

			for (CSVFileMapping entityFileMapping : entityFileMappings) {
				addCSVRow(entityFileMapping, props, null);
			}

		} else {
			logger.debug("Skipping no mapped type: " + entity.getNodeName());
		}

	}

	/**
	 * Returns a new map in which each key gains an "entity|" prefix, e.g. bcpg:code becomes
	 * entity|bcpg:code; the values are shared, not copied.
	 */
	private Map<String, Object> extractEntityProperties(Map<String, Object> props) {

		Map<String, Object> ret = new HashMap<>();

		props.forEach((key, value) -> ret.put("entity|" + key, value));

		return ret;

	}

	/**
	 * Sort the given list according to the <b>sort</b> property.
	 *
	 * @param nodeList
	 *            the node list to sort by {@code bcpg:sort} property
	 * @return the list sorted by sort order
	 */
	public static Node[] sortNodes(NodeList nodeList) {

		List<Node> nodes = new ArrayList<>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i));
		}

		Node[] ret = new Node[nodes.size()];
		ret = nodes.toArray(ret);

		// Each node must be an Element with a bcpg:sort child holding a long; for sort values 20
		// and 10, the node with 10 comes first.
		Arrays.sort(ret, (node1, node2) -> {
			Long order1 = null;
			Long order2 = null;

			if (((Element) node1).getElementsByTagName(BCPG_SORT).item(0).getTextContent() != null
					&& ((Element) node2).getElementsByTagName(BCPG_SORT).item(0).getTextContent() != null) {
				order1 = Long.parseLong(((Element) node1).getElementsByTagName(BCPG_SORT).item(0).getTextContent());
				order2 = Long.parseLong(((Element) node2).getElementsByTagName(BCPG_SORT).item(0).getTextContent());
			}

			// With no usable order the first node is placed before the second.
			return order1 == null ? -1 : order1.compareTo(order2);
		});

		return ret;
	}

	/**
	 * Fetches a nested product by nodeRef from the server and writes rows for its composition and
	 * packaging items, still attributed to the root article code and ERP code. It recurses into
	 * deeper semi-finished or finished products with level + 1. Failures while parsing or walking
	 * the response are logged and swallowed, so one bad sub-product does not stop the visit,
	 * whereas errors from the HTTP call itself propagate.
	 */
	private void readRec(String nodeRef, String code, String erpCode, Long level, Double qty, Double nbProductsPkgLevel2, Double nbProductsPkgLevel3,
			Map<String, Object> rootProps, Map<String, Object> dynCharact) throws IOException, ParserConfigurationException, SAXException, ParseException {
		GetEntityCommand getEntityCommand = new GetFilteredEntityCommand(this.callBack.getServerUrl());

		String filteredFields = "";
		String filteredLists = "";

		if (!filteredFields.isEmpty()) {
			filteredFields += ",";
		}

		if (!filteredLists.isEmpty()) {
			filteredLists += ",";
		}

		filteredFields += getFilteredFields();
		filteredLists += getFilteredLists();

		if (logger.isTraceEnabled()) {
			logger.trace("filteredFields: " + filteredFields);
			logger.trace("filteredLists: " + filteredLists);
		}

		try (CloseableHttpResponse resp = getEntityCommand.runCommand(this.callBack.getClient(), this.callBack.getContext(), nodeRef, filteredLists,
				filteredFields)) {

			HttpEntity httpEntity = resp.getEntity();

			if (httpEntity != null) {

				try (InputStream in = httpEntity.getContent()) {

					Document doc = DOMUtils.parse(in);

					// The document's first child is taken as the fetched entity element.
					Element entity = (Element) doc.getFirstChild();

					// Here the raw node name is used as the mapping key, without the ":" to "_"
					// replacement that visit applies.
					Map<String, Object> props = readProperties(entity, entity.getNodeName(), true);

					NodeList dataLists = entity.getElementsByTagName(DL_DATA_LIST);

					for (int i = 0; i < dataLists.getLength(); i++) {
						Element dataList = (Element) dataLists.item(i);

						String dataListname = dataList.getAttribute("name");

						if (dataListname.equals(PACKAGING_LIST) || dataListname.equals(COMPO_LIST)) {
							NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);
							Element container = (Element) contains.item(0);
							NodeList dataListItems = container.getChildNodes();

							Node[] dtListItems = sortNodes(dataListItems);

							for (Node dtListItem : dtListItems) {
								Element dataListItem = (Element) dtListItem;

								if (dataListItem.getNodeName().endsWith(dataListname)) {

									Map<String, Object> dataListItemProps = readProperties(dataListItem, dataListname, true);

									int parentLevel = 0;

									if (dataListItemProps.get("bcpg:parentLevel") != null) {
										parentLevel = 1;
									}

									// For example, at level 2 an item that carries
									// bcpg:parentLevel is written at level 3.
									dataListItemProps.put(ATTR_ENTITY_LEVEL, level + parentLevel);

									dataListItemProps.put(ARTICLE_BCPG_CODE, code);
									dataListItemProps.put(ARTICLE_BCPG_ERP_CODE, erpCode);

									dataListItemProps.putAll(dynCharact);
									// The incoming quantity becomes this sub-product's qty, which
									// createArticleCSV uses as rootQty when scaling composition
									// lines.
									props.put(ATTR_ENTITY_QTY, qty);

									// Rows keep the root article's properties, not this
									// sub-product's, under the "article|" prefix.
									rootProps.forEach((key, prop) -> dataListItemProps.put("article|" + key, prop));

									List<CSVFileMapping> dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListname);
									if (dataListFileMappings != null && !dataListFileMappings.isEmpty()) {
										// get qty of entity then add it to
										// datalist data
										for (CSVFileMapping dataListFileMapping : dataListFileMappings) {
											createArticleCSV(dataListFileMapping, dataListItem.getNodeName(), dataListItemProps, props, nbProductsPkgLevel2,
													nbProductsPkgLevel3);
										}
									}

									Element compoListProduct = (Element) dataListItem.getElementsByTagName("bcpg:compoListProduct").item(0);

									if (compoListProduct != null) {
										Element product = (Element) compoListProduct.getFirstChild();
										if (product != null
												&& (product.getNodeName().equals(BCPG_SEMI_FINISHED_PRODUCT) || product.getNodeName().equals(
														BCPG_FINISHED_PRODUCT))) {
											// This is the quantity createArticleCSV just scaled,
											// so quantities multiply down the levels: 0.5 of 2
											// used, with a parent qty of 4, gives 1.0 here.
											Double rootQty = (Double) dataListItemProps.get(ATTR_ENTITY_QTY);
											readRec(product.getAttribute("nodeRef"), code, erpCode, level + 1, rootQty, nbProductsPkgLevel2, nbProductsPkgLevel3,
													rootProps, dynCharact);

										}
									}

								}
							}

						}
					}

				} catch (Exception e) {
					logger.error(e, e);
				}
			}
		}

	}

	/**
	 * Works in two modes. With write false, it returns the kit's boxes-per-pallet when the given
	 * level 3 is null, and otherwise returns the given value. With write true, it writes a row for
	 * each item of the kit's packaging list and expands nested kits one level deeper, returning
	 * the level 3 it was given. It returns null when the response has no body.
	 */
	private Double readPackagingKit(String nodeRef, Map<String, Object> props, String code, String erpCode, Double nbProductsPkgLevel2, Double nbProductsPkgLevel3,
			boolean write, Map<String, Object> dynCharact, Long level) throws IOException, ParserConfigurationException, SAXException, ParseException {
		GetEntityCommand getEntityCommand = new GetFilteredEntityCommand(this.callBack.getServerUrl());

		String filteredFields = "";
		String filteredLists = "";

		if (!filteredFields.isEmpty()) {
			filteredFields += ",";
		}

		if (!filteredLists.isEmpty()) {
			filteredLists += ",";
		}

		filteredFields += getFilteredFields();
		filteredLists += getFilteredLists();

		if (logger.isTraceEnabled()) {
			logger.trace("filteredFields: " + filteredFields);
			logger.trace("filteredLists: " + filteredLists);
		}

		try (CloseableHttpResponse resp = getEntityCommand.runCommand(this.callBack.getClient(), this.callBack.getContext(), nodeRef, filteredLists,
				filteredFields)) {

			HttpEntity httpEntity = resp.getEntity();

			if (httpEntity == null) {
				return null;
			}

			try (InputStream in = httpEntity.getContent()) {

				Document doc = DOMUtils.parse(in);

				Element entity = (Element) doc.getFirstChild();

				if (!write) {
					if (nbProductsPkgLevel3 == null) {
						NodeList codes = entity.getElementsByTagName("pack:palletBoxesPerPallet");

						Element pallet = (Element) codes.item(0);

						// A NaN or infinite value is stored as null, so Tertiary quantities are
						// left unscaled.
						if (pallet != null && pallet.getTextContent() != null) {
							Double val = Double.parseDouble(pallet.getTextContent());
							if (Double.isNaN(val) || Double.isInfinite(val)) {
								val = null;
							}
							nbProductsPkgLevel3 = val;
						}
					}
				} else {
					NodeList dataLists = entity.getElementsByTagName(DL_DATA_LIST);
					// qty and level are in props
					// add nbProducts2 & nbProducts 3 to props
					for (int i = 0; i < dataLists.getLength(); i++) {
						Element dataList = (Element) dataLists.item(i);

						String dataListname = dataList.getAttribute("name");

						if (dataListname.equals(PACKAGING_LIST)) {
							NodeList contains = dataList.getElementsByTagName(CM_CONTAINS);
							Element container = (Element) contains.item(0);
							NodeList dataListItems = container.getChildNodes();

							for (int j = 0; j < dataListItems.getLength(); j++) {

								// Unlike visit and readRec, kit items are neither sorted nor
								// filtered by node name here.
								Element dataListItem = (Element) dataListItems.item(j);

								Map<String, Object> dataListProps = readProperties(dataListItem, dataListname, true);

								int parentLevel = 0;

								if (dataListProps.get("bcpg:parentLevel") != null) {
									parentLevel = 1;
								}

								dataListProps.put(ATTR_ENTITY_LEVEL, level + parentLevel);

								dataListProps.put(ARTICLE_BCPG_CODE, code);
								dataListProps.put(ARTICLE_BCPG_ERP_CODE, erpCode);

								dataListProps.putAll(dynCharact);

								List<CSVFileMapping> dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings(dataListname);

								if (dataListFileMappings != null && !dataListFileMappings.isEmpty()) {
									for (CSVFileMapping dataListFileMapping : dataListFileMappings) {
										// The root article properties act as rootProps, so their
										// qty key drives compo scaling for any compoList rows.
										createArticleCSV(dataListFileMapping, dataListItem.getNodeName(), dataListProps, props, nbProductsPkgLevel2, nbProductsPkgLevel3);
									}

								}

								Element packagingListProduct = (Element) dataListItem.getElementsByTagName(BCPG_PACKAGING_LIST_PRODUCT).item(0);

								Element packagingKit = null;
								if (packagingListProduct != null) {
									// A nested kit is found anywhere under the product element,
									// not only as its first child.
									packagingKit = (Element) packagingListProduct.getElementsByTagName(BCPG_PACKAGING_KIT).item(0);
								}
								if (packagingKit != null) {
									// write stays true, so the nested kit's items are written too,
									// each at a deeper level.
									readPackagingKit(packagingKit.getAttribute("nodeRef"), props, code, erpCode, nbProductsPkgLevel2, nbProductsPkgLevel3, write,
											dynCharact, level + 1);
								}
							}

						}
					}
				}

				return nbProductsPkgLevel3;
			}
		}

	}

	/**
	 * Completes a row and writes it, based on the item's node name. It mutates the props map it is
	 * given, which callers then read back for the scaled qty. Node names other than the two
	 * handled cases write nothing.
	 */
	private void createArticleCSV(CSVFileMapping fileMapping, String nodeName, Map<String, Object> props, Map<String, Object> rootProps,
			Double nbProductsPkgLevel2, Double nbProductsPkgLevel3) throws IOException, ParseException, ParserConfigurationException, SAXException {

		// Merging here means the entity fields from the current visit appear on every row,
		// including those of nested products.
		props.putAll(entityPropertiesForMultiLevel);

		Double qty = null;
		Double rootQty = null;
		String level = null;
		String unit = null;

		props.put(ATTR_NB_PRODUCTS_LEVEL_2, nbProductsPkgLevel2);
		props.put(ATTR_NB_PRODUCTS_LEVEL_3, nbProductsPkgLevel3);

		switch (nodeName) {
		case "bcpg:compoList":

			qty = (Double) props.get("bcpg:compoListQty");
			rootQty = (Double) rootProps.get(ATTR_ENTITY_QTY);

			if (qty != null) {

				if (rootQty != null && rootProps.get("bcpg:productCompoQtyUsed") != null) {
					// The quantity is scaled by the parent's share, e.g. 0.2 / 1.0 used × 3 = 0.6;
					// without rootQty or qty-used, the raw quantity is kept.
					props.put(ATTR_ENTITY_QTY, qty / (Double) rootProps.get("bcpg:productCompoQtyUsed") * rootQty);
				} else {
					props.put(ATTR_ENTITY_QTY, qty);
				}
			}

			addCSVRow(fileMapping, props, null);
			break;
		case "bcpg:packagingList":
			qty = (Double) props.get(BCPG_PACKAGING_LIST_QTY);
			level = (String) props.get("bcpg:packagingListPkgLevel");
			unit = (String) props.get(BCPG_PACKAGING_LIST_UNIT);

			// A missing loss percentage defaults to 0 for packaging rows.
			if (props.get("lossPerc") == null) {
				props.put("lossPerc", 0);
			}
			if (qty != null && level != null) {
				// For example, Tertiary qty 1 with 40 boxes per pallet and 12 per box gives 1 /
				// 480; Secondary qty 1 with 12 gives 1 / 12.
				if ("Tertiary".equals(level) && nbProductsPkgLevel3 != null && nbProductsPkgLevel2 != null) {
					props.put(ATTR_ENTITY_QTY, qty / (nbProductsPkgLevel3 * nbProductsPkgLevel2));
				} else if ("Secondary".equals(level) && nbProductsPkgLevel2 != null) {
					props.put(ATTR_ENTITY_QTY, qty / nbProductsPkgLevel2);
				} else {
					props.put(ATTR_ENTITY_QTY, qty);
				}
			}

			// Secondary items counted in "PP" are not written, and neither are rows whose article
			// ERP code is missing or empty.
			if (!("PP".equals(unit) && "Secondary".equals(level)) && props.get(ARTICLE_BCPG_ERP_CODE) != null
					&& !((String) props.get(ARTICLE_BCPG_ERP_CODE)).isEmpty()) {
				addCSVRow(fileMapping, props, null);
			}

			break;
		}
	}
}
