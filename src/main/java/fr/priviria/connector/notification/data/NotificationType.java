/*
 * Names the notifier kinds; FTP, SFTP and FTPS are also matched by name against the ftp.protocol
 * setting.
 */
package fr.priviria.connector.notification.data;

public enum NotificationType {
	FTP, SFTP, FTPS, EMAIL, PLM_ACTIVITY, LOG
}
