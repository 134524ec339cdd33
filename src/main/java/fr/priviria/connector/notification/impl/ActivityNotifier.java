/*
 * Writes a sync marker back to the server for each entity the import visited, but only when the
 * import finished without errors and plm.activity.syncRemoteXml is set. For each node reference it
 * wraps that XML fragment in an entity envelope, inserts the current UTC time and posts it through
 * UpdateEntityCommand with the shared HTTP client. Failed updates are added to the context as
 * errors.
 */
package fr.priviria.connector.notification.impl;

import fr.priviria.connector.notification.NotifierPlugin;
import fr.priviria.connector.notification.data.Notification;
import fr.priviria.tools.etl.ETLContext;
import fr.priviria.tools.http.UpdateEntityCommand;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class ActivityNotifier implements NotifierPlugin {

	private static final Log logger = LogFactory.getLog(ActivityNotifier.class);

	@Override
	public void notify(Notification notification) {

		ETLContext context = notification.getContext();
		Properties properties = notification.getProperties();

		if (!context.hasErrors()) {

			String syncXml = (String) properties.get("plm.activity.syncRemoteXml");

			if ((syncXml != null) && !syncXml.isEmpty()) {

				// The Z in the pattern is a literal, which is correct here only because the zone
				// is set to UTC on the next line.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				for (String nodeRef : context.getVisitedEntities()) {

					String query = "<?xml version='1.0' encoding='UTF-8'?><bcpg:entityV2 xmlns:bcpg=\"http://www.bcpg.fr/model/priviria/1.0\" type=\"node\" nodeRef=\"" + nodeRef
							+ "\" >" + syncXml + "</bcpg:entityV2>";

					// The whole query, including syncXml and the nodeRef, is used as the format
					// string. A %s in syncXml therefore receives the timestamp, and any other
					// percent sign must be written %%.
					query = String.format(query, dateFormat.format(new Date()));

					logger.debug("Send :" + query);

					UpdateEntityCommand updateEntityCommand = new UpdateEntityCommand(notification.getServerUrl());

					try (CloseableHttpResponse resp = updateEntityCommand.runCommand(notification.getHttpClient(), notification.getHttpContext(), nodeRef, query)) {
						HttpEntity entity = resp.getEntity();
						// A non-200 reply with no body records no error, and one failing nodeRef
						// does not stop the loop over the rest.
						if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							if (entity != null) {
								context.addError("Cannot update PLM nodeRef " + nodeRef + "  : " + EntityUtils.toString(entity));
							}

						} else {
							logger.trace("ret :" + EntityUtils.toString(entity));
						}
					} catch (IOException e) {
						logger.error("Couldn't send PLM Activity!! ", e);
						context.addError("Cannot update PLM nodeRef " + nodeRef + "  : " + e);
					}
				}
			}
		}

	}

}
