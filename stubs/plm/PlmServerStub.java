/*
 * Stand-in for the PLM server, which can't be had here: a plain HTTP server (JDK only) that plays
 * the few remote calls priviria-connector makes, over a data folder of compact XML entity files.
 *
 * Start: java stubs/plm/PlmServerStub.java [port=8080] [dataDir=stubs/data] [login=admin] [password=admin]
 *        [keystore storePassword] (given a keystore, it serves HTTPS with its key)
 *
 * Data folder: one entity per *.xml file (the root element is the entity, with its nodeRef and
 * name attributes), content/<id> for document bytes (id = nodeRef after its last '/'),
 * workflow-instances.json and workflow-instances/<id>.json for workflows; PUT bodies are kept in
 * updates/<id>.xml.
 */
package plm;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class PlmServerStub {

	private static final String SERVICE = "/alfresco/service";

	private static final Pattern ROOT_TAG = Pattern.compile("<([A-Za-z_][\\w:.-]*)([^>]*)>");

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final File dataDir;

	/** Each request as "METHOD path?rawQuery params", params decoded and inflated. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public PlmServerStub(int port, File dataDir, String login, String password, File keystore, String storePassword)
			throws IOException, GeneralSecurityException {
		this.dataDir = dataDir;
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(keystore, storePassword.toCharArray()), storePassword.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = httpsServer;
		}
		HttpContext context = server.createContext(SERVICE, this::handle);
		context.setAuthenticator(new BasicAuthenticator("PLM") {
			@Override
			public boolean checkCredentials(String user, String pwd) {
				return login.equals(user) && password.equals(pwd);
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(SERVICE.length());
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			requests.add(exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getRawQuery() + " " + params);
			String nodeRef = params.get("nodeRef");
			if ("/priviria/remote/entity/list".equals(path)) {
				send(exchange, 200, "text/xml", listEntities(params.get("query")));
			} else if ("/priviria/remote/entity/content".equals(path)) {
				File content = new File(dataDir, "content/" + id(nodeRef));
				if (!content.isFile()) {
					send(exchange, 404, "text/plain", ("No content for " + nodeRef).getBytes(StandardCharsets.UTF_8));
				} else if ("true".equals(params.get("share"))) {
					String shareId = UUID.nameUUIDFromBytes(nodeRef.getBytes(StandardCharsets.UTF_8)).toString();
					send(exchange, 200, "text/plain", shareId.getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(content.toPath()));
				}
			} else if ("/priviria/remote/entity".equals(path) && "PUT".equals(exchange.getRequestMethod())) {
				File update = new File(dataDir, "updates/" + id(nodeRef) + ".xml");
				update.getParentFile().mkdirs();
				Files.write(update.toPath(), exchange.getRequestBody().readAllBytes());
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if ("/priviria/remote/entity".equals(path)) {
				sendEntity(exchange, nodeRef);
			} else if (path.startsWith("/api/workflow-instances")) {
				sendFile(exchange, new File(dataDir, path.substring("/api/".length()) + ".json"), "application/json");
			} else {
				send(exchange, 404, "text/plain", ("Unknown " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sendEntity(HttpExchange exchange, String nodeRef) throws IOException {
		for (File file : entityFiles()) {
			String[] root = readRoot(file);
			if (root != null && root[1].equals(nodeRef)) {
				try {
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", ("Cannot read entity " + nodeRef + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
					return;
				}
				sendFile(exchange, file, "text/xml");
				return;
			}
		}
		send(exchange, 404, "text/plain", ("No entity " + nodeRef).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps the types named in TYPE:"..." terms, when there are any, and the files modified at or
	 * after the lower bound of "[date TO MAX]", when it is not MIN.
	 */
	private byte[] listEntities(String query) throws IOException {
		List<String> types = new ArrayList<>();
		Matcher typeMatcher = Pattern.compile("TYPE:\"([^\"]+)\"").matcher(query);
		while (typeMatcher.find()) {
			types.add(typeMatcher.group(1));
		}
		long since = 0;
		Matcher dateMatcher = Pattern.compile("\\[(.*?) TO MAX\\]").matcher(query);
		if (dateMatcher.find() && !"MIN".equals(dateMatcher.group(1))) {
			since = Instant.parse(dateMatcher.group(1)).toEpochMilli();
		}
		StringBuilder ret = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><entities>");
		for (File file : entityFiles()) {
			String[] root = readRoot(file);
			if (root != null && (types.isEmpty() || types.contains(root[0])) && file.lastModified() >= since) {
				ret.append('<').append(root[0]).append(" nodeRef=\"").append(escape(root[1])).append("\" name=\"").append(escape(root[2]))
						.append("\"/>");
			}
		}
		return ret.append("</entities>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private List<File> entityFiles() {
		File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".xml"));
		List<File> ret = new ArrayList<>();
		if (files != null) {
			Collections.addAll(ret, files);
			Collections.sort(ret);
		}
		return ret;
	}

	/** Root element name, nodeRef and name, read from the start tag alone. */
	private static String[] readRoot(File file) throws IOException {
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
		Matcher matcher = ROOT_TAG.matcher(xml);
		if (!matcher.find()) {
			return null;
		}
		return new String[] { matcher.group(1), attribute(matcher.group(2), "nodeRef"), attribute(matcher.group(2), "name") };
	}

	private static String attribute(String attributes, String name) {
		Matcher matcher = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(attributes);
		return matcher.find() ? matcher.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String id(String nodeRef) {
		return nodeRef == null ? "" : nodeRef.substring(nodeRef.lastIndexOf('/') + 1);
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> ret = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					ret.put(pair.substring(0, eq), inflate(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)));
				}
			}
		}
		return ret;
	}

	/** A value sent deflated and in URL-safe Base64 is inflated; any other value is kept. */
	private static String inflate(String value) {
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(Base64.getUrlDecoder().decode(value));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (!inflater.finished()) {
				int read = inflater.inflate(buffer);
				if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return value;
				}
				out.write(buffer, 0, read);
			}
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", ("No file " + file.getName()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		PlmServerStub stub = new PlmServerStub(port, dataDir, args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin",
				args.length > 5 ? new File(args[4]) : null, args.length > 5 ? args[5] : null);
		System.out.println("PLM stand-in on " + (args.length > 5 ? "https" : "http") + "://localhost:" + stub.getPort() + SERVICE + " serving " + dataDir.getAbsolutePath());
	}

}
