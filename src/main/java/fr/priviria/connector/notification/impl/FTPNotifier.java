/*
 * Uploads every file found in the csv subfolder of connector.dest.path to an FTP server after the
 * import. It connects only when the folder has entries, logs in, switches to passive binary
 * transfers and stores each file under ftp.destFolder. Each upload adds a success message, or an
 * error with the reply code, to the context. The connection is logged out and closed in finally
 * whatever happened.
 */
package fr.priviria.connector.notification.impl;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.tools.etl.ETLContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;

public class FTPNotifier implements NotifierPlugin {

	private static final Log logger = LogFactory.getLog(FTPNotifier.class);

	@Override
	public void notify(Notification notification) {

		ETLContext context = notification.getContext();
		Properties properties = notification.getProperties();

		FTPClient ftpClient = new FTPClient();
		try {
			String connectorPath = properties.getProperty("connector.dest.path");

			File folder = new File(connectorPath + "/csv");

			// list returns null when the folder is missing, and isNotEmpty treats that as empty,
			// so no connection is made.
			if (ArrayUtils.isNotEmpty(folder.list())) {

				FTPClientConfig conf = new FTPClientConfig("UNIX");
				ftpClient.configure(conf);

				// A non-numeric ftp.port throws NumberFormatException, which the IOException catch
				// does not handle, so the exception leaves notify.
				ftpClient.connect(properties.getProperty("ftp.host"), Integer.parseInt(properties.getProperty("ftp.port")));
				if (ftpClient.login(properties.getProperty("ftp.login"), properties.getProperty("ftp.password"))) {
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

					logger.debug("Connected to : " + properties.getProperty("ftp.host"));

					// Any IOException, including one from opening a subdirectory as a file, ends
					// the whole loop through the outer catch and leaves later files unsent.
					for (File csvFile : folder.listFiles()) {

						try (InputStream inputStream = new FileInputStream(csvFile)) {

							if (ftpClient.storeFile(properties.getProperty("ftp.destFolder") + "/" + csvFile.getName(), inputStream)) {
								context.addMessage("Sending  file '" + csvFile.getName() + "' to FTP SUCCESS  ");

								if ("true".equals(properties.get("ftp.deleteOnSuccess"))) {

									// The file is deleted only when the JVM exits, so it stays in
									// the folder for the rest of the run.
									csvFile.deleteOnExit();
								}

							} else {
								context.addError("Cannot send  file '" + csvFile.getName() + "' to "
										+ properties.getProperty("ftp.destFolder") + "/" + csvFile.getName() + ", FTP ERROR :  " + ftpClient.getReplyCode());
							}
						}

					}

				} else {
					context.addError(
							"Cannot connect to FTP server '" + properties.getProperty("ftp.host") + ", FTP ERROR :  " + ftpClient.getReplyCode());
				}
			} else {
				logger.debug("There is no file to send to Server FTP");
			}

		} catch (IOException e) {
			logger.error(e, e);
			context.addError(e.getMessage());

		} finally {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				logger.error(ex, ex);
			}
		}

	}
}
