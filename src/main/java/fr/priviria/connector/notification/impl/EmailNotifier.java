/*
 * Sends an HTML import report by email when the context holds any error, message or visited
 * entity. Sections for errors (including failed-entity texts), information messages and processed
 * entities are appended in that order. The mail then goes through JavaMail to every
 * comma-separated address in connector.notify.to. Any failure is only logged and is not added to
 * the context.
 */
package fr.priviria.connector.notification.impl;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.tools.etl.ETLContext;

import java.net.InetAddress;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailNotifier implements NotifierPlugin {

	private static final Log logger = LogFactory.getLog(EmailNotifier.class);

	@Override
	public void notify(Notification notification) {

		ETLContext context = notification.getContext();
		Properties properties = notification.getProperties();

		if (context.hasErrors() || !context.getMessages().isEmpty() || !context.getVisitedEntities().isEmpty()) {

			logger.debug("Sending notify mail");

			// getDefaultInstance caches the session for the whole JVM, so the mail settings from
			// the first call keep applying to later ones.
			Session session = Session.getDefaultInstance(properties, null);

			try {
				StringBuilder message = new StringBuilder();

				message.append("<html><head>");
				message.append("</head><body>");
				message.append("<h1>Rapport des fichiers importés</h1>");

				if (context.hasErrors()) {
					message.append("<h2>Erreurs:</h2>");
					for (String error : context.getErrors()) {
						message.append("<p>" + error + "</p>");
					}
					// Failed-entity texts are listed only when hasErrors is true.
					for (String error : context.getFailedEntities().values()) {
						message.append("<p>" + error + "</p>");
					}
				}

				if (!context.getMessages().isEmpty()) {
					message.append("<h2>Informations:</h2>");
					for (String msg : context.getMessages()) {
						message.append("<p>" + msg + "</p>");
					}
				}

				if (!context.getVisitedEntities().isEmpty()) {
					message.append("<h2>Entités traitées:</h2>");
					for (String msg : context.getVisitedEntities()) {
						message.append("<p>" + msg + "</p>");
					}
				}

				message.append("</body></html>");

				MimeMessage msg = new MimeMessage(session);
				msg.setFrom(new InternetAddress(properties.getProperty("connector.notify.from")));
				// Each part after splitting becomes one TO recipient, so two comma-separated
				// values give two recipients; an unset property throws a NullPointerException,
				// which is caught below.
				for (String to : properties.getProperty("connector.notify.to").split(",")) {
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

				}
				msg.setSubject("priviria-connector [" + InetAddress.getLocalHost().getHostName() + "]");
				msg.setText(message.toString(), "utf-8", "html");
				Transport.send(msg);

			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
}
