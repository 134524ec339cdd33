/*
 * Runs one import pass against a remote server: it creates the visitor plugins named in the
 * properties, groups them by visitor type, and fetches one entity list per type with that type's
 * query. Non-XML lists are handed whole to each visitor of the type. XML lists are walked node by
 * node: each accepted nodeRef is fetched again with the visitors' combined field and list filters
 * and parsed into a DOM for every visitor. Loads run inline or on an optional executor, which is
 * shut down once loading ends; close hooks and tasks then run, and the import date is written only
 * if the context holds no errors.
 */
package fr.priviria.tools.etl.remote;

import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.ETLVisitorPlugin;
import fr.priviria.tools.etl.ETLVisitorType;
import fr.priviria.tools.helper.CompressParamHelper;
import fr.priviria.tools.http.AbstractHttpCommand;
import fr.priviria.tools.http.GetEntityCommand;
import fr.priviria.tools.http.GetFilteredEntityCommand;
import fr.priviria.tools.xml.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteETLClient {

	
	
	private String serverUrl;
	private Properties properties;
	/**
	 * When null, every entity load runs on the calling thread; otherwise loads are submitted here
	 * and awaited per type.
	 */
	private ExecutorService executorService = null;
	
	private static final Log logger = LogFactory.getLog(RemoteETLClient.class);

	
	
	

	public RemoteETLClient(String serverUrl, Properties properties) {
		this.serverUrl = serverUrl;
		this.properties = properties;
	}

	/**
	 * Must be set before doImport; loadEntities shuts this executor down at its end, so it can
	 * serve only one run.
	 */
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	/**
	 * Close hooks and tasks run only after loadEntities returns normally; an exception thrown
	 * while loading skips them and the date write.
	 */
	public void doImport(ETLContext context, HttpClientContext httpContext, CloseableHttpClient client) throws Exception {
		// Taken before loading starts, so the date written is the start of this run, not its end.
		Date startImportDate = new Date();

		loadEntities(context, httpContext, client);

		context.executeCloseHooks();
		context.executeCloseTasks();

		if (!context.hasErrors()) {
		    context.writeLastImportDate(startImportDate);
		}
	}

	protected void loadEntities(ETLContext context, HttpClientContext httpContext, CloseableHttpClient client)
			throws Exception {

		context.getCache().put("serverUrl", serverUrl);

		// Build visitor
		List<ETLVisitorPlugin> visitors =  getOrCreateVisitors(context, new ETLCallback(serverUrl, httpContext, client));

	

		// Group visitors by type
		Map<ETLVisitorType, List<ETLVisitorPlugin>> visitorByTypes = new HashMap<>();
		// Builds a list per visitor type, keeping plugin order within each type; with no plugins
		// created the map stays empty and no request is made.
		for(ETLVisitorPlugin visitor : visitors) {
			List<ETLVisitorPlugin> tmp = new ArrayList<>();
			if(visitorByTypes.containsKey(visitor.getType())) {
				tmp = visitorByTypes.get(visitor.getType());
				
			}
			tmp.add(visitor);
			visitorByTypes.put(visitor.getType(), tmp);
			
		}
		
		for (Map.Entry<ETLVisitorType, List<ETLVisitorPlugin>> visitorTypeEntry : visitorByTypes.entrySet()) {
		
			
		// Execute search
			AbstractHttpCommand listEntitiesCommand = visitorTypeEntry.getKey().getCommand(context, serverUrl);
			String query = visitorTypeEntry.getKey().buildQuery(context);

		
			logger.debug("Import from query :" + query);
			
			// Compression applies only to remote XML types here, while loadEntity compresses its
			// filters whenever the property is "true".
			if ("true".equals(properties.getProperty("connector.compress.param")) && visitorTypeEntry.getKey().isRemoteXmlType()) {
				query = CompressParamHelper.encodeParam(query);
			}
			try(CloseableHttpResponse resp =listEntitiesCommand.runCommand(client, httpContext, query)) {
				HttpEntity entity = resp.getEntity();
				
				if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						if (entity != null) {
	
						    try (InputStream entitiesStream = entity.getContent()) {
						    	// Every visitor of this type is handed its own stream over the same
						    	// response.
						    	if(!visitorTypeEntry.getKey().isRemoteXmlType()) {
						    		// The body is read into memory once because a response stream
						    		// can be consumed only once, and each visitor needs to read it
						    		// from the start.
						    		byte[] entities = entitiesStream.readAllBytes();
						    		for(ETLVisitorPlugin visitor : visitorTypeEntry.getValue()) {
						    			logger.debug("Visit with: " + visitor.getClass().getSimpleName());
						    			visitor.visit(new ByteArrayInputStream(entities));
						    		}
						    	} else {
							        Document doc = DOMUtils.parse(entitiesStream);
							        XPathFactory factory = XPathFactory.newInstance();
									XPath xpath = factory.newXPath();
									// XPath positions are 1-based, so the walk starts at 1; the
									// loop ends when the nodeRef expression yields an empty
									// string.
									int count = 1;
									String nodeRef = null;
									long imported = 0;
									long skipped = 0;
									List<Future<?>> loads = new ArrayList<>();
							
									while ((nodeRef = (String) xpath.evaluate("//*["+count+"]/@nodeRef", doc, XPathConstants.STRING)) != null
											&& nodeRef.length() > 0) {
										
										
										
										// Takes the element name of the root's count-th child,
										// which is checked against the ignored types and the
										// plugins' accepted types.
										String type = (String) xpath.evaluate("name(/*/*["+count+"]/.)", doc, XPathConstants.STRING);
										
										// Incremented before the skip check, so a skipped node
										// still moves the walk on to the next position.
										count++;
										
										// A node is kept only if it is not ignored and at least
										// one plugin of this type accepts its name.
										if (getIgnoredTypes().contains(type) || !acceptType(visitorTypeEntry.getValue(), type)) {		
											skipped++;
											logger.debug("Skipping: " + type);
											continue;
										}
										
										// The lambda captures this copy, since nodeRef is
										// reassigned on every pass of the loop.
										final String fNodeRef = nodeRef;
										Runnable action = () -> {
											StopWatch stopWatch = null;
	
											if (logger.isDebugEnabled()) {
												stopWatch = new StopWatch();
												stopWatch.start();
											}
	
											// A failed load is recorded as a failed entity and
											// logged, so one bad node does not stop the rest of
											// the walk.
											try {
												loadEntity(context, httpContext, client , fNodeRef, visitorTypeEntry.getValue());
											} catch (Exception e) {
												logger.error("Invalid Xml for " + fNodeRef + " skipping node " + e.getMessage());
												context.addFailedEntity(fNodeRef, "Failed to export entity, nodeRef: " + fNodeRef + ", [ERROR]: " + e);
												if (logger.isInfoEnabled()) {
													logger.info(e, e);
												}
											}
											if (logger.isDebugEnabled() && stopWatch != null) {
												stopWatch.stop();
												logger.debug("Import nodeRef:" + fNodeRef+" of type: "+type +" in " + stopWatch.getTime() + " ms");
												
											}
										};
	
										// With an executor, loads of one type run in parallel and
										// share the same context, client and HTTP context.
										if (executorService != null) {
											loads.add(executorService.submit(action));
										} else {
											action.run();
										}
	
										// Counts every node handed to a load, whether or not that
										// load later succeeds.
										imported++;
									}
							
									// Waits for this type's queued loads, so the totals below are
									// logged after the work ends.
									for (Future<?> load : loads) {
										load.get();
									}
							
									logger.info(" - " + imported + " entities imported");
									logger.info(" - " + skipped + " entities skipped");
						    	}

						    }
						}
					
				} else {
					// A non-200 list response is recorded as a context error, which later keeps
					// doImport from writing the import date.
					context.addError("List entities return HTTP error code: " + resp.getStatusLine().getStatusCode() );
					logger.warn("Error getting list of entities: "+EntityUtils.toString(entity));
				}
			}
		}

		// The pool is shut down once every type is loaded, waiting up to 12 hours.
		if (executorService != null) {
			// After shutdown the executor takes no new tasks, so a later run needs a fresh one set
			// through setExecutorService.
			executorService.shutdown();
			executorService.awaitTermination(12, TimeUnit.HOURS);
		}
	}

	/**
	 * Returns false for an empty list, so a type with no plugins skips every node.
	 */
	private boolean acceptType(List<ETLVisitorPlugin> visitors, String type) {
		for(ETLVisitorPlugin plugin : visitors) {
			if(plugin.acceptType(type)) {
				return true;
			}
		}
		
		return false;
	}

	private List<ETLVisitorPlugin> getOrCreateVisitors(ETLContext context, ETLCallback etlCallback) {
		// A comma-separated list of class names; each piece is used as-is, and an empty or missing
		// value falls back to the default CSV visitor.
		String className = properties.getProperty("connector.plugin.class");
		if (className == null || className.isEmpty()) {
			className = "fr.priviria.connector.plugin.StandardCSVVisitor";
		} 

		List<ETLVisitorPlugin> ret = new ArrayList<>();
		for(String name : className.split(",")) {
			try {
				// Each class needs a public constructor taking ETLContext, ETLCallback and
				// Properties; all plugins share the same context, callback and properties.
				ret.add((ETLVisitorPlugin) Class.forName(name).getConstructor(ETLContext.class, ETLCallback.class, Properties.class).newInstance(context, etlCallback, properties));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
				// A class that cannot be loaded or built is logged and left out, so the returned
				// list may be shorter than the names given, or empty.
				logger.error(e, e);
			}
		}
	
		
		return ret;
	}
	

	/**
	 * Hook for subclasses; the base returns a new empty set, so no type is ignored. It is called
	 * once per node of the walk.
	 */
	protected Set<String> getIgnoredTypes() {
		return new HashSet<>();
	}

	private void loadEntity(ETLContext context, HttpClientContext httpContext, CloseableHttpClient client, String nodeRef, List<ETLVisitorPlugin> visitors) throws Exception {
		
		GetEntityCommand getEntityCommand = new GetFilteredEntityCommand(serverUrl);
		

		// Joined across all plugins with commas; for example, plugins giving "a,b" and "c" yield
		// "a,b,c".
		String filteredFields = "";
		String filteredLists = "";
		
		for(ETLVisitorPlugin visitor : visitors) {
			
			if(!filteredFields.isEmpty()) {
				filteredFields += ",";
			}
			if(!filteredLists.isEmpty()) {
				filteredLists += ",";
			}
			
			filteredFields += visitor.getFilteredFields();
			filteredLists += visitor.getFilteredLists();
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace("filteredFields: "+filteredFields);
			logger.trace("filteredLists: "+filteredLists);
		}
		
		// Compressed after the trace log, so the log shows the plain filters.
		if ("true".equals(properties.getProperty("connector.compress.param"))) {
			filteredFields = CompressParamHelper.encodeParam(filteredFields);
			filteredLists = CompressParamHelper.encodeParam(filteredLists);
		}
		
		
		// An exception from the request itself is not caught here and reaches the caller's
		// handler, which records a failed entity.
		try(CloseableHttpResponse resp =getEntityCommand.runCommand(client,httpContext, nodeRef, filteredLists, filteredFields)) {
			
		
			HttpEntity entity = resp.getEntity();
			if (entity != null) {

				try (InputStream entityStream = entity.getContent()) {
					Document doc = DOMUtils.parse(entityStream);
					for(ETLVisitorPlugin visitor : visitors) {
						StopWatch stopWatch = null;
						if (logger.isTraceEnabled()) {
							stopWatch = new StopWatch();
							stopWatch.start();
						}
						// Each plugin visits the same parsed document's first child, so plugins
						// see one shared DOM for this node.
						visitor.visit((Element) doc.getFirstChild());
						if(logger.isTraceEnabled() && stopWatch!=null) {
							stopWatch.stop();
							logger.trace("Visit entity with: " + visitor.getClass().getSimpleName() + " in " + stopWatch.getTime() + "ms");
						}
						// Called once per plugin, so a nodeRef is recorded as many times as there
						// are plugins.
						context.addVisitedEntity(nodeRef);
					}

				} catch(Exception e) {
					// Parse and visit failures are recorded as context errors here and not
					// rethrown, so the caller still counts the node as imported.
					if (nodeRef != null) {
						context.addError("Failed to export entity, nodeRef: " + nodeRef + ", [ERROR]: "+e);
					}
					logger.error(e,e);
				}
				
				
				
				
	
			}
		}
	}
	
	

}
