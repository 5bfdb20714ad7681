/*
 * Shares a drive file with a group, changes the group's right on it, or withdraws it, through add,
 * edit and remove. Each of these reads its inputs from a key map and works inside one update
 * transaction on the shared context. The file ids to act on come from getShareObjects: either the
 * given id alone or, when the expand flag is set, the ids found by expanding the CAD file. Those
 * ids are passed to the access-rights authoring service with the group URI. Sharing and editing
 * then send notifications and may fill the authorized actions with getActions, while removing also
 * takes the file out of the drives of members left with no access. Any failure aborts the
 * transaction and is rethrown, wrapped in MatrixException unless it is a duplicated-CAD exception.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveGroup;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.matrixone.apps.domain.util.ContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class gives the accessright of a driveNode on a specified group
 */
public class X3DDriveAccessGroup extends X3DDriveAccessGroupAdaptor {

	/**
	 * Set from the "expand" key by add, edit and remove, where Boolean.parseBoolean turns it on
	 * only for "true" in any case; a missing key leaves the earlier value, since the field lives
	 * as long as the object.
	 */
	private boolean _withExpand = false;

	public X3DDriveAccessGroup(Context context) {
		super(context);
	}

	@Override
	public String add(Map in) throws MatrixException {
		String driveFileID = "";
		HttpServletRequest request = null;
		String message = "";
		boolean withActions = false;

		// Get the informations
		Set<?> keys = in.keySet();
		Iterator<?> itr = keys.iterator();

		String key;
		// Keys are matched one at a time, so their order in the map does not matter and unknown
		// keys are ignored; "withactions" counts only when it equals "TRUE" ignoring case.
		while (itr.hasNext()) {
			key = (String) itr.next();

			if ("physicalid".equals(key))
				driveFileID = (String) in.get(key);

			else if ("uri".equals(key))
				_groupURI = (String) in.get(key);

			else if ("expand".equals(key))
				_withExpand = (Boolean.parseBoolean((String) in.get(key)));

			else if ("accessright".equals(key)) {
				// The parsed right is both what shareObject grants to the group and the group
				// right that getActions compares against.
				_accessright = ENODriveServices.getAccessRightFromString((String) in.get(key));
			}

			else if ("message".equals(key)) {
				message = (String) in.get(key);
			}

			else if ("request".equals(key)) {

				request = (HttpServletRequest) in.get(key);
			} else if ("withactions".equals(key)) {
				withActions = "TRUE".equalsIgnoreCase((String) in.get(key));
			}
		}

		_trace.debug("Object ID : " + driveFileID);
		_trace.debug("Group ID : " + _physicalid);
		_trace.debug("Group URI : " + _groupURI);

		IX3DDriveNodeFactory xdriveNodeFactory = X3DDriveFactoryService.getNodeFactory();

		// If the id is not valid
		if (driveFileID.isEmpty()) {
			// Without a file id nothing is shared and null is returned.
			return null;
		}

		_trace.debug("Do the share");

		try {

			IX3DDriveNode fileObject = null;
			IX3DDriveGroup parent = null;

			boolean allowed = false;
			EAccessRight calculatedAR = EAccessRight.none;

			// Update transaction: the share and the reads of owner and calculated right are
			// committed together, and both catch blocks abort it on failure.
			_context.start(true);

			// We share this file with the group
			shareObject(driveFileID, request.getSession());

			parent = getGroup();

			_trace.debug("Share is done");

			// The node is fetched inside the transaction after the share; it is also the object
			// the share notification describes.
			fileObject = xdriveNodeFactory.getDriveNode(_context,
					IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, driveFileID);

			if (withActions) {

				// Check whether the user owns the file
				fileObject.open(_context);

				String user = _context.getUser();

				String owner = fileObject.getInfo(_context, "owner");

				// Ownership compares user names ignoring case; an owner gets share actions in
				// getActions even without a sharing right.
				if (user.equalsIgnoreCase(owner))
					allowed = true;

				// Get the calculated access right (ak) of this object
				calculatedAR = ENODriveServices.getCalculatedAccessRight(_context, fileObject);

				fileObject.close(_context);
			}

			// The notifications and group details below run after the commit, so the share is
			// stored before anyone is told of it.
			_context.commit();

			_trace.debug("Commit is done");

			// Send the "share" notification
			sendNotification(false, parent, fileObject, _accessright, message);

			// Get the common informations of the group
			getBasics(_context, parent);

			// getActions only fills _actions from the values read before the commit, and getJson
			// then outputs them as the "actions" array.
			if (withActions)
				// Get the actions authorized on this file
				getActions(calculatedAR, allowed);

			parent.close(_context);
		} catch (XDriveDuplicatedCADException e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw e;
		} catch (Exception e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw new MatrixException(e);
		}

		return _physicalid;
	}

	/**
	 * Builds and sends the share message (modify false) or the access-change message (modify true)
	 * for the group; on a share it also notifies the owner when another user shared the file.
	 * Returns whether the group message was sent.
	 */
	private boolean sendNotification(boolean modify, IX3DDriveGroup parent, IX3DDriveNode object, EAccessRight ak,
			String message) throws MatrixException {

		String title = "";
		String type = "document";
		String file = "";
		boolean isDriveFile = false;

		// A failed lookup is only logged, leaving title and file empty and type "document", so a
		// message is still built and sent.
		try {
			// Get informations about this object
			StringList selects = new StringList(3);
			selects.add("attribute[Title]");
			selects.add("type");
			selects.add("physicalid");

			Map<?, ?> objectWS = object.getInfo(_context, selects);

			title = (String) objectWS.get("attribute[Title]");
			type = (String) objectWS.get("type");
			file = (String) objectWS.get("physicalid");

			// isDriveFile is true only when the type reads "DriveFile", ignoring case.
			isDriveFile = "DriveFile".equalsIgnoreCase(type.toLowerCase(_context.getLocale()));
		} catch (Exception ex) {
			_trace.error("Object not found", ex);
		}

		String objectID = file;

		// Format the message as 'message'; an empty message becomes a blank
		if (null != message) {
			// A null message, as passed by edit, is left null and is not quoted.
			if ("".equals(message))
				message = " ";
			else
				message = "'" + message + "'";
		}

		JsonObject notifMsg = null;

		if (modify) {
			// Only the access-change message carries the right, turned back into its string form.
			String ar = ENODriveServices.getStringFromAccessRight(ak);

			notifMsg = ENODriveNotificationServices.createChangeAccessGroupMessage(_context, _groupURI, title, ar,
					objectID, isDriveFile, message);
		} else {
			notifMsg = ENODriveNotificationServices.createShareGroupMessage(_context, _groupURI, title, objectID,
					isDriveFile, message);
		}

		boolean bNotifSent = ENODriveNotificationServices.sendSingleNotification(notifMsg.toString());

		// The owner notice is sent only on a share, never on a right change.
		if (!modify) {
			String ownerID = object.getInfo(_context, "owner");

			// Notify the drive owner when someone else shares the file
			if (!_context.getUser().equals(ownerID)) {
				JsonObject notifMsgToOwner = ENODriveNotificationServices.createReshareMessageForOwner(_context, ownerID,
						title, objectID, isDriveFile);

				ENODriveNotificationServices.sendSingleNotification(notifMsgToOwner.toString());

			}
		}

		return bNotifSent;
	}

	@Override
	public boolean edit(Map in) throws MatrixException {
		// Get the document ID
		String id = "";
		HttpServletRequest request = null;
		boolean withActions = false;

		// Get the informations
		Set<?> keys = in.keySet();
		Iterator<?> itr = keys.iterator();

		String key;
		while (itr.hasNext()) {
			key = (String) itr.next();

			// Unlike add, edit reads the group id from "id" and does not read "uri", so _groupURI
			// must already be set when shareObject uses it.
			if ("physicalid".equals(key))
				id = (String) in.get(key);

			else if ("id".equals(key))
				_physicalid = (String) in.get(key);

			else if ("expand".equals(key))
				_withExpand = (Boolean.parseBoolean((String) in.get(key)));

			else if ("accessright".equals(key)) {
				_accessright = ENODriveServices.getAccessRightFromString((String) in.get(key));
			}

			else if ("request".equals(key)) {

				request = (HttpServletRequest) in.get(key);
			} else if ("withactions".equals(key)) {
				withActions = "TRUE".equalsIgnoreCase((String) in.get(key));
			}
		}

		// If the id is not valid
		if (id.isEmpty() || _physicalid.isEmpty())
			return false;

		// Both the file id and the group id are needed; if either is empty, false is returned
		// before any transaction starts.
		try {
			IX3DDriveNode fileObject = null;
			IX3DDriveGroup parent = null;

			boolean allowed = false;

			IX3DDriveNodeFactory xdriveNodeFactory = X3DDriveFactoryService.getNodeFactory();

			fileObject = xdriveNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT,
					id);

			_context.start(true);

			parent = getGroup();

			// The file stays open until after the notification. The right change itself is done by
			// sharing the file again with the new _accessright.
			fileObject.open(_context);

			EAccessRight calculatedAR = EAccessRight.none;

			short version = 0;

			// We share this file with the group
			shareObject(id, request.getSession());

			// Here getActions runs before the commit, inside the transaction, unlike in add.
			if (withActions) {
				String user = _context.getUser();

				String owner = fileObject.getInfo(_context, "owner");

				if (user.equalsIgnoreCase(owner))
					allowed = true;

				// Get the calculated access right (ak) of this object
				calculatedAR = ENODriveServices.getCalculatedAccessRight(_context, fileObject);

				// Get the actions authorized on this file
				getActions(calculatedAR, allowed);
			}

			_context.commit();

			// modify true selects the access-change message, and the null message skips quoting.
			sendNotification(true, parent, fileObject, _accessright, null);

			getBasics(_context, parent);
			parent.close(_context);
			fileObject.close(_context);
		} catch (XDriveDuplicatedCADException e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw e;
		} catch (Exception e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw new MatrixException(e);
		}

		return true;
	}

	@Override
	public boolean remove(Map in) throws MatrixException {
		// Get the document ID
		String id = "";
		HttpServletRequest request = null;

		// Get the informations
		Set<?> keys = in.keySet();
		Iterator<?> itr = keys.iterator();

		String key;
		while (itr.hasNext()) {
			key = (String) itr.next();

			if ("physicalid".equals(key))
				id = (String) in.get(key);

			else if ("id".equals(key))
				_physicalid = (String) in.get(key);

			else if ("expand".equals(key))
				_withExpand = (Boolean.parseBoolean((String) in.get(key)));

			else if ("request".equals(key)) {

				request = (HttpServletRequest) in.get(key);
			}
		}

		// If the id is not valid
		if (id.isEmpty() || _physicalid.isEmpty())
			return false;

		// Same input rules as edit, but no access right is read, since the group loses its share.
		try {
			IX3DDriveNode fileObject = null;
			IX3DDriveGroup parent = null;

			IX3DDriveNodeFactory xdriveNodeFactory = X3DDriveFactoryService.getNodeFactory();

			fileObject = xdriveNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT,
					id);

			// Unsharing and the clean-up of members' drives happen in one transaction, so a
			// failure in either aborts both.
			_context.start(true);

			parent = getGroup();

			fileObject.open(_context);

			// We unshare this file with the group
			unshareObject(id, request.getSession(), parent);

			_context.commit();

			parent.close(_context);
			fileObject.close(_context);
		} catch (XDriveDuplicatedCADException e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw e;
		} catch (Exception e) {
			_trace.error("Fail to share", e);
			_context.abort();
			throw new MatrixException(e);
		}

		return true;
	}

	/**
	 * Grants _accessright to the single group _groupURI on each id from getShareObjects; the same
	 * one-element group list is reused for every call.
	 */
	private void shareObject(String fileID, HttpSession session) throws Exception {
		// Get the STC service
		IAccessRightsAuthoringServices servicesSTC = AccessRightsServicesProvider
				.getAccessRightsAuthoringServices(session);

		// Set the groups list ID
		List<String> groupIDs = new ArrayList<>();
		groupIDs.add(_groupURI);

		// Get the files to share with the group (the file and, when expanded, its CAD children)
		Collection<String> files = getShareObjects(fileID);

		for (String file : files) {
			servicesSTC.shareObjectWithGroups(_context, file, groupIDs, _accessright);
		}
	}

	private void unshareObject(String fileID, HttpSession session, IX3DDriveGroup parent) throws Exception {
		// Get the STC service
		IAccessRightsAuthoringServices servicesSTC = AccessRightsServicesProvider
				.getAccessRightsAuthoringServices(session);

		// Set the groups list ID
		List<String> groupIDs = new ArrayList<>();
		groupIDs.add(_groupURI);

		// Get the files to unshare with the group (the file and, when expanded, its CAD children)
		List<String> files = new ArrayList<>(getShareObjects(fileID));

		// The ids were copied into a list above because removeAllFromDrive pairs each position
		// with the access right returned at the same position.
		for (String file : files) {
			servicesSTC.unshareObjectWithGroups(_context, file, groupIDs);
		}

		// Remove the files from the drives of the group members who lost all access
		removeAllFromDrive(files, parent);
	}

	private Collection<String> getShareObjects(String mainFileID) throws Exception {
		// A HashSet drops duplicates, so the main file listed again by the expansion is shared
		// only once.
		Collection<String> files = new HashSet<>();
		if (_withExpand) {
			try {
				// Expand the CAD file to get the list of files to share
				ENOCSSearchServices searchServices = new ENOCSSearchServices(_context);
				X3DDriveCADServices cadServices = new X3DDriveCADServices(searchServices);

				// The ids to share are the keys of the entries held by element 0 of the expansion
				// result, which include mainFileID.
				for (Object entry : ((Map) cadServices.expandCADFile(mainFileID, mainFileID, "true")[0]).values()) {
					files.add((String) ((Map.Entry) entry).getKey());
				}
			} catch (XDriveDuplicatedCADException e) {
				throw e;
			} catch (Exception e) {
				files.add(mainFileID);
			}
		} else {
			files.add(mainFileID);
		}

		return files;
	}

	/**
	 * Asks the navigation service for each group member's sharing right on every file, and per
	 * file gathers the members whose right is null or none; those members then have the file
	 * removed from their drives. Example: members a and b on files f1, f2 with rights a → [none,
	 * read] and b → [edit, null] give f1 → [a] and f2 → [b].
	 */
	private void removeAllFromDrive(List<String> filesIDs, IX3DDriveGroup parent) throws Exception {
		// The pushed context is popped on the normal path and in the catch block, where the
		// failure is rethrown wrapped.
		ContextUtil.pushContext(_context);
		try {
			Map<String, StringList> mapUsersToRemove = new HashMap<>();
			StringList members = parent.getMembers(_context);
			// With no members, nothing is looked up or removed.
			if (members.size() > 0) {
				IAccessRightsNavigationServices servicesNACS = AccessRightsServicesProvider
						.getAccessRightsNavigationServices();
				for (Iterator<?> iterator = members.iterator(); iterator.hasNext();) {
					String member = (String) iterator.next();
					List<?> listAccess = servicesNACS.getSharingAccess(_context, member, filesIDs);
					for (int i = 0; i < filesIDs.size(); i++) {
						// The i-th returned right is read as the member's right on the i-th file
						// id.
						EAccessRight ar = (EAccessRight) listAccess.get(i);
						String fileID = filesIDs.get(i);
						if (null == ar || EAccessRight.none.equals(ar)) {
							// getOrDefault followed by put starts a list the first time a file
							// gets a member and extends it afterwards.
							StringList users = mapUsersToRemove.getOrDefault(fileID, new StringList());
							users.add(member);
							mapUsersToRemove.put(fileID, users);
						}
					}
				}

				if (!mapUsersToRemove.isEmpty()) {
					IX3DDriveNodeFactory xdriveNodeFactory = X3DDriveFactoryService.getNodeFactory();
					for (String fileID : mapUsersToRemove.keySet()) {
						StringList users = mapUsersToRemove.get(fileID);
						if (null != users && !users.isEmpty()) {
							IX3DDriveNode fileObject = xdriveNodeFactory
									.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, fileID);
							fileObject.open(_context);
							fileObject.removeFromDrives(_context, users);
							fileObject.close(_context);
						}
					}
				}
			}
		} catch (Exception e) {
			ContextUtil.popContext(_context);
			throw new MatrixException(e);
		}
		ContextUtil.popContext(_context);
	}
}
