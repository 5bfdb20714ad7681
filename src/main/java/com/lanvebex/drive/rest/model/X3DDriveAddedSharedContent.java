/*
 * Handles a drive file or folder as linked into the current user's My Drive from shared content,
 * covering reading it, adding it, removing it and editing its alias or description. get adds file
 * format and trash selects before calling the base adaptor, and setInformations then derives the
 * MIME type, size and checksum from those values. add, remove and edit follow one pattern: resolve
 * the id, start a transaction only if none is active, open the content and the user's root folder,
 * reload state through get, change the link, record the modifier on the folder, commit, then
 * notify the current user. add is also gated by checkRightAddToMyDrive, which refuses when a child
 * already carries a My Drive alias.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.servlet.ServletUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class X3DDriveAddedSharedContent extends ENODriveBOAdaptor {

	public X3DDriveAddedSharedContent(Context context) {
		super(context);
		// Defaults to the "added" state; add resets it to false before its precheck.
		_addedToMyDrive = true;
	}

	@Override
	public void setInformations(Map info) {
		// The base call runs first so that _type is set before getFile reads it.
		super.setInformations(info);
		getFile(info);
	}

	@Override
	public X3DENOIJsonObj get(Map info) {
		Object node = null;
		// pick the informations containing the selects
		StringList selects2 = null;
		// A caller-supplied list receives the extra selects in place, since the same object is
		// reused.
		if (info.containsKey("selects"))
			selects2 = (StringList) info.get("selects");
		else
			selects2 = new StringList();
		// add the infos needed by addedtomydrive
		selects2.add("format[generic].file.name");
		selects2.add("format[generic].file.size");
		selects2.add("format[generic].file.checksum");
		// retrieve the ParentPID from the Trashed Content rel
		selects2.add("from[Trashed Content].attribute[ParentPID]");
		info.put("selects", selects2);
		// Returns null whenever the base lookup returns null.
		if (null == super.get(info))
			return null;

		return this;
	}

	private void getFile(Map info) {
		// Size and MIME type are set only for DriveFile with both name and size present, and the
		// checksum is optional.
		if ("DriveFile".equals(_type)) {
			if (info.containsKey("format[generic].file.name") && info.containsKey("format[generic].file.size")) {
				String fname = (String) info.get("format[generic].file.name");
				String fsize = (String) info.get("format[generic].file.size");
				if (info.containsKey("format[generic].file.checksum")) {
					_hashmd5 = (String) info.get("format[generic].file.checksum");
				}
				// The MIME type is guessed from the file name and falls back to "application/bo"
				// when unknown.
				_mimeType = ServletUtil.getMimeType(fname);
				if (null == _mimeType)
					_mimeType = "application/bo";
				try {
					_size = Long.parseLong(fsize);
				} catch (NumberFormatException e) {
					// A size that cannot be parsed is recorded as -1.
					_size = -1;
				}
			}
		} else if ("DriveFolder".equals(_type)) {
			_mimeType = "application/folder";
		}
	}

	@Override
	protected void getActions() {
		super.getActions();
		// For folders the copy action is turned off, and adding files or folders is granted only
		// with edit or edit_share rights.
		if ("DriveFolder".equalsIgnoreCase(_type)) {
			// remove the copy action
			_mapActions.put("copy", false);
			if (_accessright.equals(EAccessRight.edit) || _accessright.equals(EAccessRight.edit_share)) {
				_mapActions.put("add.file", true);
				_mapActions.put("add.folder", true);
			}
		}
	}

	/**
	 * @param info
	 * @return physicalid of object which indicates that the data is present
	 * @throws MatrixException
	 */
	public String add(Map info) throws MatrixException {

		_log.debug("Add To My Drive");
		
		// The id is taken from info only when none is set yet, and add returns null when neither
		// is available.
		if (null == _id || "".equals(_id)) {
			if (!info.containsKey("physicalid"))
				return null;
			_id = (String) info.get("physicalid");
		}
		String objectid = null;
		// "WEBAPP" is recorded as the modifier when no lastmodifier is given.
		String muser = "WEBAPP";

		if (info.containsKey("lastmodifier")) {
			muser = (String) info.get("lastmodifier");
		}

		String sfmodified = null;

		if (info.containsKey("clientmodified")) {
			sfmodified = (String) info.get("clientmodified");
			ENOModelCommonServices.parseDate(_context, sfmodified);
		}

		String withActions = "false";
		if (info.containsKey("withactions")) {
			withActions = (String) info.getOrDefault("withactions", "false");
		}

		String newAlias = "";
		IX3DDriveNodeFactory nodefactory = X3DDriveFactoryService.getNodeFactory();
		StringList to_open = null;
		// Same rule as the other operations: commit or abort only a transaction begun here.
		boolean use_tr = ! _context.isTransactionActive();
		try {
			to_open = new StringList();
			// get ROOT FODLER
			
			if(use_tr)
				_context.start(true);
			
			_log.debug("ADD TO MY DRIVE : Get ROOT FOLDER ID");
			String rootfolderid = ENODriveServices.getRootFolderID(_context);
			// Get a handle on the document
			IX3DDriveNode myfile = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			myfile.open(_context);
			// precheck if really added to the drive
			_addedToMyDrive = false;
			Map oneinfo = new HashMap();
			oneinfo.put("DriveNode", myfile);
			oneinfo.put("withactions", withActions);
			get(oneinfo);
			// check if it can be added
			if (!checkRightAddToMyDrive(myfile)) {
				// A refused add aborts its own transaction and returns null without throwing.
				if (use_tr)
					ENODriveServices.abortTransaction(_context);
				myfile = null;
				return null;
			}
			// The notification goes only to the current user.
			to_open.add(_context.getUser());
			// get the handle of the target folder
			IX3DDriveFolder folder = (IX3DDriveFolder) nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER,
					rootfolderid);
			folder.open(_context);
			// The content is linked under the user's root folder, and the folder records muser as
			// its client modifier.
			myfile.addToMyDrive(_context, folder);
			folder.updateClientModified(_context, muser);
			folder.close(_context);

			if (use_tr)
				_context.commit();
			
			objectid = _id;
			// After the commit, the content is closed, reopened and reloaded with the added flag
			// set, so the returned state shows the addition with parent "DSROOT".
			myfile.close(_context);
			myfile.open(_context);
			_addedToMyDrive = true;
			oneinfo.put("DriveNode", myfile);
			oneinfo.put("withactions", withActions);
			get(oneinfo);
			_parentId = "DSROOT";
			myfile = null;
			sendSystemNotif(to_open, null, "addedtomydrive");

		} catch (XDriveNamingException e) {
			// Naming errors are rethrown as they are after the abort, while any other error is
			// logged and wrapped in MatrixException.
			if (use_tr)
				ENODriveServices.abortTransaction(_context);
			throw e;
		} catch (Exception e) {
			if (use_tr)
				ENODriveServices.abortTransaction(_context);
			_log.error("AddtoMyDrive Failed", e);
			throw new MatrixException(e);
		}
		_log.exit(objectid);
		return objectid;
	}

	@Override
	public boolean remove(Map info) throws MatrixException {
		// Unlike add, remove reports every failure by returning false: errors are logged and not
		// rethrown.
		if (null == _id || "".equals(_id)) {
			if (!info.containsKey("physicalid"))
				return false;
			_id = (String) info.get("physicalid");
		}

		_log.debug("Remove from my drive");

		String sfmodified = null;
		String muser = "WEBAPP";

		if (info.containsKey("lastmodifier")) {
			muser = (String) info.get("lastmodifier");
		}

		if (info.containsKey("clientmodified")) {
			sfmodified = (String) info.get("clientmodified");
			ENOModelCommonServices.parseDate(_context, sfmodified);
		}
		boolean success = false;
		boolean use_tr = ! _context.isTransactionActive();
		try {
			IX3DDriveNodeFactory nodefactory = X3DDriveFactoryService.getNodeFactory();
			StringList to_open = new StringList();
			if(use_tr)
				_context.start(true);
			
			_log.debug("REMOVE FROM MY DRIVE : Get ROOT FOLDER ID");
			String rootfolderid = ENODriveServices.getRootFolderID(_context);
			// Get a handle on the document
			IX3DDriveNode myfile = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			myfile.open(_context);
			Map oneinfo = new HashMap();
			oneinfo.put("DriveNode", myfile);
			get(oneinfo);

			to_open.add(_context.getUser());
			// get the handle of the target folder
			IX3DDriveFolder folder = (IX3DDriveFolder) nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER,
					rootfolderid);
			folder.open(_context);
			// The link between the content and the root folder is removed, and the folder's client
			// modifier is updated inside the same transaction.
			myfile.removeFromMyDrive(_context, folder);
			folder.updateClientModified(_context, muser);

			folder.close(_context);
			
			if (use_tr)
				_context.commit();
			_lastmodifier = muser;
			myfile = null;

			sendSystemNotif(to_open, null, "removedfrommydrive");
			to_open = null;

			success = true;

		} catch (Exception e) {
			if (use_tr)
				ENODriveServices.abortTransaction(_context);
			_log.error("Remove from myDrive - Exception", e);
		}
		return success;

	}

	/**
	 * Needs an "alias" key, and returns false without it.
	 */
	public boolean edit(Map info) throws MatrixException {

		if (null == _id || "".equals(_id)) {
			if (!info.containsKey("physicalid"))
				return false;
			_id = (String) info.get("physicalid");
		}
		if (!info.containsKey("alias"))
			return false;

		_log.debug("Edit Alias or Description");

		String newAlias = (String) info.get("alias");
		// The description is optional; null means it is left unchanged.
		String newDescription = (String) info.getOrDefault("description", null);

		String muser = "WEBAPP";
		if (info.containsKey("lastmodifier")) {
			muser = (String) info.get("lastmodifier");
		}

		boolean success = false;
		boolean use_tr = ! _context.isTransactionActive();
		try {

			IX3DDriveNodeFactory nodefactory = X3DDriveFactoryService.getNodeFactory();
			StringList to_open = new StringList();
			
			if(use_tr)
				_context.start(true);
			
			_log.debug("Edit Alias or Description : Get ROOT FOLDER ID");
			String rootfolderid = ENODriveServices.getRootFolderID(_context);
			// Get a handle on the document
			IX3DDriveNode myfile = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			myfile.open(_context);
			Map oneinfo = new HashMap();
			oneinfo.put("DriveNode", myfile);
			get(oneinfo);

			// An alias counts as changed only when the current alias is known and differs, and a
			// description only when a non-null new value differs from the stored one.
			boolean changedAlias = _alias != null && null != newAlias && !_alias.equals(newAlias);
			boolean changedDescription = null != newDescription && !_description.equals(newDescription);

			// When nothing changes, the method closes the content, aborts its own transaction and
			// returns false.
			if (!changedAlias && !changedDescription) {
				myfile.close(_context);
				if (use_tr)
					ENODriveServices.abortTransaction(_context);
				return success;
			}

			to_open.add(_context.getUser());
			// get the handle of the target folder
			IX3DDriveFolder folder = (IX3DDriveFolder) nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER,
					rootfolderid);
			folder.open(_context);

			String meventName = "modified";
			if (changedAlias) {
				// If the rename fails, the method aborts and returns false; a successful rename
				// switches the event from "modified" to "renamed".
				success = myfile.changeAlias(_context, folder, newAlias);
				if (!success) {
					if (use_tr)
						ENODriveServices.abortTransaction(_context);
					return success;
				}
				meventName = "renamed";
			}
			if (changedDescription) {
				// Change description
				myfile.setDescription(_context, newDescription);
				// A description change alone is enough to report success.
				success = true;
			}
			folder.updateClientModified(_context, muser);
			folder.close(_context);
			
			if (use_tr)
				_context.commit();
			// The cached modifier and alias are updated only after a successful commit.
			_lastmodifier = muser;
			_alias = newAlias;
			sendSystemNotif(to_open, null, meventName);

		} catch (XDriveNamingException e) {
			if (use_tr)
				ENODriveServices.abortTransaction(_context);
			throw e;
		} catch (Exception e) {
			if (use_tr)
				ENODriveServices.abortTransaction(_context);
			_log.error("Edit Alias or Description myDrive - Exception", e);
			success = false;
		}

		return success;
	}

	private boolean checkRightAddToMyDrive(IX3DDriveNode myfile) {
		// only allowed when none of the children already has an alias in My Drive
		boolean ret = true;
		// The scan runs only when neither the content nor its root is marked as added and the
		// _root check against "SHAREDWITHME" passes; otherwise the add is refused.
		if (!_addedToMyDrive && !_rootAddedToMyDrive && this._root == "SHAREDWITHME") {
			StringList to_open = new StringList();
			to_open.add("physicalid");
			to_open.add("from[Added Shared Content].attribute[MyDrive Alias]");

			try {
				ExpansionIterator subConstruction = myfile.getChildrenIterator(_context, to_open, new StringList(), (short) 0,
						"", "", (short) 0, (short) 0);
				// The loop stops at the first child that has an alias, and a MatrixException keeps
				// whatever result was reached so far.
				while (subConstruction.hasNext() && ret) {
					RelationshipWithSelect relWithSelectItr = (RelationshipWithSelect) (Object) subConstruction.next();
					BusinessObjectWithSelect business = relWithSelectItr.getTarget();
					if (null != business) {
						String parentalias = business.getSelectData("from[Added Shared Content].attribute[MyDrive Alias]");
						String parentid = business.getSelectData("physicalid");
						_log.debug("Physical id : " + parentid + " alias : " + parentalias);
						// A null or empty alias counts as no alias.
						ret = null == parentalias ? true : parentalias.isEmpty();
					}
				}
				subConstruction.close();
			} catch (MatrixException e) {
				_log.error("Error while checking right to add to my drive.", e);
			}
		} else {
			ret = false;
		}
		return ret;
	}
}
