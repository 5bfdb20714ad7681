// Stand-in for the host platform's notification service client: it keeps the messages it is sent.
package com.lanvebex.i3dx.client.notifications;

import stubs.server.DataFiles;

/**
 * Sends notifications: each message is kept, one per line, in the data folder
 * (notifications.log).
 */
public class NotificationClientUtil {

	/**
	 * Sends one message (JSON text).
	 */
	public static void sendNotification(String jsonMessage) {
		DataFiles.append("notifications.log", jsonMessage);
	}
}
