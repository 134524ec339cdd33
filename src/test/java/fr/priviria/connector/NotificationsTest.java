/*
 * Checks what happens after the export. The CSV files are uploaded over FTP, FTPS and SFTP to
 * embedded servers, reports are mailed to GreenMail, and each visited entity is written back to
 * the PLM. The tests also check the report logged on the console and HTTPS to the PLM with a
 * self-signed key. Results are read from the captured console text or from what the embedded
 * servers received, using both good and wrong credentials.
 */
package fr.priviria.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;

class NotificationsTest extends PlmTestSupport {

	/** A self-signed key for localhost, made with the JDK's keytool. */
	private Path keystore() throws Exception {
		// keytool writes a PKCS12 store holding one RSA key pair under the alias localhost, valid
		// for one day. A nonzero exit code fails the test.
		Path keystore = tmp.resolve("localhost.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
				keystore.toString(), "-storepass", "secret", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	/** Exports to this folder, then uploads with these settings; returns the console. */
	private String upload(String protocol, int port, String password, Path destPath) throws Exception {
		// ftp.protocol chooses the transfer: empty for plain FTP, or FTPS, or SFTP. Files go to
		// /upload under the user's home.
		return runLogged("mapping.csv.bcpg_finishedProduct", "bcpg:code", "notify.log.enabled", "true", "ftp.enabled", "true", "ftp.protocol", protocol,
				"ftp.host", "localhost", "ftp.port", String.valueOf(port), "ftp.login", "bob", "ftp.password", password, "ftp.destFolder", "/upload",
				"connector.dest.path", destPath.toString());
	}

	private void assertFtpUpload(String protocol, boolean ssl) throws Exception {
		// The ftp folder becomes the user's home, so /upload maps to tmp/ftp/upload.
		Path home = Files.createDirectories(tmp.resolve("ftp/upload")).getParent();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 lets the system choose a free port, which is read back after start.
		listener.setPort(0);
		if (ssl) {
			SslConfigurationFactory sslConfiguration = new SslConfigurationFactory();
			sslConfiguration.setKeystoreFile(keystore().toFile());
			sslConfiguration.setKeystorePassword("secret");
			sslConfiguration.setKeystoreType("PKCS12");
			listener.setSslConfiguration(sslConfiguration.createSslConfiguration());
			// Like a server that requires a protected data channel.
			factory.setFtplets(new HashMap<>(Map.of("protectedData", new DefaultFtplet() {
				@Override
				public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
					// An upload over an unencrypted data connection is refused, so TLS on the
					// login alone is not enough.
					return session.getDataConnection().isSecure() ? FtpletResult.DEFAULT : FtpletResult.DISCONNECT;
				}
			})));
		}
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("bob");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Write permission lets the user store files under the home folder.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			int port = ((DefaultFtpServer) server).getListener("default").getPort();
			// With the right password, the uploaded file must match the local CSV byte for byte.
			String console = upload(protocol, port, "secret", dest);
			assertEquals(Files.readString(dest.resolve("csv/bcpg_finishedProduct.csv")), Files.readString(home.resolve("upload/bcpg_finishedProduct.csv")));
			assertTrue(console.contains(" - Sending  file 'bcpg_finishedProduct.csv' to FTP SUCCESS"), console);

			// With a wrong password, the server's 530 reply must appear in the report.
			console = upload(protocol, port, "wrong", dest);
			assertTrue(console.contains(" - Cannot connect to FTP server 'localhost, FTP ERROR :  530"), console);

			// No csv folder: there is nothing to upload, and the report tells why.
			console = upload(protocol, port, "secret", Files.createFile(tmp.resolve("file")).resolve("dest"));
			// A folder cannot be created under a regular file, so the report names the folder it
			// failed on.
			assertTrue(console.contains(" - Cannot create folder "), console);
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	void ftpUploadsCsvFiles() throws Exception {
		// An empty protocol means plain FTP, with no TLS configured on the server.
		assertFtpUpload("", false);
	}

	@Test
	void ftpsUploadsCsvFiles() throws Exception {
		// FTPS runs against a server that also requires a protected data channel.
		assertFtpUpload("FTPS", true);
	}

	@Test
	void sftpUploadsCsvFiles() throws Exception {
		Path home = Files.createDirectories(tmp.resolve("sftp/upload")).getParent();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setPort(0);
		// The host key is generated on first use and kept under tmp.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
		// Only this user and password are accepted, and JSch reports any other login as "Auth
		// fail".
		sshd.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The virtual file system roots each session at home, so /upload is tmp/sftp/upload.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
		try {
			String console = upload("SFTP", sshd.getPort(), "secret", dest);
			assertEquals(Files.readString(dest.resolve("csv/bcpg_finishedProduct.csv")), Files.readString(home.resolve("upload/bcpg_finishedProduct.csv")));
			assertTrue(console.contains(" - Sending  file 'bcpg_finishedProduct.csv' to SFTP SUCCESS"), console);

			console = upload("SFTP", sshd.getPort(), "wrong", dest);
			assertTrue(console.contains(" - Cannot connect to SFTP server 'localhost, SFTP ERROR :  com.jcraft.jsch.JSchException: Auth fail"), console);
		} finally {
			// Passing true stops the server at once, without waiting for open sessions.
			sshd.stop(true);
		}
	}

	@Test
	void mailsReportOfErrorsAndVisitedEntities() throws Exception {
		// The broken P3 gives the report an error line to carry.
		addBrokenEntity();
		// A dynamic port keeps the SMTP server from clashing with anything already listening.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		try {
			run("mapping.csv.bcpg_finishedProduct", "bcpg:code", "notify.enabled", "true", "mail.smtp.host", "localhost",
					"mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()), "connector.notify.from", "connector@localhost",
					"connector.notify.to", "quality@localhost,it@localhost");

			MimeMessage[] messages = greenMail.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so two addresses give two messages, each
			// listing both in To.
			assertEquals(2, messages.length);
			assertEquals("[quality@localhost, it@localhost]", Arrays.toString(messages[0].getRecipients(Message.RecipientType.TO)));
			String body = (String) messages[0].getContent();
			// The HTML body holds a paragraph for the failed P3 and one for each exported entity.
			assertTrue(body.contains("<p>Failed to export entity, nodeRef: workspace://SpacesStore/p3") && body.contains("<p>workspace://SpacesStore/p1</p>")
					&& body.contains("<p>workspace://SpacesStore/p2</p>"), body);

			// A run that fails is reported too.
			plm.stop();
			// With the PLM stopped, the run throws ConnectException, but it still mails a failure
			// report first.
			assertThrows(ConnectException.class, () -> run("mapping.csv.bcpg_finishedProduct", "bcpg:code", "notify.enabled", "true",
					"mail.smtp.host", "localhost", "mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()),
					"connector.notify.from", "connector@localhost", "connector.notify.to", "quality@localhost"));
			// Index 1 is the second message for this recipient, the one about the failed run.
			body = (String) greenMail.getReceivedMessagesForDomain("quality@localhost")[1].getContent();
			assertTrue(body.contains("<p>Import failed: org.apache.http.conn.HttpHostConnectException"), body);
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void writesBackEachVisitedEntityToThePlm() throws Exception {
		// syncRemoteXml is the XML put back for each visited entity, with %s filled by the run's
		// UTC date-time.
		run("mapping.csv.bcpg_finishedProduct", "bcpg:code", "plm.activity.enabled", "true",
				"plm.activity.syncRemoteXml", "<bcpg:erpDate type=\"d:datetime\">%s</bcpg:erpDate>");

		for (String id : List.of("p1", "p2")) {
			// Each PUT body is read back from updates/ in the data folder, one file per entity id.
			String update = Files.readString(data.resolve("updates/" + id + ".xml"));
			// Only the UTC date and the 'T' are matched, since the time of day changes from run to
			// run.
			assertTrue(update.contains("nodeRef=\"workspace://SpacesStore/" + id + "\" ><bcpg:erpDate type=\"d:datetime\">" + LocalDate.now(ZoneOffset.UTC) + "T"),
					update);
		}
	}

	@Test
	void logsReportAtInfoOnTheConsole() throws Exception {
		String console = runLogged("mapping.csv.bcpg_finishedProduct", "bcpg:code", "notify.log.enabled", "true");

		// The report is logged at INFO by LogNotifier and includes the created files.
		assertTrue(console.contains("INFO  LogNotifier - Informations:") && console.contains("INFO  LogNotifier -  - New file created "), console);
	}

	@Test
	void httpsServerWithSelfSignedCertificateNeedsTrustAll() throws Exception {
		// The plain HTTP server is replaced by one that serves TLS with the self-signed key.
		plm.stop();
		plm = new plm.PlmServerStub(0, data.toFile(), "admin", "admin", keystore().toFile(), "secret");

		// ssl.trustAll lets the client accept the self-signed certificate.
		run("remote.scheme", "https", "ssl.trustAll", "true", "mapping.csv.bcpg_finishedProduct", "bcpg:code");
		assertEquals(List.of("\"bcpg:code\"", "\"P1\"", "\"P2\""), csv("bcpg_finishedProduct"));

		// Without trustAll, the handshake fails with an SSLException.
		assertThrows(SSLException.class, () -> run("remote.scheme", "https", "mapping.csv.bcpg_finishedProduct", "bcpg:code"));
	}

}
