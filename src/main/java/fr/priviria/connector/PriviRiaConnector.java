/*
 * Command-line entry point that loads connector settings, runs one remote import and then sends
 * post-import notifications. main merges a properties file, or a classpath default, with JVM
 * system properties and hands them to run. run builds the server URL, an HTTP client with
 * credentials and a folder-based ETL context, then calls doImport. After the import it can push
 * produced files by FTP, FTPS or SFTP and update PLM activity, and in a finally block it sends the
 * email and log reports. All notifiers share one Notification and the same ETLContext, so messages
 * and errors added by the transfer steps appear in the reports that run last.
 */
package fr.priviria.connector;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.connector.notification.data.NotificationType;
import fr.priviria.connector.notification.impl.ActivityNotifier;
import fr.priviria.connector.notification.impl.EmailNotifier;
import fr.priviria.connector.notification.impl.FTPNotifier;
import fr.priviria.connector.notification.impl.FTPSNotifier;
import fr.priviria.connector.notification.impl.LogNotifier;
import fr.priviria.connector.notification.impl.SFTPNotifier;
import fr.priviria.connector.plugin.FolderETLContext;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.etl.remote.RemoteETLClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

public class PriviRiaConnector {

	/**
	 * Settings merged by main; every key read here and by the notifiers comes from this one
	 * object.
	 */
	private Properties properties;

	/**
	 * Built inside run once the HTTP client exists; it stays null if building the client fails,
	 * and then sendNotification skips every report.
	 */
	private Notification notification;

	public PriviRiaConnector(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Accepts -f/--file with the path of a properties file. Without it, main reads
	 * priviria-connector.properties from the classpath; if that resource is missing, the stream is
	 * null and Properties.load rejects it with a NullPointerException.
	 */
	public static void main(String[] args) throws Exception {

		Options options = new Options();

		options.addOption(new Option("f", "file", true, "Load properties file"));

		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = parser.parse(options, args);

		Properties props = new Properties();

		if (cmd.hasOption("file")) {
			try (InputStream in = new FileInputStream(cmd.getOptionValue("file"))) {
				props.load(in);
			}
		} else {
			props.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("priviria-connector.properties"));
		}

		// Raises the JDK XML parser limit on name length; it is set before the copy below, so it
		// also lands in props.
		System.setProperty("jdk.xml.maxXMLNameLimit", "50000");

		// Copying system properties after the file load lets -Dkey=value override the file, e.g.
		// -Dftp.enabled=true wins over ftp.enabled=false.
		for (Object entry : System.getProperties().keySet()) {
			props.setProperty((String) entry, System.getProperty(entry.toString()));
		}

		PriviRiaConnector connector = new PriviRiaConnector(props);

		connector.run();

	}

	public void run() throws Exception {

		String serverUrl = properties.getProperty("remote.scheme") + "://" + properties.getProperty("remote.host") + ":"
				+ properties.getProperty("remote.port") + "/alfresco/service";

		RemoteETLClient remoteETLClient = new RemoteETLClient(serverUrl, properties);

		HttpClientBuilder cb = HttpClientBuilder.create();

		if ("true".equals(properties.getProperty("ssl.trustAll"))) {

			SSLContextBuilder builder = SSLContexts.custom();
			builder.loadTrustMaterial(null, new TrustStrategy() {
				@Override
				public boolean isTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
					return true;
				}
			});

			SSLContext sslContext = builder.build();
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, (hostname, session) -> true);
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
					.register("https", sslsf)
					.build());

			cb.setConnectionManager(cm);
		}

		HttpClientContext httpContext = HttpClientContext.create();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(properties.getProperty("remote.login"), properties.getProperty("remote.password"));
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// The scope matches any host and port, so these credentials are offered to every server
		// that challenges this client.
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
		httpContext.setCredentialsProvider(credsProvider);

		ETLContext context = new FolderETLContext(properties);

		// A try-with-resources closes its resources before catch and finally run, so the email and
		// log notifiers below get an already closed client and must not use it.
		try (CloseableHttpClient httpClient = cb.build()) {

			notification = new Notification(serverUrl, context, properties, httpContext, httpClient);

			// If this throws, the FTP and PLM steps are skipped, but the reports in finally still
			// run.
			remoteETLClient.doImport(context, httpContext, httpClient);

			// FTP Notifications

			if ("true".equals(properties.get("ftp.enabled"))) {

				String ftpProtocol = properties.getProperty("ftp.protocol");
				// Blank or unset defaults to FTP; otherwise the value is upper-cased and matched
				// by enum name, so sftp becomes SFTP. A value such as http makes valueOf throw
				// IllegalArgumentException, which the catch below records and rethrows.
				ftpProtocol = (ftpProtocol == null || ftpProtocol.trim().isEmpty()) ? "FTP" : ftpProtocol.toUpperCase();

				sendNotification(NotificationType.valueOf(ftpProtocol));
			}

			// Runs after the file transfer, so any transfer error already in the context makes
			// ActivityNotifier skip its updates.
			if ("true".equals(properties.get("plm.activity.enabled"))) {
				sendNotification(NotificationType.PLM_ACTIVITY);
			}

		} catch (Exception e) {
			// Recorded so that the reports below tell of the failure.
			context.addError("Import failed: " + e);
			throw e;
		} finally {

			// The email goes before the log report; both read the context after every earlier step
			// has added to it.
			if ("true".equals(properties.get("notify.enabled"))) {
				sendNotification(NotificationType.EMAIL);
			}

			if ("true".equals(properties.get("notify.log.enabled"))) {
				sendNotification(NotificationType.LOG);
			}

		}

	}

	/**
	 * Builds a fresh notifier on each call and hands it the single shared notification; exceptions
	 * a notifier lets escape propagate to run.
	 */
	private void sendNotification(NotificationType notificationType) {

		NotifierPlugin notifier = getNotifier(notificationType);

		// Send the notification only if the pre-requisites are satisfied!
		if (notifier != null && notification != null) {
			notifier.notify(notification);
		}
	}

	/**
	 * Maps each of the six NotificationType constants to a new notifier instance; the default
	 * branch, which no current constant reaches, would return null.
	 */
	private NotifierPlugin getNotifier(NotificationType notificationType) {

		NotifierPlugin notifier = null;

		switch (notificationType) {
		case EMAIL:
			notifier = new EmailNotifier();
			break;
		case FTP:
			notifier = new FTPNotifier();
			break;
		case SFTP:
			notifier = new SFTPNotifier();
			break;
		case FTPS:
			notifier = new FTPSNotifier();
			break;
		case PLM_ACTIVITY:
			notifier = new ActivityNotifier();
			break;
		case LOG:
			notifier = new LogNotifier();
			break;
		default:
			break;
		}
		return notifier;
	}

}
