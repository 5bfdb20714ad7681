package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory.EX3DDriveTypeNode;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.fcs.mcs.Checkout;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static helpers shared by the drive model and web services: the user's root, trash and favorite
 * folders, access rights, person names, quotas, naming checks and file kinds.
 */
public class ENODriveServices {

	private static XLogger _log = XLoggerFactory.getXLogger(ENODriveServices.class);

	/**
	 * Select of the root folders the object is added to (Added Shared Content).
	 */
	private static final String SELECT_ADDED_TO = "from[Added Shared Content].to.physicalid";

	/**
	 * Size of one megabyte, the unit of the stored quotas.
	 */
	private static final long MEGABYTE = 1024L * 1024L;

	/**
	 * Characters a Windows file name cannot hold.
	 */
	private static final String WINDOWS_FORBIDDEN_CHARS = "\\/:*?\"<>|";

	/**
	 * Aborts the transaction of the context when one is active; a failed abort is only logged.
	 * 
	 * @param context the user context
	 */
	public static void abortTransaction(Context context) {
		try {
			if (context.isTransactionActive()) {
				context.abort();
			}
		} catch (Exception e) {
			_log.error("Fail to abort the transaction", e);
		}
	}

	/**
	 * Returns the physical id of the root folder of the context user, made on first use.
	 * 
	 * @param context the user context
	 * @return the root folder id, "" when it can't be found nor made
	 */
	public static String getRootFolderID(Context context) {
		IX3DDriveRootNode root = (IX3DDriveRootNode) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
		String id = root.getRootNodeID(context, context.getUser());
		if (null == id || id.isEmpty()) {
			try {
				id = root.create(context, null, null, null, null, null, context.getUser(), null);
				if (null != id) {
					// The client dates are set only when the root was just made, not when an
					// existing one was found.
					root.updateClientCreated(context);
					root.updateClientModified(context);
				}
			} catch (MatrixException e) {
				_log.error("Fail to create the root folder", e);
				id = null;
			}
		}
		// The empty string, not null, lets callers such as isAddedTo call isEmpty without a null
		// check.
		return null == id ? "" : id;
	}

	/**
	 * Returns the physical id of the trash folder of the context user.
	 * 
	 * @param context the user context
	 * @return the trash folder id, null when it can't be found nor made
	 * @throws MatrixException
	 */
	public static String getTrashID(Context context) throws MatrixException {
		IX3DDriveTrashNode trash = getTrashFolder(context);
		return null == trash ? null : trash.getPhysicalId(context);
	}

	/**
	 * Returns the trash folder of the context user, opened, made on first use.
	 * 
	 * @param context the user context
	 * @return the trash folder, null when it can't be found nor made
	 */
	public static IX3DDriveTrashNode getTrashFolder(Context context) {
		IX3DDriveTrashNode trash = (IX3DDriveTrashNode) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVETRASH, "");
		if (null == trash.getTrashNode(context, context.getUser())) {
			try {
				if (null == trash.create(context, null, null, null, null, null, context.getUser(), null)) {
					return null;
				}
			} catch (MatrixException e) {
				_log.error("Fail to create the trash folder", e);
				return null;
			}
		}
		return trash;
	}

	/**
	 * Returns the favorite folder of the context user, opened, made on first use.
	 * 
	 * @param context the user context
	 * @return the favorite folder, null when it can't be found nor made
	 * @throws MatrixException
	 */
	public static IX3DDriveFavoriteNode getFavoriteFolder(Context context) throws MatrixException {
		IX3DDriveFavoriteNode favorite = (IX3DDriveFavoriteNode) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEFAVORITE, "");
		if (null == favorite.getFavoriteNode(context, context.getUser())) {
			if (null == favorite.create(context, null, null, null, null, null, context.getUser(), null)) {
				return null;
			}
		}
		return favorite;
	}

	/**
	 * Fills ids with the node itself then each folder above it, up to the top of its tree (the
	 * trash folder for a trashed object).
	 * 
	 * @param context the user context
	 * @param node the opened node
	 * @param ids receives the physical ids
	 * @return the position in ids of the highest object added to the My Drive of the context
	 *         user, -1 when none is
	 * @throws MatrixException
	 */
	public static int getListOfParentIds(Context context, IX3DDriveNode node, StringList ids) throws MatrixException {
		return getListOfParentIds(context, node, ids, new StringList());
	}

	/**
	 * Same as above, also filling titles with the title of each folder above the node, nearest
	 * first: the path the node is in.
	 */
	public static int getListOfParentIds(Context context, IX3DDriveNode node, StringList ids, StringList titles) throws MatrixException {
		final String rootFolderId = getRootFolderID(context);
		StringList selects = new StringList(3);
		selects.add("physicalid");
		selects.add("attribute[Title]");
		selects.add(SELECT_ADDED_TO);

		Map info = node.getInfo(context, selects);
		ids.add((String) info.get("physicalid"));
		// Index 0 is the node itself, so a node added directly to My Drive starts at level 0.
		int level = isAddedTo(info.get(SELECT_ADDED_TO), rootFolderId) ? 0 : -1;

		// A trashed object, or the folder above it that was trashed, hangs from the trash folder
		ExpansionIterator parents = node.getExpansionIterator(context, "Drive Content,Trashed Content", "DriveFolder", selects, null, false, true, (short) 0, "", "", (short) 0,
				(short) 0);
		try {
			while (parents.hasNext()) {
				BusinessObjectWithSelect parent = ((RelationshipWithSelect) parents.next()).getTarget();
				if (null != parent) {
					ids.add(parent.getSelectData("physicalid"));
					// Titles hold only the folders above the node, so titles.get(i) belongs to
					// ids.get(i + 1).
					titles.add(parent.getSelectData("attribute[Title]"));
					if (isAddedTo(parent.getSelectDataList(SELECT_ADDED_TO), rootFolderId)) {
						// The index is that of the parent just added, and later matches overwrite
						// it, so the highest added folder wins. For node, A, B with A and B both
						// added, level ends as 2.
						level = ids.size() - 1;
					}
				}
			}
		} finally {
			parents.close();
		}
		return level;
	}

	/**
	 * Tells whether a value of the Added Shared Content select, one id or a list, holds the root
	 * folder id.
	 */
	private static boolean isAddedTo(Object addedTo, String rootFolderId) {
		// An empty root id, as getRootFolderID gives when the root can't be found nor made, never
		// matches, so nothing counts as added.
		if (rootFolderId.isEmpty() || null == addedTo) {
			return false;
		}
		// The select gives a List when the object is added to several roots and a single String
		// otherwise.
		return (addedTo instanceof List) ? ((List) addedTo).contains(rootFolderId) : rootFolderId.equals(addedTo);
	}

	/**
	 * Names the root an object is shown under, from its parents ids.
	 * 
	 * @param parentIds the object then its parents, may be null when unknown
	 * @param rootFolderId the root folder of the context user
	 * @param trashId the trash folder of the context user
	 * @param addedToMyDrive whether the object is in a tree added to My Drive
	 * @return DSROOT, TRASH, ADDTOMYDRIVE or SHAREDWITHME, "" when nothing tells it
	 */
	public static String getObjectRoot(StringList parentIds, String rootFolderId, String trashId, boolean addedToMyDrive) {
		// An added tree's parents reach the root through the Added Shared Content link, a kind of
		// Drive Content, so being added is tested first.
		if (addedToMyDrive) {
			return ENODriveConstants.DRIVE_ROOT_ADDED;
		}
		if (null != parentIds) {
			// The root is tested before the trash, so an id list holding both reports DSROOT.
			if (null != rootFolderId && parentIds.contains(rootFolderId)) {
				return ENODriveConstants.DRIVE_ROOT_ID;
			}
			if (null != trashId && parentIds.contains(trashId)) {
				return ENODriveConstants.DRIVE_TRASH;
			}
		}
		// A null list means the parents are unknown and gives ""; an empty or unmatched list means
		// the object came through a share.
		return null == parentIds ? "" : ENODriveConstants.DRIVE_ROOT_SHAREDWITHME;
	}

	/**
	 * Access right of the context user on an object given by its physical id.
	 */
	public static EAccessRight getCalculatedAccessRight(Context context, String objectId) throws MatrixException {
		IX3DDriveNode node = X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVECONTENT, objectId);
		if (null == node) {
			throw new MatrixException("No drive object " + objectId);
		}
		try {
			node.open(context);
		} catch (MatrixException e) {
			// A folder the user may not open, such as the one above a folder shared with him, gives him no right
			return EAccessRight.none;
		}
		return getCalculatedAccessRight(context, node);
	}

	/**
	 * Access right of the context user on an opened node.
	 */
	public static EAccessRight getCalculatedAccessRight(Context context, IX3DDriveNode node) throws MatrixException {
		StringList parentIds = new StringList();
		getListOfParentIds(context, node, parentIds);
		return getCalculatedAccessRight(context, parentIds);
	}

	/**
	 * Access right of the context user on an object: the owner holds every right, anyone else the
	 * highest right shared on the object or on a folder above it, read_share and edit together
	 * giving edit_share.
	 * 
	 * @param context the user context
	 * @param parentIdsToRoot the object then its parents, as filled by getListOfParentIds
	 * @return the right, none when nothing is shared
	 * @throws MatrixException
	 */
	public static EAccessRight getCalculatedAccessRight(Context context, StringList parentIdsToRoot) throws MatrixException {
		EAccessRight right = EAccessRight.none;
		if (null == parentIdsToRoot || parentIdsToRoot.isEmpty()) {
			return right;
		}
		IX3DDriveNode node = X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVECONTENT, parentIdsToRoot.get(0));
		// Only the first id, the object itself, is tested for ownership: the owner gets edit_share
		// without the shares being read, even when the object lies in a folder owned by someone
		// else.
		if (null != node && context.getUser().equals(node.getInfo(context, "owner"))) {
			return EAccessRight.edit_share;
		}
		List<EAccessRight> rights;
		try {
			// Any failure of the sharing service comes out as a MatrixException, so callers catch
			// one exception type.
			rights = AccessRightsServicesProvider.getAccessRightsNavigationServices().getSharingAccess(context, parentIdsToRoot);
		} catch (Exception e) {
			throw new MatrixException(e);
		}
		for (EAccessRight shared : rights) {
			if (null == shared) {
				continue;
			}
			EAccessRight combined = (shared.toInt() > right.toInt()) ? shared : right;
			// Any pair whose values multiply to 6 becomes edit_share, whichever of the two ranks
			// higher; every other pair keeps the higher value. Null entries from the sharing
			// service are skipped rather than lowering the right.
			if (shared.toInt() * right.toInt() == 6) {
				combined = EAccessRight.edit_share;
			}
			right = combined;
		}
		return right;
	}

	/**
	 * Returns the full name of a person, first then last name, or the user name when the person
	 * has none.
	 * 
	 * @param context the user context
	 * @param userName the person name
	 * @param cache names already found, by user name; may be null
	 * @return the full name
	 */
	public static String getPersonFullName(Context context, String userName, Map<String, String> cache) {
		if (null == userName || userName.isEmpty()) {
			return "";
		}
		if (null != cache && cache.containsKey(userName)) {
			return cache.get(userName);
		}
		String fullName = userName;
		try {
			IX3DDrivePerson person = (IX3DDrivePerson) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEPERSON, "");
			person.getPerson(context, userName);
			StringList selects = new StringList(2);
			selects.add(IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_FIRSTNAME);
			selects.add(IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_LASTNAME);
			Map names = person.getInfo(context, selects);
			// The trim drops the space when one name is missing. When both are missing the result
			// is empty and the user name is kept.
			String name = (names.getOrDefault(IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_FIRSTNAME, "") + " " + names.getOrDefault(IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_LASTNAME, "")).trim();
			if (!name.isEmpty()) {
				fullName = name;
			}
		} catch (MatrixException e) {
			_log.debug("No person " + userName);
		}
		if (null != cache) {
			// The fallback user name is cached too, so a person who can't be found is not looked
			// up again.
			cache.put(userName, fullName);
		}
		return fullName;
	}

	/**
	 * Returns the JSON name of an access right.
	 */
	public static String getStringFromAccessRight(EAccessRight accessRight) {
		switch (accessRight) {
		case read:
			return ENODriveConstants.DRIVE_ACCESS_READ;
		case read_share:
			return ENODriveConstants.DRIVE_ACCESS_READSHARE;
		case edit:
			return ENODriveConstants.DRIVE_ACCESS_EDIT;
		case edit_share:
			return ENODriveConstants.DRIVE_ACCESS_EDITSHARE;
		default:
			// Rights with no JSON constant, such as none, go out under their enum name.
			return accessRight.name();
		}
	}

	/**
	 * Returns the access right of a JSON name, none when the name is unknown.
	 */
	public static EAccessRight getAccessRightFromString(String accessRight) {
		return EAccessRight.fromString(accessRight);
	}

	/**
	 * Returns the URL of the icon of a type.
	 * 
	 * @param context the user context
	 * @param mcsURL the server URL
	 * @param type the business type
	 * @return the icon URL
	 */
	public static String getIcon(Context context, String mcsURL, String type) {
		return mcsURL + "/common/images/icon" + type.replace(" ", "") + ".png";
	}

	/**
	 * Tells whether the owner uses more than his quota.
	 * 
	 * @param context the user context
	 * @param root a root folder node
	 * @param ownerName the owner of the drive
	 * @return true when a quota is set and the usage is above it
	 */
	public static boolean isQuotaExceeded(Context context, IX3DDriveRootNode root, String ownerName) {
		Map<String, Long> quotaAndUsage = root.getQuotaAndUsage(context, ownerName);
		if (!quotaAndUsage.containsKey(IX3DDriveConstants.X3DDRIVE_MODEL_ATTR_USER_QUOTA)) {
			// A root with no quota entry is never over quota.
			return false;
		}
		long quota = getQuotaInByte(context, quotaAndUsage.get(IX3DDriveConstants.X3DDRIVE_MODEL_ATTR_USER_QUOTA));
		// A quota of 0 bytes counts as set, so any usage above 0 exceeds it.
		return quota >= 0 && quotaAndUsage.get(IX3DDriveConstants.X3DDRIVE_MODEL_ATTR_USER_USAGE) > quota;
	}

	/**
	 * Converts a stored quota, in megabytes, to bytes; -1 stands for the default quota of the
	 * control center.
	 * 
	 * @param context the user context
	 * @param storedQuota the quota of the root folder
	 * @return the quota in bytes, -1 when there is none
	 */
	public static long getQuotaInByte(Context context, long storedQuota) {
		long quota = storedQuota;
		if (quota < 0) {
			try {
				// A negative stored quota is replaced by the control center value. A value that is
				// not a number means no quota, not a default of zero.
				quota = Long.parseLong(ENODriveConfigServices.getConfigProperty(context, ENODriveConstants.DRIVE_CONTROLCENTER_QUOTA).trim());
			} catch (NumberFormatException e) {
				return -1L;
			}
		}
		// The stored value is in megabytes: 500 gives 500 * 1048576 = 524288000 bytes. Any
		// negative result, stored or configured, means no quota.
		return (quota < 0) ? -1L : quota * MEGABYTE;
	}

	/**
	 * Asks the file server for a ticket to download checked-in files; the arrays are parallel, one
	 * entry per file, as given by getCheckoutInfo.
	 * 
	 * @param context the user context
	 * @param objectIds the physical ids of the objects holding the files
	 * @param fileNames the file names
	 * @param formats the format of each file
	 * @param locks whether to lock each file; files are not locked by a download
	 * @param paths the folder of each file inside the zip, may be null
	 * @param zip whether the files come as one zip
	 * @param zipName the name of the zip
	 * @param format a format to take every file in, "" for the format of each file
	 * @return "action", the URL to download from, and "ticket"
	 */
	public static Map checkout(Context context, String[] objectIds, String[] fileNames, String[] formats, String[] locks, String[] paths, boolean zip,
			String zipName, String format) {
		String[] fileFormats = formats;
		if (null != format && !format.isEmpty()) {
			// The array is sized from objectIds so that it stays parallel to fileNames and paths.
			fileFormats = new String[objectIds.length];
			Arrays.fill(fileFormats, format);
		}
		return Checkout.doIt(context, objectIds, fileNames, fileFormats, paths, zip, zipName);
	}

	/**
	 * Records an interaction of a user with a file in his recents; an interaction already
	 * recorded is updated.
	 * 
	 * @param context the user context
	 * @param file the opened file
	 * @param userName the user
	 * @param interaction the kind of interaction
	 * @throws MatrixException
	 */
	public static void addToRecent(Context context, IX3DDriveFile file, String userName, IX3DDriveConstants.EX3DDRIVE_INTERACTION interaction) throws MatrixException {
		ContextUtil.pushContext(context);
		try {
			StringList objectSelects = new StringList(1);
			objectSelects.add("name");
			StringList relationshipSelects = new StringList(1);
			relationshipSelects.add("id");
			String connectionId = null;
			ExpansionIterator persons = file.getExpansionIterator(context, IX3DDriveConstants.X3DDRIVE_MODEL_RELATIONSHIP_RECENT, IX3DDriveConstants.X3DDRIVE_MODEL_TYPE_PERSON,
					objectSelects, relationshipSelects, true, false, (short) 1, "name=='" + userName + "'", "", (short) 0, (short) 0);
			while (persons.hasNext()) {
				// When several links match, the last one read is kept. It stays null when none
				// match, and addRecentAction then gets null.
				connectionId = ((RelationshipWithSelect) persons.next()).getSelectData("id");
			}
			persons.close();
			file.addRecentAction(context, userName, interaction, connectionId, true);
		} finally {
			// The context pushed above is popped even when recording fails, so the caller gets its
			// own context back.
			ContextUtil.popContext(context);
		}
	}

	/**
	 * Rejects a name that can't be a Windows file name.
	 * 
	 * @param context the user context
	 * @param name the name
	 * @param otherForbiddenChars more characters to reject, may be null
	 * @throws XDriveNamingException when the name is empty, too long or holds a forbidden character
	 */
	public static void checkWindowsNameForbiddenChar(Context context, String name, String otherForbiddenChars) throws XDriveNamingException {
		if (null == name || name.trim().isEmpty()) {
			throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_IS_EMPTY);
		}
		// The limit counts Java chars, so a character outside the Basic Multilingual Plane takes
		// two of the 255.
		if (name.length() > 255) {
			throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_TOO_LONG);
		}
		String forbidden = WINDOWS_FORBIDDEN_CHARS + (null == otherForbiddenChars ? "" : otherForbiddenChars);
		for (char c : name.toCharArray()) {
			// Characters below a space, the control characters 0 to 31, are rejected as well as
			// the listed ones.
			if (c < ' ' || forbidden.indexOf(c) != -1) {
				throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.FORBIDDEN_CHAR);
			}
		}
		// A trailing dot or space is refused. Leading spaces are allowed; the trim above is used
		// only for the emptiness test.
		if (name.endsWith(".") || name.endsWith(" ")) {
			throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.FORBIDDEN_CHAR);
		}
	}

	/**
	 * Rejects a title already used in a folder.
	 * 
	 * @param context the user context
	 * @param folder the opened folder
	 * @param title the title
	 * @param objectId an object that may keep the title, may be null
	 * @throws MatrixException XDriveNamingException when another object of the folder has the title
	 */
	public static void checkNewObjectIsUniqueInFolder(Context context, IX3DDriveFolder folder, String title, String objectId) throws MatrixException {
		if (null != folder.getIdOfDocumentOfSubFolderIfExists(context, folder, title, objectId)) {
			throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
		}
	}

	/**
	 * Returns the number to add to a title so that a new folder gets a title unique in its parent.
	 * 
	 * @param context the user context
	 * @param parentId the parent physical id, or DSROOT
	 * @param title the wanted title
	 * @return the number, "" when the title is free, null when the parent is not found
	 */
	public static String getUniqueTitleForNewFolder(Context context, String parentId, String title) {
		boolean startTransaction = false;
		try {
			// A transaction is started only when none is active, and only that one is aborted
			// afterwards. An outer transaction is left to its caller.
			startTransaction = !context.isTransactionActive();
			if (startTransaction) {
				// The lookup only reads, so a read-only transaction is used and aborted rather
				// than committed.
				context.start(false);
			}
			// DSROOT is matched ignoring case and stands for the context user's own root folder.
			String folderId = IX3DDriveConstants.X3DDRIVE_MODEL_DSROOT.equalsIgnoreCase(parentId) ? getRootFolderID(context) : parentId;
			IX3DDriveFolder folder = (IX3DDriveFolder) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEFOLDER, folderId);
			folder.open(context);
			return folder.getUniqueTitle(context, title);
		} catch (Exception e) {
			_log.error("Fail to get a unique title in " + parentId, e);
			return null;
		} finally {
			if (startTransaction) {
				abortTransaction(context);
			}
		}
	}

	/**
	 * Checks in a thumbnail made for a file, in its own transaction.
	 * 
	 * @param context the user context
	 * @param objectId the file physical id
	 * @param fileName the name of the thumbnail file
	 * @param receipt the receipt of the uploaded thumbnail
	 * @param mcsURL the server URL
	 * @throws MatrixException
	 */
	public static void commitThumbnail(Context context, String objectId, String fileName, String receipt, String mcsURL) throws MatrixException {
		// This is an update transaction of its own. It fails when the caller already holds one.
		context.start(true);
		try {
			IX3DDriveFile file = (IX3DDriveFile) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEFILE, objectId);
			file.open(context);
			file.commitThumbnail(context, objectId, fileName, receipt);
			context.commit();
		} finally {
			// After a commit no transaction is active and this does nothing. On a failure it rolls
			// back the thumbnail.
			abortTransaction(context);
		}
	}

	/**
	 * Returns the extension of a file.
	 */
	public static String getDocumentExtension(Context context, String objectId) throws MatrixException {
		IX3DDriveNode file = X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEFILE, objectId);
		file.open(context);
		return file.getInfo(context, IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_EXTENSION);
	}

	/**
	 * Returns the text of a drive label in the language of the user.
	 */
	public static String getNLSValue(Context context, String key) {
		return EnoviaResourceBundle.getProperty(context, "emx3DDriveStringResource", context.getLocale(), key);
	}

	/**
	 * Tells whether sharing by link is switched on in the control center.
	 */
	public static boolean isShareByLinkActivated(Context context) {
		return "TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(context, ENODriveConfigServices.AdminConfig.SHAREBYLINK.name));
	}

	/**
	 * Returns the physical id of the guest user of the links, null when there is no such user.
	 */
	public static String getGuestPhysicalID(Context context) throws MatrixException {
		IX3DDrivePerson guest = (IX3DDrivePerson) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEPERSON, "");
		try {
			guest.getPerson(context, ENODriveConstants.DRIVE_GUEST_USER);
		} catch (MatrixException e) {
			_log.debug("No guest user " + ENODriveConstants.DRIVE_GUEST_USER);
			// A missing guest user gives null rather than an exception, so callers can test for
			// it.
			return null;
		}
		return guest.getPhysicalId(context);
	}

	/**
	 * Returns the login of the person with this email address.
	 * 
	 * @param context the user context
	 * @param email the email address
	 * @return the login, "" when no person has the address
	 */
	public static String getPeopleIdFromEmail(Context context, String email) {
		try {
			IX3DDrivePerson person = (IX3DDrivePerson) X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEPERSON, "");
			person = person.getPersonFromEmail(context, email);
			// An unknown address gives "", the same as a lookup failure.
			return null == person ? "" : person.getName();
		} catch (MatrixException e) {
			_log.error("Fail to find the person of " + email, e);
			return "";
		}
	}

	/**
	 * Tells whether the user of the request is a drive administrator.
	 */
	public static boolean isUserAdmin(Context context, HttpServletRequest request) {
		return null != context && PersonUtil.isAdministrator(context);
	}

	/**
	 * Gives the guest user of the links read access to an object shared by link.
	 * 
	 * @param context the user context
	 * @param objectId the physical id of the shared object
	 * @return true when done
	 */
	public static boolean addAccessToUserGuest(Context context, String objectId) {
		return changeAccessOfUserGuest(context, objectId, true);
	}

	/**
	 * Takes back the access of the guest user of the links to an object.
	 * 
	 * @param context the user context
	 * @param objectId the physical id of the shared object
	 * @return true when done
	 */
	public static boolean removeAccessToUserGuest(Context context, String objectId) {
		return changeAccessOfUserGuest(context, objectId, false);
	}

	private static boolean changeAccessOfUserGuest(Context context, String objectId, boolean add) {
		boolean startTransaction = false;
		try {
			startTransaction = !context.isTransactionActive();
			if (startTransaction) {
				context.start(true);
			}
			String guestId = getGuestPhysicalID(context);
			if (null == guestId) {
				throw new MatrixException("No guest user " + ENODriveConstants.DRIVE_GUEST_USER);
			}
			List<String> guest = new ArrayList<>();
			guest.add(guestId);
			if (add) {
				AccessRightsServicesProvider.getAccessRightsAuthoringServices().shareObject(context, objectId, guest, EAccessRight.read);
			} else {
				AccessRightsServicesProvider.getAccessRightsAuthoringServices().unshareObject(context, objectId, guest);
			}
			// The change is committed only when this method started the transaction. Otherwise it
			// stays inside the caller's transaction.
			if (startTransaction) {
				context.commit();
			}
			return true;
		} catch (Exception e) {
			_log.error("Fail to change the guest access to " + objectId, e);
			// On failure only a transaction started here is aborted, and false is returned instead
			// of throwing. A caller's transaction is left open for it to decide.
			if (startTransaction) {
				abortTransaction(context);
			}
			return false;
		}
	}

	/**
	 * Sends again the messages of files whose derived outputs are missing, so that they are made.
	 * 
	 * @param context the user context
	 * @param objectIds the physical ids of the files
	 * @param mcsURL the server URL
	 * @return the ids whose message was sent
	 * @throws XDriveCADException
	 */
	public static JsonArrayBuilder notifyMissingBO(Context context, JsonArray objectIds, String mcsURL) throws XDriveCADException {
		JsonArrayBuilder notified = Json.createArrayBuilder();
		for (JsonString objectId : objectIds.getValuesAs(JsonString.class)) {
			String id = objectId.getString();
			boolean startTransaction = false;
			try {
				// Each file gets its own read-only transaction, so one missing file doesn't stop
				// the others.
				startTransaction = !context.isTransactionActive();
				if (startTransaction) {
					context.start(false);
				}
				IX3DDriveNode file = X3DDriveFactoryService.getNodeFactory().getDriveNode(context, EX3DDriveTypeNode.DRIVEFILE, id);
				file.open(context);
				String extension = file.getInfo(context, IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_EXTENSION);
				String parentId = file.getInfo(context, IX3DDriveConstants.X3DDRIVE_MODEL_SELECT_PARENTID);
				X3DDriveMessagingBusServices.sendAsyncMessage(context, X3DDriveMessagingBusServices.buildMessage(context, mcsURL, id, "updated", extension, parentId).build());
				// Only ids whose message was sent are returned. Files that failed with a
				// MatrixException are logged and left out.
				notified.add(id);
			} catch (MatrixException e) {
				_log.error("No drive file " + id, e);
			} finally {
				if (startTransaction) {
					abortTransaction(context);
				}
			}
		}
		return notified;
	}

	/**
	 * Commits the thumbnail made in the background and tells the user who added the file.
	 * 
	 * @param context the background context, in a transaction
	 * @param objectId the file physical id
	 * @param userName the user who started the change
	 * @throws MatrixException
	 */
	public static void sendThumbnailSystemNotification(Context context, String objectId, String userName) throws MatrixException {
		// The commit comes before the notification, so a failure sending it can't undo the
		// thumbnail.
		if (context.isTransactionActive()) {
			context.commit();
		}
		StringList users = new StringList(1);
		users.add(userName);
		JsonObjectBuilder data = Json.createObjectBuilder();
		data.add("action", "thumbnail");
		data.add("id", objectId);
		ENODriveNotificationServices.sendSingleNotification(ENODriveNotificationServices.createSystemNotif(context, users, ENODriveBOAdaptor.SYSTEM_NOTIF_TOPIC, data).toString());
	}

	/**
	 * Tells whether an extension is a CAD assembly, which references other files.
	 */
	public static boolean isAssembly(String extension) {
		return X3DDriveCADServices.isNode(extension);
	}

	/**
	 * Tells whether the root file of an assembly can be shown without its linked files.
	 */
	public static boolean isRootPlayable(String extension) {
		return X3DDriveCADServices.supportsRelativePath(extension);
	}

	/**
	 * Tells whether a thumbnail can be made from a file of this extension.
	 */
	public static boolean checkImageExt(String extension) {
		return isImage(extension) || "pdf".equalsIgnoreCase(extension);
	}

	/**
	 * Tells whether an extension is a picture.
	 */
	public static boolean isImage(String extension) {
		// The extension is lowercased first, so JPG and jpg both match.
		switch (extension.toLowerCase()) {
		case "jpg":
		case "jpeg":
		case "png":
		case "gif":
		case "bmp":
		case "tif":
		case "tiff":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Tells whether an extension is an office document.
	 */
	public static boolean isOffice(String extension) {
		switch (extension.toLowerCase()) {
		case "doc":
		case "docx":
		case "xls":
		case "xlsx":
		case "ppt":
		case "pptx":
		case "odt":
		case "ods":
		case "odp":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Tells whether a user id is an MD5 digest: 32 hexadecimal characters.
	 */
	public static boolean isMD5(String userId) {
		// String.matches tests the whole string, so exactly 32 hexadecimal characters pass and a
		// longer id fails.
		return null != userId && userId.matches("[0-9a-fA-F]{32}");
	}

	/**
	 * Returns the build information of the drive services.
	 * 
	 * @return BuildTransactionID, the version of the build when known
	 */
	public static Map<String, String> about() {
		Map<String, String> about = new HashMap<>();
		// The version comes from the jar manifest. When the classes are not run from a jar that
		// gives one, it is null and the map comes back empty.
		String version = ENODriveServices.class.getPackage().getImplementationVersion();
		if (null != version) {
			about.put("BuildTransactionID", version);
		}
		return about;
	}
}
