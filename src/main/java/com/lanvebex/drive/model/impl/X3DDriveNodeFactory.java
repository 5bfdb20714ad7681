package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveMQLCommand;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Factory class to get access to the drive node object
 */
public class X3DDriveNodeFactory implements IX3DDriveNodeFactory {
	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveNodeFactory.class);
	
	/**
	 * Initialize and return the drive node object 
	 * 
	 * @param context 
	 * @param rootType Type of the node
	 * @param phyId   	Object Id . If null new object will be created
	 * @return	null if error occurred
	 */
	@Override
	public IX3DDriveNode getDriveNode(Context context, EX3DDriveTypeNode rootType, String phyId) {
		IX3DDriveNode driveNode = null;
		
		try {
			// An unknown or unhandled enum value falls through to default and leaves the result
			// null; a null rootType throws and is caught below, also returning null.
			switch (rootType) {
				case DRIVECONTENT:
					// With no id, DRIVECONTENT yields a plain X3DDriveNode; with an id the stored
					// type decides the concrete class.
					if (null == phyId || "".equals(phyId)) {
						driveNode = new X3DDriveNode(phyId);
					} else {
						String type = getTypeFromID(context, phyId);
						// The type lookup returns "" on failure, so an unreadable id ends as null
						// rather than an exception.
						driveNode = getDriveNode(type, phyId);
					}
					break;
				case DRIVEFILE:
					driveNode = new X3DDriveFile(phyId);
					break;
				case DRIVEFOLDER:
					driveNode = new X3DDriveFolder(phyId);
					break;
				case DRIVEROOTFOLDER:
					driveNode = new X3DDriveRootNode(phyId);
					break;
				case DRIVEPERSON:
					driveNode = new X3DDrivePerson(phyId);
					break;
				case DRIVEFILEITERATION:
					driveNode = new X3DDriveFileIteration(phyId);
					break;
				case DRIVEGROUP:
					driveNode = new X3DDriveGroup(phyId);
					break;
				case DRIVETRASH:
					driveNode = new X3DDriveTrashNode(phyId);
					break;
				case DRIVEFAVORITE:
					driveNode = new X3DDriveFavoriteNode(phyId);
					break;
				case DRIVESHAREDWITHME:
					driveNode = new X3DDriveSWMNode(phyId);
					break;
				default:
					break;
		    }
		} catch (Exception e) {
			// Do not log anything if id is wrong
			driveNode = null;
		}
				
		return driveNode;		
	}

	/**
	 * Returns the object's type name, or "" if the MQL call fails; the failure is only logged at
	 * debug level.
	 */
	private static String getTypeFromID (Context context, String id) {
		String type = "";
		
		try {
			type = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump $3", new String[] {id, "type", "|"});
		} catch (MatrixException e) {
			_log.debug("Fail {} ", e.getMessage());
		}
		
		
		return type;
	}
	
	/**
	 * Only DriveFile, DriveFolder and DriveRootFolder are mapped; any other type, including "",
	 * gives null.
	 */
	private IX3DDriveNode getDriveNode(String type, String phyId) {
		IX3DDriveNode driveNode = null;
		
		try {
			if ("DriveFile".equals(type)) {
				driveNode = new X3DDriveFile(phyId);
			} else if ("DriveFolder".equals(type)) {
				driveNode = new X3DDriveFolder(phyId);
			} else if ("DriveRootFolder".equals(type)) {
				driveNode = new X3DDriveRootNode(phyId);
			}
		} catch (Exception e) {
			// Do not log anything if id is wrong
			driveNode = null;
		}
		
		return driveNode;
	}

	/**
	 * Initialize and return the drive node object for the given type
	 * 
	 * @param type Type of the node
	 * @param phyId   	Object Id . If null new object will be created
	 * @return	null if error occurred
	 */
	public IX3DDriveNode getDriveNode(Context context, String type, String phyId) {
		IX3DDriveNode driveNode = null;
		
		// Tries the given type name first; if it is not one of the three mapped types, the stored
		// type of phyId is looked up instead.
		driveNode = getDriveNode(type, phyId);
		
		if (null == driveNode) {
			driveNode = getDriveNode(context, EX3DDriveTypeNode.DRIVECONTENT, phyId);
		}

		return driveNode;		
	}
	
	/**
	 * Get an MQL Command object
	 * @return
	 */
	public IX3DDriveMQLCommand getMQLCommand(){
		
		return new X3DDriveMQLCommand();
	}
	
	/**
	 * Appends the standard selectables to the caller's list; duplicates are not filtered, so
	 * calling twice on one list adds every entry twice.
	 */
	public void getSelects(StringList list) {
		list.add("physicalid");
		list.add("type");
		list.add("description");
		list.add("attribute[Title]");
		list.add("owner");
		list.add("modified");
		list.add("originated");
		list.add("attribute[Extension]");
		list.add("attribute[Last Modifier]");
		list.add("attribute[Client Created]");
		list.add("attribute[Client Modified]");
		list.add("from[Added Shared Content].attribute[MyDrive Alias]");
		list.add("attribute[Originator]");
		list.add("from[Sharing Access]");
		list.add("attribute[Last Editor]");
		list.add("from[Drive Favorite Content]");
	}

	public IX3DDriveUserNode getUserNode(Context context, final String type,
			final String id) {
		X3DDriveUserNode driveNode = null;
		
		try {
			_log.debug("getUserNode {} {} ", type, id);
			
			String sType ="";
			
			// An empty or null type costs an extra database lookup to resolve it from the id.
			if (null == type || type.isEmpty()) {
				sType = getTypeFromID(context, id);
			} else {
				sType = type;
			}
			_log.debug("getUserNode {} {} ", sType, id);
			
			// Anything that is not exactly "Person", including a failed lookup that gives "", is
			// treated as a group.
			if ("Person".equals(sType)) {
				driveNode = new X3DDrivePersonNode(id);
			} else  {
				driveNode = new X3DDriveGroupNode(id);
			}
		} catch (Exception e) {
			_log.error("getUserNode failed", e);
			driveNode = null;
		}
		
		return driveNode;
	}
}
