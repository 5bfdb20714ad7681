package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.services.X3DDriveSortServices;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Folder content adaptor listing the objects shared with the current user.
 */
public class ENODriveFolderSWMContent extends ENODriveFolderContentAdaptor {
	/**
	 * Calculated access rights, keyed by object physical ID
	 */
	protected Map<String, ContentAccessRight> _calculatedAR;
	
	/**
	 * Access rights of objects whose parent folder's rights are needed first, keyed by physical
	 * ID. Insertion order is kept so they are resolved in the order the objects were listed.
	 */
	protected Map<String, ContentAccessRight> _uncompleteAR;

	/**
	 * The constructor for the class
	 *
	 * @param context
	 *            The user context. This context represents the user.
	 */
	public ENODriveFolderSWMContent(Context context) {
		super(context);
		_trace.entry(new Object[] { "ENODriveFolderSWMContent" });
		_calculatedAR = new HashMap<String, ContentAccessRight>();
		// A LinkedHashMap keeps pending entries in discovery order, which the resolution pass in
		// getListOfObjects walks through.
		_uncompleteAR = new LinkedHashMap<String, ContentAccessRight>();
	}

	/**
	 * Set the access right on the Json output
	 *
	 * @param elemResult Json Element for the result
	 * @param with_actions include Actions
	 * @param accessRights current access rights
	 * @param currentUser current user
	 * @param ar_group access right group where is located the current item
	 * @param objectId object physical ID
	 * @param driveId Drive ID
	 * @return true if the AR attribute has been added
	 */
	@Override
	protected boolean setAccessRightInt(Map elemResult, String with_actions, String accessRights, String currentUser, EAccessRight ar_group, String objectId, String driveId) {
		// Returns false, and leaves the element untouched, when no access right was calculated for
		// the object, for example when calculateAR was false.
		boolean result = false;
		
		ContentAccessRight contentAR = _calculatedAR.getOrDefault(objectId, null);
		if(null != contentAR) {
			result = true;
			elemResult.put("accessright", contentAR.acccessRight);
			elemResult.put("withactions", with_actions);
			// Objects the user added to their drive report ADDTOMYDRIVE as root, all others
			// SHAREDWITHME.
			String root = "SHAREDWITHME";
			if(contentAR.isAddedToDrive) {
				root = "ADDTOMYDRIVE";
			}
			elemResult.put("root", root);
		}
		return result;
	}

	@Override
	protected void addInformations(Map objectInfos, Map elemResult, String currentUser, String objectId) {
		// nothing to add for shared content
	}

	/**
	 * This method gets the list of shared objects
	 *
	 * @param user         : user that supplies the context
	 * @param userID       : user ID get Shared objects for
	 * @param groupsNameID : "Groups.name/Groups.id" to get objects shared by
	 * @param selectables  : selectables for query on objects
	 * @param pageIdx      : index of the requested page
	 * @param nbPerPage    : number of elements per page, 0 for all
	 * @param sortBy       : attribute to sort by
	 * @param Ascending    : true to sort in ascending order
	 * @param calculateAR  : true to calculate the access rights of the objects
	 * @return the requested page of shared objects, folders first
	 * @exception Exception
	 */
	@Override
	protected MapList getListOfObjects(String user, String userID, String groupsNameID, StringList selectables, int pageIdx, short nbPerPage, String sortBy, boolean Ascending, boolean calculateAR) throws Exception {		
		_parentRoot = "SHAREDWITHME";
		_parentID = "sharedwithme";
		// The parent folder's physical ID is needed to resolve rights inherited from a shared
		// parent folder. The caller's selectables list is modified in place.
		selectables.add("from[Drive Content].to.physicalid");
		
		MapList result = null;
		_trace.debug("getSharedWithMe - start");
		List sharedBusObjects = new ArrayList();
		result = new MapList();
		// Invoke ODT Shared Content Services
		try {
			// On failure the list stays empty, so the listing returns no objects and a total count
			// of 0 instead of throwing.
			sharedBusObjects = AccessRightsServicesProvider.getAccessRightsNavigationServices().getObjectsSharedWithMe( _context, selectables, "current==const'Exists'");
		} catch (Exception ex) {
		    _trace.error("Exception while getting shared content", ex);
		}
		// The total counts every returned entry, including null entries that are skipped below.
		_totalCount = sharedBusObjects.size();
		_trace.debug("getSharedWithMe - find objects : "+_totalCount);
		MapList folders = new MapList();
		MapList others = new MapList();

		String currentUser = this._context.getUser();
		String sortByStr = sortBy;
		// "title" is mapped to the Title attribute selectable, while any other sortBy value is
		// read as a raw key from the object map.
		if("title".equals(sortByStr)) {
			sortByStr = DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE);
		}
		int currentIdx = 0;
		// currentIdx advances for every entry, including null ones, so it stays equal to the
		// position in the service result.
		for (Iterator sboItr = sharedBusObjects.iterator(); sboItr.hasNext(); currentIdx++) {
			_trace
					.debug("getSharedWithMe --------- TREATING NEW RESULT");
						
			String sboID = "";
				
			Map sBoMap = (Map) sboItr.next();
			if(null != sBoMap) {
				String type = (String) sBoMap.get("type");
				String objectId = (String) sBoMap.get("physicalid");
				String owner = (String) sBoMap.get("owner");
				String sbo_AR = (String) sBoMap.get("Access");
				_trace.debug("getSharedWithMe - "+type+" object has access "+sbo_AR);
				
				if(calculateAR) {
					boolean isAddedToMyDrive = false;
					// A non-empty MyDrive Alias means the user has added this shared object to
					// their own drive.
					String alias = (String)sBoMap.getOrDefault("from[Added Shared Content].attribute[MyDrive Alias]", null);
					if((null != alias) && (!alias.isEmpty())) {
						isAddedToMyDrive = true;
					}
					
					EAccessRight currentFolderAR = EAccessRight.fromString(sbo_AR);
					String parentPID = (String)sBoMap.getOrDefault("from[Drive Content].to.physicalid", "");
					
					// The owner always gets edit_share, whatever access the service reported.
					if(currentUser.equals(owner)) {
						currentFolderAR = EAccessRight.edit_share;
					}
					calculateShareRights(currentIdx, _calculatedAR, _uncompleteAR, objectId, currentFolderAR, isAddedToMyDrive, parentPID);
				}
				
				// The sort value is copied under a common key so that folders and other objects
				// sort on the same field. It is null when the selectable is absent.
				sBoMap.put("sortattribute",  (String) sBoMap.get(sortByStr));			
						
				if ("DriveFolder".equals(type)) {
					folders.add(sBoMap);
				} else {
					others.add(sBoMap);
				}
			}
		}		
		
		// Second pass: rights left pending until a parent was known are derived from that parent's
		// calculated right. Each pending entry is resolved only against _calculatedAR as it stood
		// before this pass, so a parent that is itself pending counts only if it was already moved
		// in.
		if(calculateAR && !_uncompleteAR.isEmpty()) {
			Map<String, ContentAccessRight> parentAR = new HashMap<>();
			_uncompleteAR.forEach((pid, ar) -> {
				ContentAccessRight calcAR = _calculatedAR.getOrDefault(ar.parentPID, null);
				
				// A missing parent, or a parent with no access, gives none and clears the
				// added-to-drive flag.
				if(null != calcAR && calcAR.acccessRight != EAccessRight.none) {
					ar.acccessRight = getARfromParentAR(calcAR.acccessRight, ar.acccessRight);
					ar.isAddedToDrive = calcAR.isAddedToDrive || ar.isAddedToDrive;
				} else {
					ar.acccessRight = EAccessRight.none;
					ar.isAddedToDrive = false;
				}
				
				_calculatedAR.put(pid, ar);
			});
		}
		
		_trace.debug("SORT AND GET PAGE");
		final long timeStart = System.currentTimeMillis();
		// Page bounds are end-exclusive indexes over the concatenation of folders and then others.
		// For example, pageIdx 1 with 10 per page gives 10..20.
		int if1 = (pageIdx * nbPerPage);
		int if2 = ((pageIdx + 1) * nbPerPage);
		// With 0 per page, if1 is 0 and if2 covers everything, so the whole list is returned.
		if (nbPerPage == 0) { // user wants to get full List of Elements
			if2 = _totalCount;
		}
		// Folders come first. They are sorted only when the page starts inside the folder range.
		if (if1 < folders.size()) {
			MapList sortedFolders = X3DDriveSortServices.sortMapList(folders, "sortattribute", Ascending);
			for (int i = if1; i < sortedFolders.size() && i < if2; i++) {
				result.add(sortedFolders.get(i));
			}
		}
		// Other objects fill the page after the folders. Their indexes are shifted by the folder
		// count. For example, with 4 folders and a page of 10..20, the others run 6..16.
		if (if2 >= folders.size()) {
			MapList sortedOthers = X3DDriveSortServices.sortMapList(others, "sortattribute", Ascending);
			int if1p = ((if1 > folders.size()) ? (if1 - folders.size()) : 0);
			int if2p = if2 - folders.size();
			for (int i = if1p; i < sortedOthers.size() && i < if2p; i++) {
				result.add(sortedOthers.get(i));
			}
		}
		final long timeSort = (System.currentTimeMillis() - timeStart);
		_trace.debug("END SORT : "+timeSort+"ms");
		return result;
	}	
}
