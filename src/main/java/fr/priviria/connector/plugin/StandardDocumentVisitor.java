/*
 * Exports remote documents to local files. visit takes an XML entity, has the descriptor build an
 * encoded mapping name from the entity's properties, and then either downloads it as content or
 * walks it as a folder. Folders are walked through their cm:contains association, recursing into
 * cm:folder children and downloading content children. Each document's relative path is matched
 * against the mapping's source patterns to choose where it is written. getFilteredFields adds
 * cm:contains to the requested fields, and folder walking relies on that child being present in
 * the XML.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLCallback;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.remote.AbstractRemoteVisitor;
import fr.priviria.tools.http.AbstractHttpCommand;
import fr.priviria.tools.http.GetDocumentCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.util.StopWatch;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandardDocumentVisitor extends AbstractRemoteVisitor {

	
	private static final String CM_CONTAINS = "cm:contains";

	private static final String CONTENT_TYPE_LIST = "content.type";

	private static final Log logger = LogFactory.getLog(StandardDocumentVisitor.class);
		

	public StandardDocumentVisitor(ETLContext context, ETLCallback callBack, Properties properties) {
		super(context, callBack, new StandardDocumentDescriptor(properties));
	}	

	@Override
	public boolean acceptType(String type) {
		// A type is accepted only when the descriptor has a mapping for it, which is the same
		// check visit uses.
		return descriptor.getMapping(type)!=null;
	}

	@Override
	public void visit(Element entity) throws Exception {

		String type = entity.getTagName();

		// The property prefix is the node name with ':' turned into '_', so "cm:folder" gives
		// "cm_folder".
		Map<String, Object> props = readProperties(entity, entity.getNodeName().replace(":", "_"));

		String encodedName = null;

		if (descriptor.getMapping(type) != null) {
			encodedName = ((StandardDocumentDescriptor) descriptor).encodeMapping(type, props);
			// A null or empty encoded name means the entity matched no mapping rule, so nothing is
			// visited.
			if ((encodedName != null) && !encodedName.isEmpty()) {

				if (logger.isDebugEnabled()) {
					logger.debug("Mapping calculated name: " + encodedName);
				}

				// Walks start at an empty path, so every relative path built later begins with
				// "/".
				if (isContent(entity)) {
					visitContent(entity, "", encodedName);
				} else {
					visitFolder(entity, "", encodedName);
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping no mapped type: " + type);
			}
		}

	}

	public void visitContent(Element content, String path, String encodedName) {

		String nodeRef = content.getAttribute("nodeRef");
		String name = content.getAttribute("name");

		// accept returns "" when no source pattern matches or the file name is rejected, and the
		// document is then not downloaded.
		String path_content = accept(name, path,encodedName);
		if (!(path_content.isEmpty()) && (nodeRef != null)) {

			if (logger.isDebugEnabled()) {
				logger.debug("Find doc to import: " + name + " [" + nodeRef + "]");
			}

			StopWatch stopWatch = null;

			if (logger.isDebugEnabled()) {
				stopWatch = new StopWatch();
				stopWatch.start();
			}
			// The server URL is read from the context cache under "serverUrl".
			AbstractHttpCommand documentCommand = new GetDocumentCommand(context.getCache().get("serverUrl"));

			try (CloseableHttpResponse response = documentCommand.runCommand(callBack.getClient(), callBack.getContext(), nodeRef);) {

				// Only a 200 response is written to disk. Other statuses and I/O errors are
				// logged, and the walk goes on with the next sibling.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try (InputStream in = response.getEntity().getContent();){
								
						writeStream(in,((StandardDocumentDescriptor) descriptor).getFilePath(path_content));
					}
				} else {
					logger.error("Error getting content for nodeRef :" + nodeRef + " status :  " + response.getStatusLine());
				}
			} catch (IOException e) {
				logger.error("Error getting content for nodeRef :" + nodeRef, e);
			}

			if (logger.isDebugEnabled() && (stopWatch != null)) {
				stopWatch.stop();
				logger.debug(" - Save as: " + path_content+ " in " + stopWatch.getTotalTimeSeconds() + "s");
			}

		}

	}

	private void visitFolder(Element entity, String path,String encodedName) {

		Element containsAssoc = entity;
		// The entity may itself be the cm:contains element; otherwise its first direct cm:contains
		// child is used.
		if (!CM_CONTAINS.equals(containsAssoc.getTagName())) {
			containsAssoc = getChildContainsAssocNode(entity);
		}

		if ((containsAssoc != null) && containsAssoc.hasChildNodes()) {
			NodeList nodeList = containsAssoc.getChildNodes();

			for (int i = 0; i < nodeList.getLength(); i++) {
				if ((nodeList.item(i) instanceof Element) && (isFolder((Element) nodeList.item(i)) || isContent((Element) nodeList.item(i)))) {
					Element elementChild = (Element) nodeList.item(i);
					String name = elementChild.getAttribute("name");

					if (isFolder(elementChild)) {
						// A folder adds "/name" to the path, while content keeps the folder's path
						// because accept appends the file name. For example, folder "A" holding
						// "b.pdf" gives "/A/b.pdf".
						visitFolder(elementChild, path + "/" + name,encodedName);
					} else if (isContent(elementChild)) {
						visitContent(elementChild, path,encodedName);
					}
				}
			}
		}

	}

	private Element getChildContainsAssocNode(Element entity) {
		Node currentChild = null;
		NodeList childrenList = entity.getChildNodes();

		// Only direct children are searched. The first match wins, and null makes visitFolder do
		// nothing.
		for (int i = 0; i < childrenList.getLength(); i++) {
			currentChild = childrenList.item(i);
			if (CM_CONTAINS.equals(currentChild.getNodeName())) {
				return (Element) currentChild;
			}
		}
		return null;
	}

	private String accept(String filename, String path, String encodedName) {
		List<String> sourcePaths = ((StandardDocumentDescriptor) descriptor).getSourcePathList(encodedName);
		List<String> destPaths = ((StandardDocumentDescriptor) descriptor).getDestPathList(encodedName);

		// Order of arrays is important to avoid
		// source1 to fill with source2 field, etc.
		String correctDestPath = "";
		String relativePath = path + "/" + filename;

		for (int i = 0; i < sourcePaths.size(); i++) {
			Pattern namePattern = Pattern.compile(sourcePaths.get(i).replace("*", ".*"));
			Matcher m = namePattern.matcher(relativePath);

			// Source and destination lists are parallel by index, and the first matching source
			// decides. For example, a destination "/out/{originalName}" for "b.pdf" gives
			// "/out/b.pdf".
			if (m.find()) {
				String destPath = destPaths.get(i);
				// A name that is substituted into the destination must be a single path segment,
				// so it cannot climb out of the destination folder.
				if (destPath.contains("{originalName}") && !isSingleFileName(filename)) {
					logger.error("Skipping document with invalid name: " + filename);
					return "";
				}
				correctDestPath = destPath.replace("{originalName}", filename);
				break;
			}
		}
		return correctDestPath;
	}

	/**
	 * Returns false for null, for "." and "..", and for names containing '/', '\\' or a NUL
	 * character.
	 */
	private static boolean isSingleFileName(String filename) {
		return (filename != null) && !filename.contains("/") && !filename.contains("\\") && !filename.contains("\0")
				&& !".".equals(filename) && !"..".equals(filename);
	}

	private void writeStream(InputStream in, String path) {

		if (logger.isDebugEnabled()) {
			logger.debug("Writing stream at path: " + path);
		}

		File targetFile = new File(path);
		File parentFolder = targetFile.getParentFile();

		// Missing parent folders are created first. If creation fails, the file is not written.
		if (!parentFolder.exists()) {
			if (!parentFolder.mkdirs()) {
				logger.error("Unable to create folder " + parentFolder.getAbsolutePath());
				return;
			}
		}

		 try (OutputStream outputStream = new FileOutputStream(targetFile);) {
          

          int read = 0;
          // The stream is copied in 1024-byte chunks until read returns -1. On an I/O error the
          // partly written file is left in place.
          byte[] bytes = new byte[1024];

          while ((read = in.read(bytes)) != -1) {
                  outputStream.write(bytes, 0, read);
          }

		 }catch (IOException e) {
			 logger.error(e,e);
		}
		

	}
	

	
	private boolean isFolder(Element el) {
		return "cm:folder".equals(el.getTagName());
	}

	private boolean isContent(Element el) {
		String contentTypeList = "";
		// The content type list comes from the context cache. On a miss it is read from the
		// descriptor and cached, so later calls reuse it. An absent list splits to a single empty
		// entry, which matches no tag.
		if(context.getCache().containsKey(CONTENT_TYPE_LIST)) {
			contentTypeList = context.getCache().get(CONTENT_TYPE_LIST);
		} else if (descriptor.getMapping(CONTENT_TYPE_LIST)!=null) {
			contentTypeList = descriptor.getMapping(CONTENT_TYPE_LIST);
			context.getCache().put(CONTENT_TYPE_LIST,contentTypeList);
		}
		return (("cm:content".equals(el.getTagName())) || ("rep:report".equals(el.getTagName())) || Arrays.asList(contentTypeList.split(",")).contains(el.getTagName()));
	}
	
	@Override
	public String getFilteredLists() {
		return "bcpg:none";
	}

	@Override
	public String getFilteredFields() {
		// cm:contains is appended so the children of each entity come back with it.
		List<String> fields = descriptor.getMappingFilteredFields();
		fields.add(CM_CONTAINS);
		return String.join(",", fields);
	}
	

}
