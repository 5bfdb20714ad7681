package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class is a class to manage Notification through messaging Service of
 * Cloud Connector
 *
 */
public class ENODriveNotificationServices {

    final static XLogger _trace = XLoggerFactory.getXLogger(ENODriveNotificationServices.class);

    /**
     * This method sends notification to Messenger Service
     * 
     * @param nlsMessage : the Notification Message to send
     */
    public static boolean sendSingleNotification(String nlsMessage) {
        // Sends the message text and returns false only when the client throws an Exception.
        _trace.debug("Sending Notification : ");
        boolean result = true;

        try {
            _trace.debug("Message is : " + nlsMessage);
            NotificationClientUtil.sendNotification(nlsMessage);
        } catch (NoSuchMethodError e) {
            _trace.error("For ODT Only");
        } catch (Exception e) {
            _trace.error("There were problems setting up the messaging client", e);
            // The full message is logged with the ODTNotifFlag marker when sending fails.
            _trace.error("ODTNotifFlag:" + nlsMessage);
            result = false;
        }
        _trace.debug("End Sending Notification");
        return result;
    }

    /**
     * Create Transfer Ownership Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createTransferOwnershipMessage(Context currentContext, String userID, String filename,
            String driveID, boolean preview, String message) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, message, "drive.owner.transfer",
                "drive.owner.transfer.setting", "drive.owner.transfer.setting");
    }

    /**
     * Create Share Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param groupID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createShareGroupMessage(Context currentContext, String groupID, String filename,
            String driveID, boolean preview, String message) {
        return createMessage(currentContext, null, groupID, filename, driveID, preview, message, "drive.share.msg",
                "drive.share.setting", "drive.share.setting");
    }

    /**
     * Create Share Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createShareMessage(Context currentContext, String userID, String filename,
            String driveID, boolean preview, String message) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, message, "drive.share.msg",
                "drive.share.setting", "drive.share.setting");
    }

	 /**
     * Create Multiple Share Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *                  mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createMultipleShareMessage(Context currentContext, String userID, String filename,
			String driveID, boolean preview, String message) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, message, "drive.multipleshare.msg",
                "drive.share.setting", "drive.share.setting");
    }
    
    /**
     * Create Change AccessRight Message to send to Notification Service, if concerns a group of users
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param groupID : the group of users
     * @param filename : NLS title message
     * @param NLSaccessRight : the NLS of the new AccessRight
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createChangeAccessGroupMessage(Context currentContext, String groupID, String filename, String NLSaccessRight, String driveID,
            boolean preview, String message) {
        return createMessage(currentContext, null, groupID, filename, driveID, preview, message, "drive.changeaccess." + NLSaccessRight + ".msg",
                "drive.share.setting", "drive.changedaccess.setting");
    }

    /**
     * Create Change AccessRight Message to send to Notification Service, if concerns one user only
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param NLSaccessRight : the NLS of the new AccessRight
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @return a JSon Object to be sent
     */
    public static JsonObject createChangeAccessMessage(Context currentContext, String userID, String filename, String NLSaccessRight, String driveID,
            boolean preview, String message) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, message, "drive.changeaccess." + NLSaccessRight + ".msg",
                "drive.share.setting", "drive.changedaccess.setting");
    }

    /**
     * Create Reshare Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @return a JSon Object to be sent
     */
    public static JsonObject createReshareMessageForOwner(Context currentContext, String userID, String filename,
            String driveID, boolean preview) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, null, "drive.owner.reshare.msg",
                "drive.owner.reshare.setting", "drive.owner.reshare.setting");
    }

    /**
     * Create Add Shared Content Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @return a JSon Object to be sent
     */
    public static JsonObject createAddMessageForOwner(Context currentContext, String userID, String filename,
            String driveID, boolean preview) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, null, "drive.owner.add.msg",
                "drive.owner.add.setting", "drive.owner.add.setting");
    }

    /**
     * Create Remove Shared Content Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @return a JSon Object to be sent
     */
    public static JsonObject createRemoveMessageForOwner(Context currentContext, String userID, String filename,
            String driveID) {
        // Removal notices always use preview mode and carry no link action.
        return createMessage(currentContext, userID, null, filename, driveID, true, null,
                "drive.owner.delete.msg", "drive.owner.delete.setting", "drive.owner.delete.setting", false);
    }

    /**
     * Create Changed Share Content Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @return a JSon Object to be sent
     */
    public static JsonObject createChangedAccessMessageForOwner(Context currentContext, String userID, String filename,
            String driveID, boolean preview) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, null,
                "drive.owner.changedaccess.msg", "drive.owner.reshare.setting", "drive.owner.changedaccess.setting");
    }

    /**
     * Create Modify Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @return a JSon Object to be sent
     */
    public static JsonObject createModifyMessageForOwner(Context currentContext, String userID, String filename,
            String driveID, boolean preview) {
        return createMessage(currentContext, userID, null, filename, driveID, preview, null,
                "drive.owner.modify.msg", "drive.owner.modify.setting", "drive.owner.modify.setting");
    }

    /**
     * Create Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param groupID : the receiver group ID
     * @param filename : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @param messageKey : the NLS key for the message
     * @param notificationID : the Notification ID
     * @param groupIDSuffix : the Group ID Suffix
     * @return a JSon Object to be sent
     */
    public static JsonObject createMessage(Context currentContext, String userID, String groupID, String filename,
            String driveID, boolean preview, String message, String messageKey, String notificationID,
            String groupIDSuffix) {
        // Same as the full overload with the link action enabled.
        return createMessage(currentContext, userID, groupID, filename, driveID, preview, message, messageKey,
                notificationID, groupIDSuffix, true);
    }
    
    /**
     * Builds a NOTIF_MAIL to external email recipients. expDate must be an ISO local date-time, or
     * parsing throws. The link is a token query built from driveId, under the scpresentation
     * service.
     */
    public static JsonObject createMail(Context currentContext, String driveId, String fileName, String message,
				ArrayList<String> recipientEmails, String expDate) {
    	String pid = currentContext.getTenant();
    	String senderLogin = currentContext.getUser();
    	String scpresUrl = ENODriveNotificationServices.getScpresUrlForNotif(driveId);
    	String remainingdays = formatRemainingDays(expDate);
    	
    	JsonArrayBuilder recipients = Json.createArrayBuilder();
    	for (String recipient : recipientEmails) {
    		recipients.add(recipient);
    	}
    	    	
    	// Debug mode is turned off for this mail payload.
    	return Json.createObjectBuilder().add("debug", false)
    	    	.add("items", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "NOTIF_MAIL") //
    				.add("extern_users", recipients)
                    .add("message", ENODriveNotificationServices.buildMessage(currentContext, "drive.share.msg", fileName,
                            message, scpresUrl, true, "scpresentation"))
                    .add("mail_subject", ENODriveNotificationServices.buildMailSubject(currentContext, "drive.share.msg", fileName, message))
                    .add("mail_content", Json
                            .createArrayBuilder().add(
                                    Json.createObjectBuilder().add("type", "image_text")
                                            .add("options", Json.createObjectBuilder().add("image", Json.createObjectBuilder().add("type", "login")
                                                    .add("data", Json.createObjectBuilder().add("login", senderLogin)))
                                                    .add("text", buildMessage(currentContext, "drive.share.msg", fileName, null, scpresUrl, false, "scpresentation")))) //
                            .add(Json.createObjectBuilder().add("type", "text").add("options", Json.createObjectBuilder() //
                            		.add("nls", Json.createObjectBuilder().add("msg", "drive.share.email.message.msg")
                                    .add("data", Json.createObjectBuilder().add("message", message)))))
                            .add(Json.createObjectBuilder().add("type", "link").add("options", 
                            		Json.createObjectBuilder().add("type", "url")
                                    .add("data", Json.createObjectBuilder()
                                            .add("service", "scpresentation").add("uri", scpresUrl)
                                            .add("label", Json.createObjectBuilder().add("nls", Json.createObjectBuilder().add("msg", fileName))))))
                            .add(Json.createObjectBuilder().add("type", "text").add("options", Json.createObjectBuilder() //
                            		.add("nls", Json.createObjectBuilder().add("msg", "drive.share.email.note.msg")
                                    .add("data", Json.createObjectBuilder().add("remainingdays", remainingdays)))))
                    )
                    .add("service", Json.createObjectBuilder().add("appID", "X3DDRIV_AP").add("notificationID", "drive.share.setting"))
                    .add("platformID", pid))
            ).build();
	}

    /**
     * Create Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param userID : the receiverID
     * @param groupID : the receiver group ID
     * @param fileName : NLS title message
     * @param driveID : the drive where the object is located
     * @param preview : true if we want to see it in preview mode, else should be shown in editing
     *        mode
     * @param message : the optional message
     * @param messageKey : the NLS key for the message
     * @param notificationID : the Notification ID
     * @param groupIDSuffix : the Group ID Suffix
     * @param hasAction : true to add the link action to the message
     * @return a JSon Object to be sent
     */
    public static JsonObject createMessage(Context currentContext, String userID, String groupID, String fileName,
            String driveID, boolean preview, String message, String messageKey, String notificationID,
            String groupIDSuffix, boolean hasAction) {
        // The tenant is used as the platform ID, and the user login as the sender.
        String pid = currentContext.getTenant();
        String senderLogin = currentContext.getUser();

        JsonArrayBuilder groups_target = Json.createArrayBuilder();
        JsonArrayBuilder user_target = Json.createArrayBuilder();
        if (userID != null) {
        	// MD5-looking user IDs are resolved to an email. If the lookup fails, the user target
        	// is left empty and the failure is only logged at debug level.
        	if (ENODriveServices.isMD5(userID)) {
        		try {
        			user_target.add(PersonUtil.getEmail(currentContext, userID));
        		} catch (FrameworkException e) {
        			_trace.debug("User notif target " + userID + " not found. Notification wiil not be sent");
        		}
        	}
        	else {
        		user_target.add(userID);
        	}
        }
        if (groupID != null) {
            groups_target.add(groupID);
        }

        String scpresUrl = ENODriveNotificationServices.getDriveURLForNotif(pid, driveID, preview);
        // notifications of the same day share one group
        String notifGroupID = Integer.toString((int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24))) + "."
                + groupIDSuffix;

        return Json.createObjectBuilder().add("items",
                Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("type", "NOTIF_UI").add("groupID", notifGroupID)
                                .add("users_groups", groups_target).add("users_target", user_target)
                                .add("message", buildMessage(currentContext, messageKey, fileName, message, scpresUrl, hasAction, "3DDashboard"))
                                .add("mail_subject", buildMailSubject(currentContext, messageKey, fileName, message))
                                .add("mail_content", Json
                                        .createArrayBuilder().add(
                                                Json.createObjectBuilder().add("type", "image_text")
                                                        .add("options", Json.createObjectBuilder().add("image", Json.createObjectBuilder().add("type", "login")
                                                                .add("data", Json.createObjectBuilder().add("login", senderLogin)))
                                                                .add("text", buildMessage(currentContext, messageKey, fileName, message, scpresUrl, false, "3DDashboard")))) //
                                        .add(Json.createObjectBuilder().add("type", "link").add("options",
                                        		Json.createObjectBuilder().add("type", "url")
                                                .add("data", Json.createObjectBuilder().add("service", "3DDashboard")
                                                        .add("uri", scpresUrl).add("label", Json.createObjectBuilder().add("nls", Json.createObjectBuilder().add("msg", fileName))))))
                                )
                        .add("service",
                                Json.createObjectBuilder().add("appID", "X3DDRIV_AP").add("notificationID", notificationID))
                        .add("platformID", pid)))
                .build();
    }
    
    private static JsonObjectBuilder buildMailSubject(Context context, String messageKey, String filename, String message) {
    	// The subject never includes the optional message, because null is passed for it.
    	final String fullname = ENODriveServices.getPersonFullName(context, context.getUser(), null);
    	return Json.createObjectBuilder().add("nls", Json.createObjectBuilder().add("msg", messageKey)
                                .add("data",  buildNlsData(fullname, filename, null)));
    }
    
    /**
     * When hasAction is set, the message gets a GET link to scpresUrl for the given service.
     */
    private static JsonObjectBuilder buildMessage(Context context, String messageKey, String filename, String message, String scpresUrl, boolean hasAction, String service) {
    	final String senderLogin = context.getUser();    	
    	final String fullname = ENODriveServices.getPersonFullName(context, senderLogin, null);
    	
    	JsonObjectBuilder jsonMsg = Json.createObjectBuilder()
                .add("icon", Json.createObjectBuilder().add("type", "login").add("data", senderLogin))
                .add("nls", Json.createObjectBuilder().add("msg", messageKey).add("data",
                		buildNlsData(fullname, filename, message)));
    	
    	if (hasAction) {
    		jsonMsg.add("actions", Json.createArrayBuilder().add(Json.createObjectBuilder().add("type", "link")
                .add("options", Json.createObjectBuilder().add("event",
                		Json.createObjectBuilder().add("type", "url")
                .add("options", Json.createObjectBuilder().add("uri", scpresUrl).add("service", service).add("type", "GET"))))));
    	}
    	
    	return jsonMsg;
    }
    
    /**
     * The message key is added only when it is non-null, so the NLS data carries just username and
     * file otherwise.
     */
    private static JsonObjectBuilder buildNlsData(String fullname, String filename, String message) {
    	JsonObjectBuilder jsonNlsData = Json.createObjectBuilder().add("username", fullname).add("file", filename);
        if(message != null) {
        	jsonNlsData.add("message", message);
        }
        
        return jsonNlsData;
    }

    /**
     * Create System Message to send to Notification Service
     * 
     * @param currentContext : the current user (to guess senderID)
     * @param usersID : the list of receivers ID
     * @param groupsID : the list of groups ID
     * @param key : the Notification ID
     * @param data : The NLS data argument
     * @return a JSon Object to be sent
     */
    public static JsonObject createSystemNotif(Context currentContext, StringList usersID, StringList groupsID, String key, JsonObjectBuilder data) {
        String pid = currentContext.getTenant();

        // The tenant of the context is used as the platform ID.
        return createSystemNotif(pid, usersID, groupsID, key, data);
    }

    /**
     * Create System Message to send to Notification Service
     * 
     * @param context : the current user (to guess senderID)
     * @param usersID : the list of receivers ID
     * @param key : the Notification ID
     * @param data : The NLS data argument
     * @return a JSon Object to be sent
     */
    public static JsonObject createSystemNotif(Context context, StringList usersID, String key, JsonObjectBuilder data) {
        String pid = context.getTenant();
        StringList groupsID = null;

        return createSystemNotif(pid, usersID, groupsID, key, data);
    }

    /**
     * Create System Message to send to Notification Service
     * 
     * @param pid : the current plaform ID (to guess senderID)
     * @param usersID : the list of receivers ID
     * @param key : the Notification ID
     * @param data : The NLS data argument
     * @return a JSon Object to be sent
     */
    public static JsonObject createSystemNotif(String pid, StringList usersID, String key, JsonObjectBuilder data) {
        StringList groupsID = null;

        return createSystemNotif(pid, usersID, groupsID, key, data);
    }

    /**
     * Create System Message to send to Notification Service
     * 
     * @param pid : the current plaform ID (to guess senderID)
     * @param usersID : the list of receivers ID
     * @param groupsID : the list of groups ID
     * @param key : the Notification ID
     * @param data : The NLS data argument
     * @return a JSon Object to be sent
     */
    public static JsonObject createSystemNotif(String pid, StringList usersID, StringList groupsID, String key, JsonObjectBuilder data) {

        // Null user or group lists give empty target arrays.
        JsonArrayBuilder groups_target = Json.createArrayBuilder();
        JsonArrayBuilder user_target = Json.createArrayBuilder();

        if (null != usersID) {
            usersID.forEach(e -> {
                user_target.add(e);
            });
        }

        if (null != groupsID) {
            groupsID.forEach(e -> {
                groups_target.add(e);
            });
        }
        String platformID = pid;
        // Adds the tenant into the caller's data builder, which is modified by this call.
        data.add("tenant", platformID);
        JsonObjectBuilder message = Json.createObjectBuilder();
        JsonArrayBuilder actionsArray = Json.createArrayBuilder();
        JsonObjectBuilder optionsArray = Json.createObjectBuilder();
        optionsArray.add("type", "system");
        JsonObjectBuilder eventsArray = Json.createObjectBuilder();
        JsonObjectBuilder optionsEventsArray = Json.createObjectBuilder();
        optionsEventsArray.add("type", "bus");
        JsonObjectBuilder optionsOptionsEventsArray = Json.createObjectBuilder();

        // The notification key becomes the bus topic, while the service notificationID is always
        // share.setting.
        optionsOptionsEventsArray.add("topic", key);
        optionsOptionsEventsArray.add("data", data);
        optionsEventsArray.add("options", optionsOptionsEventsArray);
        eventsArray.add("event", optionsEventsArray);
        optionsArray.add("options", eventsArray);
        actionsArray.add(optionsArray);
        message.add("actions", actionsArray);
        return Json.createObjectBuilder()
                .add("items", Json
                        .createArrayBuilder()
                        .add(Json
                                .createObjectBuilder()
                                .add("type",
                                        "NOTIF_SYSTEM").add("users_target", user_target)
                                .add("users_groups", groups_target).add("message", message)
                                .add("service",
                                        Json.createObjectBuilder().add("appID", "X3DDRIV_AP")
                                                .add("notificationID", "share.setting"))
                                .add("platformID", platformID)))
                .build();
    }

    private static String getScpresUrlForNotif(String driveID) {
    	return String.format("?token=%s", driveID);
    }
    
    /**
     * The fragment is URL-encoded twice (%252F for /), and %25252F is a slash encoded three times
     * inside the mimetype.
     */
    private static String getDriveURLForNotif(String pid, String sobid, boolean preview) {
        String content = preview ? "preview" : "content";
        return "/#app:X3DDRIV_AP/content:granted-" + pid + "=true&firstlyLoading=false&saved-fragment=drives%252F"
                + pid + "%252Fmimetype%252Ftext%25252Fdirectory%252Finode%252F" + sobid + "%252F" + content;
    }

	private static String formatRemainingDays(String expDate) {
		LocalDateTime dateExp = LocalDateTime.parse(expDate, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		LocalDateTime currentDate = LocalDateTime.now();
		// The day count adds 1 so that a partial final day counts. For example, an expiry 36 hours
		// ahead gives 1 whole day, plus 1, so 2.
		return Long.toString(ChronoUnit.DAYS.between(currentDate, dateExp) + 1);
	}
}
