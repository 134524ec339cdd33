/*
 * Uploads the files of the csv subfolder of connector.dest.path over SFTP, using JSch with
 * password login. It opens a session and an sftp channel, puts each file to ftp.destFolder and
 * records a success message per file. It can also schedule each local file for deletion at JVM
 * exit. Any exception ends the upload and is reported as one context error.
 */
package fr.priviria.connector.notification.impl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.tools.etl.ETLContext;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SFTPNotifier implements NotifierPlugin {

	private static final Log logger = LogFactory.getLog(SFTPNotifier.class);

	@Override
	public void notify(Notification notification) {

		ETLContext context = notification.getContext();
		Properties properties = notification.getProperties();

		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		JSch jsch = new JSch();
		Session jschSession = null;
		try {

			jschSession = jsch.getSession(properties.getProperty("ftp.login"), properties.getProperty("ftp.host"),
					Integer.parseInt(properties.getProperty("ftp.port")));

			jschSession.setPassword(properties.getProperty("ftp.password"));
			jschSession.setConfig(config);

			// Unlike the FTP notifiers, this opens the session even when there is no file to send.
			jschSession.connect();
			logger.debug("Connected to : " + properties.getProperty("ftp.host"));

			ChannelSftp channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
			channelSftp.connect();

			String connectorPath = properties.getProperty("connector.dest.path");

			File folder = new File(connectorPath + "/csv");

			// listFiles returns null for a missing folder; the resulting NullPointerException
			// lands in the catch below with the same connection-error text.
			for (File csvFile : folder.listFiles()) {
				channelSftp.put(csvFile.getPath(), properties.getProperty("ftp.destFolder") + "/" + csvFile.getName());
				context.addMessage("Sending  file '" + csvFile.getName() + "' to SFTP SUCCESS  ");

				if ("true".equals(properties.get("ftp.deleteOnSuccess"))) {

					csvFile.deleteOnExit();
				}

			}
			channelSftp.exit();
		} catch (Exception e) {
			context.addError("Cannot connect to SFTP server '" + properties.getProperty("ftp.host") + ", SFTP ERROR :  " + e);
		} finally {
			if (jschSession != null) {
				// Disconnecting the session also closes the channel when an exception skipped
				// exit.
				jschSession.disconnect();
			}
		}

	}
}
