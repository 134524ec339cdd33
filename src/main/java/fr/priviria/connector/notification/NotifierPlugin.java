/*
 * Contract for post-import reporters, each of which receives the shared Notification.
 */
package fr.priviria.connector.notification;

import fr.priviria.connector.notification.data.Notification;

public interface NotifierPlugin {
	public void notify(Notification notification);
}
