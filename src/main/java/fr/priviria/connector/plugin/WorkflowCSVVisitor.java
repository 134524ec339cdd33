/*
 * Exports workflow instances and their tasks to CSV. visit parses a JSON listing whose "data"
 * array holds the instances and flattens each instance into a property map. It then fetches that
 * workflow's tasks by id and writes one row per task to every "workflow_tasks" mapping, before
 * writing the instance row to every "workflow_instances" mapping. Flattening joins nested keys
 * into single names. An instance's "package" value is treated as a nodeRef whose
 * bpm:packageContains children are merged under "package|" keys. getType supplies the listing
 * command and builds its query from a template and the last import date.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.ETLVisitorType;
import fr.priviria.tools.http.AbstractHttpCommand;
import fr.priviria.tools.http.ListWorkflowTasksCommand;
import fr.priviria.tools.http.ListWorkflowsCommand;
import fr.priviria.tools.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WorkflowCSVVisitor extends StandardCSVVisitor {

	private static final Log logger = LogFactory.getLog(WorkflowCSVVisitor.class);

	public WorkflowCSVVisitor(ETLContext context, ETLCallback callBack, Properties properties) {
		super(context, callBack, properties);
	}

	@Override
	public void visit(InputStream in) throws Exception {
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		if (jsonObject.containsKey("data")) {
			JSONArray data = (JSONArray) jsonObject.get("data");
			for(Object workflowInstance : data) {
				// The mappings are looked up for each instance. When there are none, the instance
				// is skipped and its tasks are never fetched.
				List<StandardCSVDescriptor.CSVFileMapping> entityFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings("workflow_instances");
				if ((entityFileMappings != null) && !entityFileMappings.isEmpty()) {

					// true resolves the package only at instance level; task maps are read with
					// false.
					Map<String, Object> props = readJSONProperties((JSONObject) workflowInstance, true);
					
					// Fetch the tasks of this workflow
					ListWorkflowTasksCommand listWorkFlowTaskCommand = new ListWorkflowTasksCommand(callBack.getServerUrl());
					logger.debug("Visit tasks for workflow:"+props.get("id"));
					// The instance's "id" property selects the tasks, so task rows are written
					// before the instance's own row.
					try (CloseableHttpResponse resp = listWorkFlowTaskCommand.runCommand(callBack.getClient(), callBack.getContext(), props.get("id"));) {
						HttpEntity entity = resp.getEntity();
						if (entity != null) {
							try (InputStream entitiesStream = entity.getContent();) {
								visitTask(entitiesStream);
							} 
						}
					}
					
					for (StandardCSVDescriptor.CSVFileMapping entityFileMapping : entityFileMappings) {
						addCSVRow(entityFileMapping, props, null);
					}
				}
			}
		}
	}
	
	private void visitTask(InputStream taskStream ) throws Exception {
		
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(taskStream, StandardCharsets.UTF_8));
		if (jsonObject.containsKey("data")) {
			// Unlike the listing, the task response's "data" is an object holding a "tasks" array.
			JSONObject data = (JSONObject) jsonObject.get("data");
			if(data.containsKey("tasks")) {
				
				JSONArray tasks= (JSONArray) data.get("tasks");
				for(Object taskInstance : tasks) {
					List<StandardCSVDescriptor.CSVFileMapping> dataListFileMappings = ((StandardCSVDescriptor) descriptor).getCSVFileMappings("workflow_tasks");
					if ((dataListFileMappings != null) && !dataListFileMappings.isEmpty()) {
			
						Map<String, Object> dataListItemProps = readJSONProperties((JSONObject) taskInstance, false);
						
						for (StandardCSVDescriptor.CSVFileMapping dataListFileMapping : dataListFileMappings) {
							addCSVRow(dataListFileMapping, dataListItemProps, null);
						}						
					}
				}
				
			}
		}

	}
	
	private void readPackage(String nodeRef, Map<String, Object> ret)
			throws ParserConfigurationException, IOException, SAXException, ParseException {

		try (CloseableHttpResponse resp = callBack.getEntityStream(nodeRef);) {
			HttpEntity httpEntity = resp.getEntity();
			if (httpEntity != null) {
				try (InputStream in = httpEntity.getContent();) {
					Document doc = DOMUtils.parse(in);
					// The document's first child is taken as the entity element.
					Element entity = (Element) doc.getFirstChild();

					NodeList packageContains = entity.getElementsByTagName("bpm:packageContains");
					if ((packageContains != null) && (packageContains.getLength() > 0)) {

						// getElementsByTagName searches all descendants, but only the first
						// bpm:packageContains found is used.
						NodeList packageContainsChild = packageContains.item(0).getChildNodes();
						for (int i = 0; i < packageContainsChild.getLength(); i++) {
							// Whitespace between the package's children is skipped.
							if (!(packageContainsChild.item(i) instanceof Element)) {
								continue;
							}
							Element packageContain = (Element) packageContainsChild.item(i);
							// Each package item's properties are added with a "package|" prefix.
							// Values for a key already present are joined with getAssocSeparator,
							// so two items with values "a" and "b" give "a", then the separator,
							// then "b".
							Map<String, Object> packageProps = readProperties(packageContain, "workflow_instances");

							for (Map.Entry<String, Object> entry : packageProps.entrySet()) {

								String key = "package|" + entry.getKey();
								if (ret.containsKey(key)) {
									ret.put(key, ret.get(key) + getAssocSeparator() + entry.getValue());
								} else {
									ret.put(key, entry.getValue());
								}

							}

						}
					}

				}
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> readJSONProperties(JSONObject jsonObject, boolean extractPackage) throws Exception {
		Map<String, Object> ret = new HashMap<>();
		for (Object jsonEntry : jsonObject.entrySet()) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapEntry = (Map.Entry) jsonEntry;
			Object value = mapEntry.getValue();
			// Nested objects are flattened recursively. Keys under "workflowInstance" become
			// "workflowInstance|id", and keys under "properties" have '_' turned into ':', so
			// "bpm_description" becomes "bpm:description". Other keys join with '.', so
			// {"x":{"y":{"z":1}}} gives "x.y.z".
			if (value instanceof JSONObject) {
				Map<String, Object> tmp = readJSONProperties((JSONObject) value, false);
				for (Map.Entry<String, Object> entry : tmp.entrySet()) {
					if (mapEntry.getKey().equals("workflowInstance")) {
						ret.put(mapEntry.getKey() + "|" + entry.getKey(), entry.getValue());
					} else if (mapEntry.getKey().equals("properties")) {
						ret.put(entry.getKey().replace("_", ":"), entry.getValue());
					} else {
						ret.put(mapEntry.getKey() + "." + entry.getKey(), entry.getValue());
					}
				}
			} else if (value instanceof JSONArray) {
				//Do nothing
				//TODO manage JSON ARRAY with JSON properties
			} else if (extractPackage && mapEntry.getKey().equals("package")) {
				// The package value is cast to String and used as a nodeRef, and its entries are
				// written into the same result map.
				readPackage((String) value, ret);
			} else {
				// Plain values, including JSON null, are kept under their own key, so a later key
				// with the same name overwrites an earlier one.
				ret.put(((String) mapEntry.getKey()), value);
			}
		}

		return ret;
	}
	
	@Override
	public ETLVisitorType getType() {
		
		return new ETLVisitorType() {
			
			@Override
			public boolean isRemoteXmlType() {
				// The listing is JSON rather than remote XML, so it is handled by
				// visit(InputStream).
				return false;
			}
			
			@Override
			public AbstractHttpCommand getCommand(ETLContext context, String serverUrl) {
				return new ListWorkflowsCommand(serverUrl);
			}
			
			@Override
			public String buildQuery(ETLContext context) throws Exception {
				
				String queryTemplate = ((FolderETLContext)context).getProperties().getProperty("connector.query.workflow.template");
				
				// The date is written in UTC with milliseconds and a literal 'Z'.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date lastImport = context.readLastImportDate();
				// On a first import or a refresh, a template containing %s gives an empty query. A
				// template without it is returned as is, and a missing template gives null.
				if ((lastImport == null) || context.isRefresh() || (queryTemplate == null)) {
					if ((queryTemplate != null) && queryTemplate.contains("%s")) {
						return "";
					}
					return queryTemplate;
				} else {
					// The template's %s is replaced by the formatted last import date, which
					// limits the listing to later workflows.
					return String.format(queryTemplate, dateFormat.format(lastImport));
				}
			}
		};
	}
	
	@Override
	public boolean acceptType(String type) {
		// Every type is accepted, because the rows are selected by the fixed mapping names used in
		// visit.
		return true;
	}

}
