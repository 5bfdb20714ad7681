// Stand-in for the host platform's notification service client: it keeps the messages it is sent.
package com.lanvebex.i3dx.client.notifications;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.server.DataFiles;

/**
 * Sends notifications: each message is kept, one per line, in the data folder
 * (notifications.log).
 */
public class NotificationClientUtil {

	private static final String FILE = "notifications.log";

	/**
	 * Sends one message (JSON text).
	 */
	public static void sendNotification(String jsonMessage) {
		DataFiles.append(FILE, jsonMessage);
	}

	/**
	 * @return the messages sent so far, oldest first
	 */
	public static List<String> sent() throws IOException {
		Path file = DataFiles.path(FILE);
		return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
	}
}
