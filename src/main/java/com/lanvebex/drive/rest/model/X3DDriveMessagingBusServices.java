package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.concurrent.CompletableFuture;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Messages telling the services that listen to the drive, such as the makers of derived outputs,
 * that a file was created, updated or deleted.
 */
class X3DDriveMessagingBusServices {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveMessagingBusServices.class);

	/**
	 * Builds the message of a change on a file that has no parent to tell.
	 */
	public static JsonObjectBuilder buildMessage(Context context, String mcsURL, String id, String verb, String extension) {
		return buildMessage(context, mcsURL, id, verb, extension, null);
	}

	/**
	 * Builds the message of a change on a file.
	 * 
	 * @param context the user context
	 * @param mcsURL the server URL, where the listeners reach the file
	 * @param id the file physical id
	 * @param verb created, updated or deleted
	 * @param extension the file extension
	 * @param parentId the parent folder, may be null
	 * @return the message
	 */
	public static JsonObjectBuilder buildMessage(Context context, String mcsURL, String id, String verb, String extension, String parentId) {
		JsonObjectBuilder message = Json.createObjectBuilder();
		message.add("action", verb);
		message.add("id", id);
		// jakarta.json builders throw on a null value, so a null extension is sent as an empty
		// string; id, verb, url, tenant and user must not be null.
		message.add("extension", null == extension ? "" : extension);
		// The parent key is left out entirely when there is no parent, rather than being sent
		// empty.
		if (null != parentId) {
			message.add("parentid", parentId);
		}
		message.add("url", mcsURL);
		message.add("tenant", context.getTenant());
		message.add("user", context.getUser());
		return message;
	}

	/**
	 * Sends a message without waiting for it to be delivered.
	 * 
	 * @param context the user context
	 * @param message the message
	 */
	public static void sendAsyncMessage(Context context, JsonObject message) {
		final String text = message.toString();
		// The text is fixed before the task is queued, and the future is not returned, so a failed
		// send is only logged and never reaches the caller.
		CompletableFuture.runAsync(() -> ENODriveNotificationServices.sendSingleNotification(text)).handle((result, ex) -> {
			if (null != ex) {
				_log.error("Fail to send " + text, ex);
			}
			return result;
		});
	}
}
