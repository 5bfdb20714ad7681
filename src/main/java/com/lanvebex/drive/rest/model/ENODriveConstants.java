package com.lanvebex.drive.rest.model;

import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;

/**
 * Shared string keys for 3Drive JSON fields, request parameters, actions and MQL selects.
 */
public class ENODriveConstants extends ENOCSCollabSpaceConstant{

	/* 3Drive */
	/**	Drive Collab space name prefix **/
	public static final String DRIVE_COLLABSPACE_PREFIX = "_drv";
	/**	Drive Workspace name **/
	public static final String DRIVE_ROOT_WORKSPACE = DRIVE_COLLABSPACE_PREFIX+"wsp";
	/**	Drive Root Folder name **/
	public static final String DRIVE_ROOT_FOLDER = DRIVE_COLLABSPACE_PREFIX+"rf";
	/**	Drive root id **/
	public static final String DRIVE_ROOT_ID = "DSROOT";
	/**	Shared with me path **/
	public static final String DRIVE_SHAREDWITHME = "sharedwithme";
	/**	Trash path **/
	public static final String DRIVE_TRASH = "TRASH";
	/**	Drive root shared with me path **/
	public static final String DRIVE_ROOT_SHAREDWITHME = "SHAREDWITHME";
	/**	Drive root added path **/
	public static final String DRIVE_ROOT_ADDED = "ADDTOMYDRIVE";
	/**
	 * Keys for sorting and list filters in browse requests.
	 */
	public static final String DRIVE_SORT_ATTRIBUTE = "sortattribute";
	public static final String DRIVE_PEOPLES_WITHME = "withme";
	public static final String DRIVE_FAVORITES = "favorites";
	public static final String DRIVE_RECENTS = "recents";
	/** Bo browse list with all rights **/
	public static final String DRIVE_BROWSE_WITHRIGHTS = "withrights";
	
	/**	Drive parent id of object **/
	public static final String DRIVE_BO_PARENTID = "parentid";	
	/**	Drive mime type attribute of object **/
	public static final String DRIVE_BO_MIMETYPE = "mimetype";
	/**	Drive file attribute of object **/
	public static final String DRIVE_BO_FILE = "file";
	/**	Drive type attribute of object rel name nls **/
	public static final String DRIVE_BO_TYPE_NLS = "typenls";
	/**	Drive size attribute of object **/
	public static final String DRIVE_BO_SIZE = "size";
	/**	Drive id attribute of object **/
	public static final String DRIVE_BO_ID = "id";
	/**	Drive workspace vault type **/
	public static final String DRIVE_TYPE_WORKSPACEVAULT = "Workspace Vault";
	/**
	 * Business type name, used alongside the workspace vault type.
	 */
	public static final String DRIVE_TYPE_DOCUMENT = "Document";
	/** Drive mime type folder **/
	public static final String DRIVE_MIMETYPE_FOLDER = "application/folder";
	/** Drive ID of duplicated file **/
	public static final String DRIVE_BO_DUPLICATED = "duplicatedfrom";
	/** Drive auto naming flag **/
	public static final String DRIVE_BO_AUTONAMING = "autonaming";
	/** Drive last modifier attribute **/
	public static final String DRIVE_BO_LASTMODIFIER = "lastmodifier";
	/** Drive last operation attribute **/
	public static final String DRIVE_BO_LASTOPERATION = "lastoperation";
	/** Drive selects attribute **/
	public static final String DRIVE_BO_SELECTS = "selects";
	/** Drive created by Client attribute **/
	public static final String DRIVE_BO_CLIENTCREATED = "clientcreated";
	/** Drive modified by Client attribute **/
	public static final String DRIVE_BO_CLIENTMODIFIED = "clientmodified";
	/** Drive parent folder id for actions used in mydrive and shared with me trees **/
	public static final String DRIVE_BO_OLDPARENTID = "oldparentid";
	/** Drive alias attribute **/
	public static final String DRIVE_BO_ALIAS = "alias";
	/** Drive parent root id for share and mydrive **/
	public static final String DRIVE_BO_ROOT = "root";
	/** Drive path for export download **/
	public static final String DRIVE_BO_PATH = "path";
	/** Drive size for export download **/
	public static final String DRIVE_BO_DOWNLOAD_SIZE = "size";
	/** Drive count for export download **/
	public static final String DRIVE_BO_DOWNLOAD_COUNT = "count";
    /** all drive businessobject attributs   **/
 	public static final String DRIVE_BO_ORIGINATOR="originator";
	/**
	 * JSON field names written on each drive business object.
	 */
	public static final String DRIVE_BO_CREATOR="creator";
	public static final String DRIVE_BO_SHARED="shared";
	public static final String DRIVE_BO_BLOCKACTIONS="blockactions";	
	/**
	 * Uppercase, unlike the other field keys.
	 */
	public static final String DRIVE_BO_ID_UPDATED = "UPDATE";
	public static final String DRIVE_BO_DIRECTSHARE = "directshare";
	public static final String DRIVE_BO_FAVORITE = "favorite";
	public static final String DRIVE_BO_RECENT_INTERACTION = "interaction";
	public static final String DRIVE_BO_RECENT_LASTINTERACT = "lastinteract";
	
		/** 3DDrive Version extension and size **/
	public static final String DRIVE_VERSION_EXTENSION = "extension";
	/**
	 * Same key as DRIVE_BO_SIZE, so both map to "size".
	 */
	public static final String DRIVE_VERSION_SIZE = DRIVE_BO_SIZE;
	public static final String DRIVE_VERSION = "version";
    /** 3DDrive Files fingerPrint **/
	public static final String DRIVE_HASHMD5 = "hashmd5";

	/** 3DDrive generic file selects **/
	public static final String DRIVE_SELECT_MD5 = "format[generic].file.checksum";
	/**
	 * Select expressions on the generic format file, paired with DRIVE_SELECT_MD5.
	 */
	public static final String DRIVE_SELECT_SIZE = "format[generic].file.size";
	public static final String DRIVE_SELECT_FILENAME = "format[generic].file.name";

	/** 3DDrive extension add to usual extension to display **/
	public static final String DRIVE_EXTENSION = "extension";	
	
	/** 3DDrive expand param **/
	public static final String DRIVE_EXPAND = "expand";	
	
	/** 3DDrive update param **/
	public static final String DRIVE_UPDATE = "update";	
	
	/** 3DDrive iteration attribut **/
	public static final String DRIVE_BO_ITERATION = "iteration";
	/** 3DDrive iteration master id attribut **/
	public static final String DRIVE_BO_ITERATIONMASTER = "masterid";
	/** 3DDrive iteration id attribut **/
	public static final String DRIVE_BO_ITERATIONID = "iterationid";
	/** 3DDrive nohistory attribut **/
	public static final String DRIVE_NOHISTORY = "nohistory";
	
    /** 3DDrive folder content **/
	public static final String DRIVE_FOLDER_CONTENT = "content";
	/** 3DDrive folder count of sub folders **/
	public static final String DRIVE_FOLDER_COUNTFOLDER = "folders";
	/** 3DDrive folder count of files **/
	public static final String DRIVE_FOLDER_COUNTFILES = "files";
	/** 3DDrive folder recursive size **/
	public static final String DRIVE_FOLDER_SIZE_RECURSE = "recurse";
	
	/** 3DDrive Files RootFolder QUOTA **/
	public static final String DRIVE_ROOTFOLDER_QUOTA = "quota";
	/** 3DDrive Files RootFolder USAGE **/
	public static final String DRIVE_ROOTFOLDER_USAGE = "usage";
	
	/** WS data attribut**/
	public static final String DRIVE_WS_DATA = "data";
	/** WS CSRF name and value **/
	public static final String DRIVE_WS_CSRF_NAME = "name";
	/**
	 * Same text as the "value" marker parsed in ENODriveConfigServices, though used for CSRF.
	 */
	public static final String DRIVE_WS_CSRF_VALUE = "value";
	
	/** Drive Access Right attribut **/
	public static final String DRIVE_ACCESS_RIGHT = "accessright";
	/** Drive Acces Right **/
	public static final String DRIVE_ACCESS_READ = "read";
	/**
	 * Access right values; the share variants also allow sharing.
	 */
	public static final String DRIVE_ACCESS_EDIT = "edit";
	public static final String DRIVE_ACCESS_READSHARE = "read_share";
	public static final String DRIVE_ACCESS_EDITSHARE = "edit_share";
	public static final String DRIVE_ACCESS_MESSAGE = "message";
	/**
	 * Same text as DRIVE_ACTION_ADDTOMYDRIVE.
	 */
	public static final String DRIVE_ADDTOMYDRIVE = "addtomydrive";
	
	/** Drive Access Right Business Object Id **/
	public static final String DRIVE_ACCESS_BO_ID = "bo.physicalid";
	
	/**  Drive actions **/
	public static final String DRIVE_ACTION_PREVIEW = "preview";
	/**
	 * Action keys returned in the "actions" array; dotted names group related actions.
	 */
	public static final String DRIVE_ACTION_DOWNLOAD = "download";
	public static final String DRIVE_ACTION_RENAME = "edit.title";
	public static final String DRIVE_ACTION_EDITDESCRIPTION = "edit.description";
	public static final String DRIVE_ACTION_MOVE = "move";
	public static final String DRIVE_ACTION_COPY = "copy";
	public static final String DRIVE_ACTION_DELETE = "delete";
	public static final String DRIVE_ACTION_SHAREREAD = "share.read";
	public static final String DRIVE_ACTION_SHAREEDIT = "share.edit";
	public static final String DRIVE_ACTION_RESHARE = "share.reshare";
	public static final String DRIVE_ACTION_BYLINK = "share.link";
	public static final String DRIVE_ACTION_PUBLISHSWYM = "publishto3dswym";
	public static final String DRIVE_ACTION_TRANSFEROWNERSHIP = "transferownership";
	public static final String DRIVE_ACTION_OPENWITH = "openwith";
	public static final String DRIVE_ACTION_ADDFOLDER = "add.folder";
	public static final String DRIVE_ACTION_ADDFILE = "add.file";
	public static final String DRIVE_ACTION_UPLOADFOLDER = "upload.folder";
	/**
	 * Same text as DRIVE_UPDATE.
	 */
	public static final String DRIVE_ACTION_UPDATE = "update";
	public static final String DRIVE_ACTION_RESTORE = "restore";
	public static final String DRIVE_ACTION_ADDTOMYDRIVE = "addtomydrive";
	public static final String DRIVE_ACTION_REMOVE = "remove";
	public static final String DRIVE_ACTION_CHANGEALIAS = "changealias";
	public static final String DRIVE_ACTION_ADMIN_SHARE = "share";
	public static final String DRIVE_ACTION_ADMIN_UNSHARE = "unshare";
	public static final String DRIVE_ACTION_ADMIN_EDITQUOTA = "edit.quota";
	public static final String DRIVE_ACTION_DELETE_FINAL = "deletefinal";
	public static final String DRIVE_ACTION_ADDTOFAVORITE = "addfavorite";
	public static final String DRIVE_ACTION_REMOVEFROMFAVORITE = "removefavorite";
	/**
	 * Same text as DRIVE_SYSNOTIF_ACTION_UNSHARED.
	 */
	public static final String DRIVE_ACTION_SHARE_REMOVE = "share.remove";
	public static final String DRIVE_ACTION_SHARE_NORESHARE = "share.noreshare";	
	
		
	/** 3Drive Control Center **/
	public static final String DRIVE_CONTROLCENTER_PAGE = "3DDriveControlCenter";	
	/**Config Properties**/
	public static final String DRIVE_CONTROLCENTER_QUOTA = "defaultquota";
	/**
	 * Property names on DRIVE_CONTROLCENTER_PAGE; the ones in AdminConfig are read and written by
	 * ENODriveConfigServices.
	 */
	public static final String DRIVE_CONTROLCENTER_SHAREBYLINK= "sharebylink";
	public static final String DRIVE_CONTROLCENTER_ITERATIONSNB = "iterationsnumber";
	public static final String DRIVE_CONTROLCENTER_ITERATIONSDAYS = "iterationsdays";
	public static final String DRIVE_CONTROLCENTER_BLOCKACTIONS = "blockactions";
	/**
	 * Not listed in AdminConfig, so strict reads and writes reject them.
	 */
	public static final String DRIVE_CONTROLCENTER_RECENTSNB = "recentsnumber";
	public static final String DRIVE_CONTROLCENTER_RECENTSDAYS = "recentsdays";
	
	/** 3Drive Unactivated Drive fields **/
	public static final String DRIVE_ADMIN_UNACTIVEDRIVE_SHAREDWITH = "sharedwith";
	/**
	 * Field keys and values that describe drive sharing and owner activity.
	 */
	public static final String DRIVE_ADMIN_DRIVE_STATUS = "status";
	public static final String DRIVE_ADMIN_DRIVE_STATUS_SHARED = "shared";
	public static final String DRIVE_ADMIN_DRIVE_STATUS_UNSHARED = "unshared";
	public static final String DRIVE_ADMIN_DRIVE_OWNER_STATUS = "ownerstatus";
	public static final String DRIVE_ADMIN_DRIVE_OWNER_STATUS_ACTIVE = "active";
	public static final String DRIVE_ADMIN_DRIVE_OWNER_STATUS_INACTIVE = "inactive";
	
	/** 3Drive System Notification **/
	/**Actions**/
	public static final String DRIVE_SYSNOTIF_ACTION_CREATED = "created";
	/**
	 * Action names sent in system notifications.
	 */
	public static final String DRIVE_SYSNOTIF_ACTION_RENAMED = "renamed";
	public static final String DRIVE_SYSNOTIF_ACTION_MOVED = "moved";
	public static final String DRIVE_SYSNOTIF_ACTION_MODIFIED = "modified";
	public static final String DRIVE_SYSNOTIF_ACTION_REMOVED = "removed";
	public static final String DRIVE_SYSNOTIF_ACTION_RESTORED = "restored";
	public static final String DRIVE_SYSNOTIF_ACTION_TRASHED = "trashed";
	public static final String DRIVE_SYSNOTIF_ACTION_ERASED = "erased";
	public static final String DRIVE_SYSNOTIF_ACTION_SHARED = "share.create";
	public static final String DRIVE_SYSNOTIF_ACTION_UNSHARED = "share.remove";
	public static final String DRIVE_SYSNOTIF_ACTION_EDITSHARE = "share.modify";
	public static final String DRIVE_SYSNOTIF_ACTION_UPDATESHARE = "share.update";
	public static final String DRIVE_SYSNOTIF_ACTION_ADDTMD = "addedtomydrive";
	public static final String DRIVE_SYSNOTIF_ACTION_REMOVEDFMD = "removedfrommydrive";
	public static final String DRIVE_SYSNOTIF_ACTION_FAVORITE = "favorite";
	public static final String DRIVE_SYSNOTIF_ACTION_UNFAVORITE = "unfavorite";
	
	/** Other words **/
	public static final String STREAMID = "streamId";
	/**
	 * Keys for stream and attribute payloads.
	 */
	public static final String CESTAMP = "cestamp";
	public static final String ATTRIBUTES = "attributes";
	public static final String STREAMINFO = "streaminfo";
	
	
	/**
	 * Request flag for listings that include iterations.
	 */
	public static final String DRIVE_WITHITERATION = "withiteration";
	
	public static final String DRIVE_BO_LASTEDITOR = "lasteditor";
	
	/**
	 * Name of the guest user.
	 */
	public static final String DRIVE_GUEST_USER = "3DDriveGuest";
	
	/** 3DDrive files accesses  **/
	public static final String ACCESSES  = "accesses";
	 
		
}
