/*
 * Writes the import report to the log at info level, using the same trigger as the email report.
 * Errors, failed-entity texts and information messages are logged. Visited entities only count
 * toward the trigger and are never listed, so a run with visited entities alone logs nothing after
 * the check.
 */
package fr.priviria.connector.notification.impl;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.tools.etl.ETLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogNotifier implements NotifierPlugin {

	private static final Log logger = LogFactory.getLog(LogNotifier.class);

	@Override
	public void notify(Notification notification) {

		ETLContext context = notification.getContext();

		if (context.hasErrors() || !context.getMessages().isEmpty() || !context.getVisitedEntities().isEmpty()) {

			try {

				if (context.hasErrors()) {
					logger.info("Errors:");
					for (String error : context.getErrors()) {
						logger.info(" - " + error);
					}

					if (!context.getFailedEntities().isEmpty()) {
						logger.info("Failed entities:");
						for (String error : context.getFailedEntities().values()) {
							logger.info(" - " + error);
						}
					}

				}

				if (!context.getMessages().isEmpty()) {
					logger.info("Informations:");
					for (String msg : context.getMessages()) {
						logger.info(" - " + msg);
					}
				}

			} catch (Exception e) {
				// Failures while logging are reported once at error level and never reach the
				// context.
				logger.error(e);
			}
		}
	}
}
