/*
 * Represents one item in the drive trash for the REST layer. get extends the selects with file
 * data and the trash link before delegating. setInformations fills the file metadata and the
 * folder the item came from, and getJson reports that folder as oldparentid. add moves a drive
 * node into the trash; remove restores one item to its former or a given folder, or empties the
 * whole trash when no id is given. Both moves run in one database transaction that is committed or
 * aborted only by the method that started it, then reload the node, start an unawaited promote or
 * demote, and send system notifications.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.servlet.ServletUtil;

import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Keeps the old parent and the file metadata of a trashed node on top of the inherited state, such
 * as _id, _type, _parentId, _name and _clientmodified.
 */
class X3DDriveTrashedItem extends ENODriveBOAdaptor {

	/**
	 * Set from the string parameter expand in add; a missing key leaves it false, and any text
	 * other than true (case ignored) also gives false.
	 */
	private boolean _withExpand = false;
	/**
	 * Physical id of the folder the item sat in before trashing. It is read in setInformations or
	 * set by add, serves as the default restore target in remove, and is written as oldparentid.
	 * It stays empty until one of those runs.
	 */
	private String  _OldParentPhysicalId = "";
	
	public X3DDriveTrashedItem( Context iContext ) {
		super(iContext);
	}

	@Override
	public JsonObjectBuilder getJson(StringList iFields, boolean iFullFormat) {
		JsonObjectBuilder json = super.getJson(iFields, iFullFormat);
		json.add("oldparentid", _OldParentPhysicalId);
		return json;
	}

	@Override
	public void setInformations(Map iMapInfo) {
		super.setInformations(iMapInfo);
		getFile(iMapInfo);
		// A plain ParentPID key wins over the trash-relationship select; when neither key is
		// present, the previous value is kept.
		if (iMapInfo.containsKey("ParentPID"))
		    _OldParentPhysicalId = (String) iMapInfo.get("ParentPID");
		else if (iMapInfo.containsKey("from[Trashed Content].attribute[ParentPID]"))
			_OldParentPhysicalId = (String) iMapInfo.get("from[Trashed Content].attribute[ParentPID]");	
	}

	@Override
	public X3DENOIJsonObj get(Map iParam) {
	
		// The caller's select list is reused, extended and put back under selects, so the passed
		// map is changed; calling again with the same map appends the five fields to the list
		// already stored there.
		StringList fields = iParam.containsKey("selects") ? (StringList) iParam.get("selects") : new StringList();
		fields.add("format[generic].file.name");
		fields.add("format[generic].file.size");
		fields.add("format[generic].file.checksum");
		fields.add("from[Trashed Content].attribute[ParentPID]");
		fields.add("from[Trashed Content].to.physicalid");
		iParam.put("selects", fields);
	
		// A null from the superclass is passed on as null; otherwise this object itself is
		// returned rather than the superclass value.
		X3DENOIJsonObj json = super.get(iParam);
		if (null == json) {
			return null;
		}
		return this;

	}
	
	private void getFile(Map iMapInfo) {
		// Only a DriveFile whose name and size were both selected gets file metadata; a folder
		// only gets its MIME type, and any other type is left unchanged.
		if ("DriveFile".equals(_type)) {
		    if (iMapInfo.containsKey("format[generic].file.name") &&
			    iMapInfo.containsKey("format[generic].file.size") ) {
			    
    		    String filename = (String) iMapInfo.get("format[generic].file.name");
			    String filesize = (String) iMapInfo.get("format[generic].file.size");
			    if (iMapInfo.containsKey("format[generic].file.checksum"))
				    _hashmd5 = (String) iMapInfo.get("format[generic].file.checksum");

    		    // The MIME type is looked up from the file name; when the lookup gives null, it
    		    // falls back to application/bo.
    		    _mimeType = ServletUtil.getMimeType(filename);
    		    if (null == _mimeType)
    		    	_mimeType = "application/bo";
	            try {
		            // A size that is not a number, such as an empty string, is stored as -1
		            // instead of failing the whole load.
		            _size = Long.parseLong(filesize);
		        } catch (NumberFormatException ex) {
		        	_size = -1L;
		        }
		    }
		}
		else if ("DriveFolder".equals(_type))
			_mimeType = "application/folder";
	}

	public String add(Map iParam) throws MatrixException {
		_log.debug("Add Trash Item"); // toTrash
		
		// Without a preset id, the request must carry physicalid; otherwise null is returned and
		// nothing is changed.
		if (null == _id || "".equals(_id)) {
			if (!iParam.containsKey("physicalid")) 
				return null;
			_id = (String) iParam.get("physicalid");
		}
		
		if (iParam.containsKey("expand"))
		    _withExpand = Boolean.parseBoolean((String) iParam.get("expand"));
		
        String clientmodified = null;
		String lastmodifier = "WEBAPP";
		
		if (iParam.containsKey("lastmodifier")) 
			lastmodifier = (String) iParam.get("lastmodifier");
		if (iParam.containsKey("clientmodified")) 
			clientmodified = ENOModelCommonServices.parseDate(_context, (String) iParam.get("clientmodified"));

		// Check if the client modified date has to be set explicitly
		boolean bNeedChangeClientModified = (null != clientmodified && !_clientmodified.equals(clientmodified) ) ;

		String strPhysicalId = "";
		IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
		boolean startedHere = !_context.isTransactionActive();
		try {
			// Filled before the move, so the later removed notification reaches the users and
			// groups that had access in the old place.
			StringList accessUsers = new StringList();
			StringList accessGroups = new StringList();
			String sharingFormat = "";


            // A transaction is started only if none is active, and only that one is committed
            // or aborted here.
            if (startedHere)
        	    _context.start(true);
            
			_log.debug("ADD Trash Item: GET Trash FOLDER");
			IX3DDriveTrashNode trash = ENODriveServices.getTrashFolder(_context);

			IX3DDriveNode node = factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			node.open(_context);
			
			// Preload all information
			Map<String,IX3DDriveNode> hmapNodes = new HashMap<String,IX3DDriveNode>();
		    // Passed to the overriding get, which adds the file and trash-link selects to this
		    // same map before delegating; _parentId is read right afterwards as the folder being
		    // left.
		    hmapNodes.put("DriveNode", node);
		    get(hmapNodes);		            
			
	        // Save Access Users to propagate changes
			node.getAllUsersAndGroupsWithAccess(_context,accessUsers, accessGroups);
			
	    	// Check if owner changed
			String owner = node.getInfo(_context,"owner" );
			String ownerFolderTrash = trash.getInfo(_context,"owner" );
	 	    // Usage moves between quotas only when the trash owner differs, ignoring case, from
	 	    // the node owner. For example, usage 500 owned by A going into B's trash gives A -500
	 	    // and B +500. With the same owner, usage stays 0 and nothing is transferred.
	 	    boolean bOwnerChanged = !ownerFolderTrash.equalsIgnoreCase(owner) ;
	 	    long usage = 0L;
		    IX3DDriveRootNode rootnode = (IX3DDriveRootNode) factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
	 	    if (bOwnerChanged) {
		 	    usage = node.getUsage(_context);
	 	     }

			// Resolve the original parent and move the node to the trash
		    String parentoldpid = _parentId;
		    // DSROOT is an alias for the root folder and is turned into its real id before the
		    // folder node is built.
		    if ("DSROOT".equalsIgnoreCase(parentoldpid))
		    	parentoldpid = ENODriveServices.getRootFolderID(_context);

		    IX3DDriveFolder oldfolder = (IX3DDriveFolder) factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, parentoldpid);
		    
		    // Force opening of Old Folder
			oldfolder.open(_context);		    
			// The old folder must already be open when handed to toTrash; it is closed only after
			// its date and history are updated.
			node.toTrash(_context, oldfolder, trash);

			if (usage > 0) {
			    rootnode.addUsage(_context, owner, -1L * usage);
		        rootnode.addUsage(_context, ownerFolderTrash, usage);
			}
			
			// Change ClientModified date
			if ( !bNeedChangeClientModified ) {
				// This branch is taken when no clientmodified was sent or it parses to the value
				// already stored. The node then gets the standard timestamp update for
				// lastmodifier; a new date is instead written together with Last Modifier.
				node.updateClientModified(_context, lastmodifier );
			} else {
				Map mapInfo = new HashMap<>();
				mapInfo.put("Client Modified", clientmodified );
				mapInfo.put("Last Modifier", lastmodifier  );
				node.setAttributeValues(_context, mapInfo);
			}
			oldfolder.updateClientModified(_context, lastmodifier  );
			trash.updateClientModified(_context, lastmodifier  );
			
			oldfolder.removeOldHistory(_context);
			trash.removeOldHistory(_context);

			// Close old and trash folders
			oldfolder.close(_context);
			trash.close(_context);
			
			_parentId = "TRASH";
			if (startedHere)
				_context.commit();

    	    // Set only after the commit, so it is returned only for a committed move.
    	    strPhysicalId = _id;
    	    
    	    // Started after the commit and not awaited, so a failing promotion is only logged and
    	    // cannot undo the trashing.
    	    launchAsynchronousChangeMaturity(node, true);
    	    
    	    // get again Node
            node.close(_context);
            // Reopened so that the following get reads the node as it is after the move.
            node.open(_context);
     		
		    get(hmapNodes);		            

    	    // Assigned after the reload, so whatever that reload loads cannot replace the
    	    // remembered old parent or the TRASH marker.
    	    _OldParentPhysicalId = parentoldpid;
    	    _parentId = "TRASH";

            // Send System notification
            accessUsers.remove(_context.getUser());
            // The acting user is dropped from the removed list and gets the separate trashed
            // notice instead; groups are told only of the removal.
            sendSystemNotif(accessUsers, accessGroups, "removed" );
            StringList users = new StringList();
            users.add(_context.getUser());
            sendSystemNotif(users, null, "trashed" );

  	        sendRemoveNotificationToOwner(owner);
		} catch (XDriveConflictException ex) {
			// Conflicts are rethrown unchanged and every other exception is wrapped in
			// MatrixException; in both cases only a transaction begun here is aborted.
			if (startedHere)
				ENODriveServices.abortTransaction(_context);
			_log.error("Trashing item Failed", ex);
		    throw ex;
		} catch (Exception e) {
			if (startedHere)
				ENODriveServices.abortTransaction(_context);
			_log.error("Trashing item Failed", e);
			throw new MatrixException(e);
		}

		_log.exit(strPhysicalId);
		_log.info("TO TRAHS {}",strPhysicalId);
		return strPhysicalId;
	}

	public boolean edit(Map iParam) throws MatrixException {
		return false;
	}

	@Override
	public boolean remove(Map iParam) throws MatrixException {
		// Without an id the whole trash is emptied
		if (!iParam.containsKey("physicalid")) 
			return empty(iParam);
		
		_log.debug("RESTORE TRASH ITEM"); // restore
		
        String clientmodified = null;
        String id = (String) iParam.get("physicalid");
		String lastmodifier = "WEBAPP";
		if (iParam.containsKey("lastmodifier")) 
			lastmodifier = (String) iParam.get("lastmodifier");
		if (iParam.containsKey("clientmodified")) 
			clientmodified = ENOModelCommonServices.parseDate(_context, (String) iParam.get("clientmodified"));
		// Check if the client modified date has to be set explicitly
		boolean bNeedChangeClientModified = (null != clientmodified && !_clientmodified.equals(clientmodified) ) ;

		boolean bResult = false;
		// Restore File to previous parent if it exists
		
        // Properties to change ( can be null )
        String newName = (String) iParam.getOrDefault("title", null);
        // Both stay null when the request omits them: a null title keeps the current name, and a
        // null parentid restores to the remembered old parent.
        String newParentPID = (String) iParam.getOrDefault("parentid", null);
        
		boolean removeLater = false;
		try {
			IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
			
			// True only when this call opened the transaction. It is cleared after the commit, so
			// the finally block aborts only an unfinished transaction opened here.
			removeLater = !_context.isTransactionActive();
			
            if (removeLater)
            	_context.start(true);
                
			IX3DDriveTrashNode trash = ENODriveServices.getTrashFolder(_context);

            IX3DDriveNode node = factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT ,id  );
			node.open(_context);
			
		    // Preload all information
		    Map<String,IX3DDriveNode> hmapNodes = new HashMap<String,IX3DDriveNode>();
		    // _OldParentPhysicalId and _name are read only after this preload through get, which
		    // adds the trash-link selects.
		    hmapNodes.put("DriveNode", node);
		    get(hmapNodes);		    
		            
			// Retrieve Old ParentId, unless a new parent is given
			String oldParentPID = (null == newParentPID) ? _OldParentPhysicalId : newParentPID;
			_log.debug("RESTORE TO PARENT ID :" + oldParentPID);
			String parentoldpid = oldParentPID;
		    if ("DSROOT".equalsIgnoreCase(parentoldpid))
		    	parentoldpid = ENODriveServices.getRootFolderID(_context);

			// get Parent Node (maybe Root)
		    IX3DDriveFolder oldfolder = (IX3DDriveFolder) factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, parentoldpid);
		    
		    // Four checks each end with PARENT_NOT_AVAILABLE: the target folder is missing, cannot
		    // be opened, is itself in the TRASHED state, or its calculated right is absent or its
		    // toInt value is below 3.
		    if (!oldfolder.exists(_context)) {
			    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AVAILABLE);
		    }
		    try {
		    	oldfolder.open(_context);
		    } catch (MatrixException ignored) {
			    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AVAILABLE);
		    }
		    
		    // Check if this is trashed
		    oldParentPID =  oldfolder.getInfo(_context,"current" );
		    if ("TRASHED".equalsIgnoreCase(oldParentPID)) {
			    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AVAILABLE);
		    }
		    
		    // Check for access
		    EAccessRight right = ENODriveServices.getCalculatedAccessRight(_context, oldfolder);
		    if (null == right || right.toInt() < 3) {
			    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AVAILABLE);
		    }
			
            // Save Access Users to propagate changes
		    StringList accessUsers = new StringList();
		    StringList accessGroups = new StringList();
		    
			// Check if owner changed
		    String strOwner_old = node.getInfo(_context,"owner" );
		    String strOwner_new = oldfolder.getInfo(_context,"owner" );
		    // Usage moves from the node owner to the target folder owner only when they differ,
		    // the reverse of the transfer made when trashing.
		    boolean bOwnerChanged = !strOwner_new.equalsIgnoreCase(strOwner_old) ;
		    long usage = 0L;
		    IX3DDriveRootNode rootnode = (IX3DDriveRootNode) factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "" );
		    if (bOwnerChanged) {
				usage = node.getUsage(_context);
		    }
		    
				
		    // The rename happens before the restore and is checked against the target folder. An
		    // equal title skips it, and a refused rename stops the restore with NAME_NOT_UNIQUE.
		    if (null != newName && !newName.equals(_name)) {

			     boolean nodeRenamed = node.rename(_context, _name, newName, oldfolder);
			      if (!nodeRenamed) {
				    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
			     }
			    _name = newName;
		    }

	        // Move
            node.restore(_context, oldfolder, trash);
		    
			// Transfer usage if owner changed
			if (usage > 0) {
			    rootnode.addUsage(_context, strOwner_old,  -1L * usage);
		        rootnode.addUsage(_context, strOwner_new, usage);
			}

			// Change ClientModified date
			if ( !bNeedChangeClientModified ) {
				node.updateClientModified(_context, lastmodifier );
			} else {
				Map mapInfo = new HashMap<>();
				mapInfo.put("Client Modified", clientmodified );
				mapInfo.put("Last Modifier", lastmodifier  );
				node.setAttributeValues(_context, mapInfo);
			}


            oldfolder.updateClientModified(_context, lastmodifier  );
			trash.updateClientModified(_context, lastmodifier  );

			oldfolder.removeOldHistory(_context);
			trash.removeOldHistory(_context);

            oldfolder.close(_context);
			trash.close(_context);
			
			// Collect users and groups with access for the notification
		    accessUsers.clear();
		    accessGroups.clear();
            // Collected only after the restore, so the restored notice goes to the users and
            // groups with access in the new place.
            node.getAllUsersAndGroupsWithAccess(_context,accessUsers, accessGroups);
			
			if (removeLater)
				_context.commit();
			removeLater = false;
			
			launchAsynchronousChangeMaturity(node, false);
			
		    // get again Node
	        node.close(_context);
	        node.open(_context);

		    get(hmapNodes);		            

	       _lastmodifier = lastmodifier;
	       
	       // Send System Notification
	       this.sendSystemNotif(accessUsers, accessGroups, "restored");
		   
		   bResult = true;
		} catch (XDriveConflictException ex) {
			  throw ex;
		} catch (Exception e) {
			// Any other failure is only logged and the method returns false; the finally block
			// then aborts a transaction opened here.
			_log.error("Restore from trash - Exception", e);
		} finally {
			if (removeLater)
				ENODriveServices.abortTransaction(_context);
		}

		return bResult;
	}

	/**
	 * Deletes for good every item of the trash of the context user.
	 * 
	 * @param iParam lastmodifier and MCSurl of the request
	 * @return true when every item is deleted
	 * @throws MatrixException
	 */
	private boolean empty(Map iParam) throws MatrixException {
		IX3DDriveTrashNode trash = ENODriveServices.getTrashFolder(_context);
		StringList selects = new StringList();
		selects.add("physicalid");
		StringList ids = new StringList();
		// Walks one level of Trashed Content relationships from the trash and collects the
		// physical id of each target object for a single deleteMultiple call.
		ExpansionIterator expIt = trash.getExpansionIterator(_context, "Trashed Content", "DriveNode", selects, new StringList(),
				true, false, (short) 1, "", "", (short) 0, (short) 0);
		while (expIt.hasNext())
			ids.add(((RelationshipWithSelect) expIt.next()).getTarget().getSelectData("physicalid"));
		expIt.close();
		// Returns true only when the collection returned by deleteMultiple is empty; MCSurl
		// defaults to an empty string and lastmodifier to WEBAPP.
		return X3DDriveDeleteDefinitelyItems.deleteMultiple(_context, ids.toArray(new String[0]),
				(String) iParam.getOrDefault("MCSurl", ""), (String) iParam.getOrDefault("lastmodifier", "WEBAPP")).isEmpty();
	}

	private void launchAsynchronousChangeMaturity(IX3DDriveNode iNode, boolean bRelease) throws MatrixException {
		
		// The frame context and the physical id are taken on the calling thread before the task is
		// queued, and the task itself never touches _context.
		Context backgroundContext = _context.getFrameContext("X3DDriveBackgroundServices");
		
		String physicalId = iNode.getPhysicalId(_context);
		
		_log.info("X3DDriveBackgroundServices {} on {}", bRelease? "promote" : "demote", physicalId);

		// Don't wait
		CompletableFuture.runAsync(() -> {
			try {
				if (bRelease)
					X3DDriveBackgroundServices.promote(backgroundContext, iNode);
				else
					X3DDriveBackgroundServices.demote(backgroundContext, iNode);
			} catch (MatrixException e) {
				// Wrapping the exception in an unchecked one lets the handle stage receive the
				// failure and log it.
				throw new RuntimeException(e);
			}	 		
		}).handle((result, ex) -> {
			if (null != ex)
				_log.error("X3DDriveBackgroundServices failed", ex);
			else
				_log.info("X3DDriveBackgroundServices finished ok");
			return result;
		});
	}

	@Override
	protected void getActions() {
		// Creates the map lazily and marks restore and delete as available for every trashed item.
		if (null == _mapActions)
			_mapActions = new HashMap<String, Boolean>();
         _mapActions.put("restore", true);
         _mapActions.put("delete", true);
	}
}
