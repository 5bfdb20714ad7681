package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.StringList;

/**
 * Folder content adaptor listing the objects of the trash.
 */
public class ENODriveFolderTrashContent extends ENODriveFolderContentAdaptor {


	/**
	 * The constructor for the class
	 *
	 * @param context
	 *            The user context. This context represents the user.
	 */
	public ENODriveFolderTrashContent(Context context) {
		super(context);
		_trace.entry(new Object[] { "ENODriveFolderTrashContent" });
	}

	/**
	 * Trash items never get an access right attribute.
	 */
	@Override
	protected boolean setAccessRightInt(Map elemResult, String with_actions, String accessRights, String currentUser, EAccessRight ar_group, String driveId, String objectId) {
		return false;
	}
	
	@Override
	protected void addInformations(Map objectInfos, Map elemResult, String currentUser, String objectId) {
		// Exposes the parent recorded when the item was trashed, read from the relationship
		// attribute added in getListOfObjects.
		elemResult.put("ParentPID", objectInfos.get("from[Trashed Content].attribute[ParentPID]"));
	}
	
	 /**
	   * This method gets the list of trashed objects
	   * @param user : user that supplies the context
	   * @param userID : user ID
	   * @param groupsNameID : "Groups.name/Groups.id"
	   * @param selectables : selectables for the expansion
	   * @param pageIdx : index of the requested page
	   * @param nbPerPage : number of elements per page
	   * @param sortBy : attribute to sort by
	   * @param Ascending : true to sort in ascending order
	   * @param calculateAR : true to calculate the access rights
	   * @return the requested page of trashed objects
	   * @exception Exception
	   */
    @Override
	protected MapList getListOfObjects(String user, String userID, String groupsNameID, StringList selectables, int pageIdx, short nbPerPage, String sortBy, boolean Ascending, boolean calculateAR) throws Exception {
	    _parentID = "TRASH";
		_parentRoot = "TRASH";
		
		// Needed by addInformations to report each item's previous parent. The caller's
		// selectables list is modified in place.
		selectables.add("from[Trashed Content].attribute[ParentPID]");
	
		MapList result;

		IX3DDriveTrashNode trashFolder = ENODriveServices.getTrashFolder(_context);
		trashFolder.open(_context);
		
		final long timeStart = System.currentTimeMillis();
		// Expands one level along Trashed Content to DriveNode objects from the trash folder.
		ExpansionIterator expIt = trashFolder.getExpansionIterator(_context, "Trashed Content", "DriveNode", selectables, new StringList(),  
				true, false, (short) 1, "", "", (short) 0, (short) 0);
		final long timeExp = (System.currentTimeMillis() - timeStart);
		_trace.debug("EXPANSION ITERATOR : "+timeExp+"ms");

		result = treatExpansionIteratorResult(expIt, pageIdx, nbPerPage, sortBy, Ascending);
		
		return result;
	}
}
