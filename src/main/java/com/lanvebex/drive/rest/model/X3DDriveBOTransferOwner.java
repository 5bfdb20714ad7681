/*
 * Transfers ownership of a Drive file or folder from the current user to another person, and also
 * serves as the node's read adaptor. edit reads the request map, loads the node through get, and
 * computes the new owner's access with getAccessRightNewOwner; that call must come before the
 * check that reads _newOwnerAccess. It then requires that the caller is the current owner and that
 * the new owner already has a share on the node. In one transaction it reshapes the shares,
 * transfers ownership and moves quota usage between the two people. After commit it reloads the
 * node, then notifies users and writes an audit event.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.servlet.ServletUtil;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class X3DDriveBOTransferOwner extends ENODriveBOAdaptor {

	/**
	 * Access right the new owner holds through a Sharing Access relationship on the node; none
	 * means no such share was found, and edit then refuses the transfer.
	 */
	private EAccessRight _newOwnerAccess = EAccessRight.none;

	public X3DDriveBOTransferOwner(Context context) {
		super(context);
	}

	@Override
	public X3DENOIJsonObj get(Map inputData) {
		StringList selectStmts = null;
		if (inputData.containsKey("selects")) {
			selectStmts = (StringList) inputData.get("selects");
		} else {
			selectStmts = new StringList();
		}
		selectStmts.add("format[generic].file.name");
		selectStmts.add("format[generic].file.size");
		selectStmts.add("format[generic].file.checksum");
		selectStmts.add("from[Trashed Content].attribute[ParentPID]");
		inputData.put("selects", selectStmts);

		X3DENOIJsonObj results = super.get(inputData);
		if (null == results) {
			return null;
		}

		return this;
	}

	public String add(Map inputData) throws MatrixException {
		return null;
	}

	@Override
	public void setInformations(Map mapInfos) {
		// After the superclass fills the common fields, getFile derives the file-specific fields
		// from the same map.
		super.setInformations(mapInfos);
		getFile(mapInfos);
	}

	/**
	 * For a DriveFile that has both name and size, sets the checksum if present, the MIME type
	 * from the file name (application/bo when unknown) and the size. A non-numeric size such as
	 * "12a" becomes -1. Folders get application/folder; other types are left unchanged.
	 */
	private void getFile(Map mapInfos) {
		if ("DriveFile".equals(_type)
				&& mapInfos.containsKey("format[generic].file.name") && mapInfos.containsKey("format[generic].file.size")) {
			String filename = (String) mapInfos.get("format[generic].file.name");
			String size = (String) mapInfos.get("format[generic].file.size");

			if (mapInfos.containsKey("format[generic].file.checksum")) {
				_hashmd5 = (String) mapInfos.get("format[generic].file.checksum");
			}
			
			_mimeType = ServletUtil.getMimeType(filename);
			if(null == _mimeType) {
				_mimeType = "application/bo";
			}
			try {
				_size = Long.parseLong(size);
			} catch (NumberFormatException e) {
				_size = -1;
			}
		} else if ("DriveFolder".equals(_type)) {
			_mimeType = "application/folder";
		}
	}

	/**
	 * Expands one level from the node over Sharing Access relationships to Person objects,
	 * selecting each person's name and the relationship's Access attribute.
	 */
	private void getAccessRightNewOwner(IX3DDriveNode node, String strNewOwner) throws MatrixException {
		String relPattern = "Sharing Access";
		String typePattern = DomainConstants.TYPE_PERSON;
		StringList objectSelectsList = new StringList();
		objectSelectsList.add(DomainConstants.SELECT_NAME);
		StringList relSelectsList = new StringList();
		boolean getTo = false;
		boolean getFrom = true;
		short recurse = 1;
		String objectWhere = "";
		String relationshipWhere = "";
		relSelectsList.add("attribute[Access]");
		short limit = 0;
		short pageNo = 1;
		ExpansionIterator objectIterator = node.getExpansionIterator(_context, relPattern, typePattern,
				objectSelectsList, relSelectsList, getTo, getFrom, recurse, objectWhere, relationshipWhere, limit,
				pageNo);
		// Reset before scanning so a value from an earlier call cannot carry over; with a null new
		// owner it stays none.
		_newOwnerAccess = EAccessRight.none;
		while (objectIterator.hasNext()) {
			RelationshipWithSelect relWithSelect = (RelationshipWithSelect) objectIterator.next();
			BusinessObjectWithSelect busWithSelect = relWithSelect.getTarget();

			// The none test keeps the first matching relationship; later matches for the same
			// person are ignored.
			if (EAccessRight.none.equals(_newOwnerAccess) && null != relWithSelect && null != busWithSelect
					&& null != strNewOwner && strNewOwner.equals(busWithSelect.getSelectData(DomainConstants.SELECT_NAME))) {
				_newOwnerAccess = EAccessRight.fromString(relWithSelect.getSelectData("attribute[Access]"));
			}
		}
		objectIterator.close();
	}

	/**
	 * Returns false for an empty id, for a caller who is not the owner, for a new owner without a
	 * share, or for any unexpected error. An XDriveConflictException is rethrown after the abort.
	 */
	public boolean edit(Map inputData) throws MatrixException {
		_log.debug("Start TransferOwnerShip");
		String strMCSURL = null;
		String strLastModifier = "WEBAPP";
		String strNewOwner = null;
		String strWithactions = "false";

		// Keys are matched ignoring case, except expand and withactions, which must match exactly.
		for (Object value : inputData.entrySet()) {
			String key = (String) ((Map.Entry) value).getKey();

			if ("physicalid".equalsIgnoreCase(key)) {
				_id = (String) ((Map.Entry) value).getValue();

			} else if ("MCSurl".equalsIgnoreCase(key)) {
				strMCSURL = (String) ((Map.Entry) value).getValue();

			} else if ("lastmodifier".equalsIgnoreCase(key)) {
				strLastModifier = (String) ((Map.Entry) value).getValue();
			} else if ("clientmodified".equalsIgnoreCase(key)) {
				String clientModified = (String) ((Map.Entry) value).getValue();
				ENOModelCommonServices.parseDate(_context, clientModified);
			} else if ("owner".equalsIgnoreCase(key)) {
				strNewOwner = (String) ((Map.Entry) value).getValue();
			} else if ("expand".equals(key)) {
				Boolean.parseBoolean((String) ((Map.Entry) value).getValue());
			} else if ("withactions".equals(key)) {
				strWithactions = (String) ((Map.Entry) value).getValue();
			}
		}

		// Check inputs
		if (_id.equals("")) {
			return false;
		}

		// Init vars
		String status = "moved";
		StringList usersId = new StringList();
		StringList groupsId = new StringList();

		String oldOwner = "";
		_log.debug("New Owner : " + strNewOwner);

		boolean res = true;
		// Begins, commits or aborts a transaction only when none was already active; otherwise the
		// outer caller owns it, which is why every abort and commit is guarded by startedHere.
		boolean startedHere = !_context.isTransactionActive();
		try {
			// Init services
			IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();

			if (startedHere) {
				_context.start(true);
			}
			_log.debug("Start Transaction");

			// Get object
			Map input = new HashMap();

			IX3DDriveNode node = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			node.open(_context);
			// The opened node is passed under DriveNode so get loads it; edit then relies on
			// _owner, _parentId, _name and _type.
			input.put("DriveNode", node);
			input.put("MCSurl", strMCSURL);
			input.put("withactions", strWithactions);

			get(input);
			getAccessRightNewOwner(node, strNewOwner);
			
			// Only the current owner may transfer; the transaction is aborted before returning.
			if(!_context.getUser().equals(_owner)) {
				if (startedHere) {
					ENODriveServices.abortTransaction(_context);
				}
				return false;
			}
			
			if (EAccessRight.none.equals(_newOwnerAccess)) {
				if (startedHere) {
					ENODriveServices.abortTransaction(_context);
				}
				return false;
			}

			// Kept because the second get after commit reloads _owner, while the quota and owner
			// notification need the previous owner.
			oldOwner = _owner;

			_log.debug("GET is OK");

			// Get parent
			String parentId = _parentId;
			// The DSROOT parent marker is replaced by the real root folder id before the folder is
			// opened.
			if ("DSROOT".equalsIgnoreCase(parentId)) {
				parentId = ENODriveServices.getRootFolderID(_context);
			}

			IX3DDriveFolder parent = (IX3DDriveFolder) factory.getDriveNode(_context,
					IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, parentId);
			parent.open(_context);

			// Get Usage of current node
			long usage = node.getUsage(_context);

			// Get user node
			IX3DDriveUserNode usernode = factory.getUserNode(_context, "Person", "");
			usernode.getFromID(_context, strNewOwner);

			// Get root node
			IX3DDriveRootNode rootnode = (IX3DDriveRootNode) factory.getDriveNode(_context,
					IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");

			// Check quota
			if ("TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions"))) {
				// The quota check runs only when the blockactions configuration property is TRUE.
				if (isQuotaExceeded(_context, rootnode, strNewOwner)) {
					throw new XDriveQuotaException(XDriveConflictException.EXDriveNamingErr.QUOTA_IS_EXCEEDED);
				}
			}
			
			IX3DDriveUserNode oldusernode = factory.getUserNode(_context, "Person", "");
			oldusernode.getFromID(_context, _owner);
			
			IAccessRightsAuthoringServices authoringServices = AccessRightsServicesProvider.getAccessRightsAuthoringServices();
			
			List<String> sharedIds = new ArrayList<String>();			
			sharedIds.add(oldusernode.getPhysicalId(_context));
			// The old owner is given an edit_share share so they keep access once ownership moves.
			authoringServices.shareObject(_context, this._id, sharedIds, EAccessRight.edit_share);
			
			sharedIds.clear();
			sharedIds.add(usernode.getPhysicalId(_context));
			// The new owner's explicit share is removed before ownership is transferred to them.
			authoringServices.unshareObject(_context, this._id, sharedIds);
			
			node.doTransferOwnership(_context, parent, strNewOwner);

			// update quota
			rootnode.addUsage(_context, strNewOwner, usage);
			// Usage moves between owners. For example, a node using 500 adds 500 to the new owner
			// and -500 to the old owner.
			rootnode.addUsage(_context, oldOwner, usage * -1);

			node.updateClientModified(_context, strLastModifier);
			parent.updateClientModified(_context, strLastModifier);
			
			// Clean old history
			node.removeOldHistory(_context);
			
			_log.debug("Do Commit");
			if (startedHere) {
				_context.commit();
			}
			
			// Collected after commit and used only by the system notification sent at the end.
			node.getAllUsersAndGroupsWithAccess(_context, usersId, groupsId);
			
			node.close(_context);
			
			// Reopening and calling get again refreshes the fields, so the message below uses the
			// node's stored state after the transfer.
			node.open(_context);
			get(input);
	
			// Send notification (GUI)				
			JsonObject message = ENODriveNotificationServices.createTransferOwnershipMessage(_context, _owner,
					_name, _id, ("DriveFile".equalsIgnoreCase(_type)), "");
			ENODriveNotificationServices.sendSingleNotification(message.toString());
			
			I3DXAuditLog.logEvent("TRANSFER_OWNERSHIP", node.getTransferOwnershipAuditInfo(_context));
		} catch (XDriveConflictException xenoex)
        {
            if (startedHere) {
                ENODriveServices.abortTransaction(_context);
            }
            throw xenoex;
        }  catch (Exception e) {
			_log.error("Error while editing document", e);
			if (startedHere) {
				ENODriveServices.abortTransaction(_context);
			}
			res = false;
		}
	
		// The system and owner notifications are sent only when every step succeeded, with status
		// "moved" and the previous owner.
		if (res) {
			this.sendSystemNotif(usersId, groupsId, status);
			this.sendUpdateNotificationToOwner(oldOwner, true);
		}

		return res;
	}

	@Override
	public boolean remove(Map inputData) throws MatrixException {

		return false;
	}

	@Override
	protected void getActions() {
		super.getActions();
		if ("DriveFile".equals(_type)) {
			_mapActions.put("preview", Boolean.valueOf(true));
			_mapActions.put("openwith", Boolean.valueOf(true));
			if ((_accessright.equals(EAccessRight.edit)) || (_accessright.equals(EAccessRight.edit_share))) {
				_mapActions.put("update", Boolean.valueOf(!_blockActions));
			}
		} else if ("DriveFolder".equals(_type)) {
			_mapActions.put("copy", Boolean.valueOf(false));
			if ((_accessright.equals(EAccessRight.edit)) || (_accessright.equals(EAccessRight.edit_share))) {
				_mapActions.put("add.file", Boolean.valueOf(!_blockActions));
				_mapActions.put("add.folder", Boolean.valueOf(true));
			}
		}
	}
}
