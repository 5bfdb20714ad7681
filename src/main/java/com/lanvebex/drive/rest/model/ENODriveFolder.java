/*
 * Adapts drive folders to the REST JSON model. get serves three pseudo ids ("DSROOT",
 * "sharedwithme", "TRASH") specially and sends any other id to the superclass loader. add creates
 * or duplicates a folder under a parent, edit renames, moves, redescribes or re-dates one, and
 * remove sends one to the trash and lowers its owner's usage. The mutating methods start a
 * transaction only when none is active and commit only what they started, aborting on failure.
 * They then call get again to refill the shared inherited fields (_id, _name, _parentId and the
 * like) from the stored object, and send user notifications after the commit.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory.EX3DDriveTypeNode;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Folder-specific adaptor; the other public methods rely on get having filled the inherited fields
 * before they compare or report them.
 */
class ENODriveFolder extends ENODriveBOAdaptor {

    public ENODriveFolder(Context context)
    {
        super(context);
        // Every instance reports the folder mime type, whichever node get later loads, including
        // the pseudo folders.
        _mimeType = "application/folder";
    }

    @Override
    public X3DENOIJsonObj get(Map param)
    {
        
        // The root is loaded through its real physical id and the pseudo id is then put back, so
        // callers keep seeing "DSROOT"; the parent is cleared because the root is shown with none.
        if("DSROOT".equalsIgnoreCase(_id)) {
            _id = ENODriveServices.getRootFolderID(_context);
            // This writes into the caller's map, so after get returns the caller's param holds the
            // resolved root id under "physicalid".
            param.put("physicalid", _id);
            super.get(param);
            _parentId = null;
            _id = "DSROOT";
        }
        else if ("sharedwithme".equalsIgnoreCase(_id)) {
            // The shared-with-me folder is virtual: nothing is loaded from the superclass, and
            // only the name, id and modified time are set here.
            _parentId = null;
            _name = "Shared with me";
            _id = "sharedwithme";
            try {
                IAccessRightsNavigationServices accessRightsServices = AccessRightsServicesProvider.getAccessRightsNavigationServices();
                // Opens a transaction around the sharing-date lookup with false as the flag, while
                // the mutating methods below pass true.
                _context.start(false);
                // The date is turned into whole seconds as a string; for example 5500 ms becomes
                // "5" through integer division.
                _modified = Long.toString(accessRightsServices.getLastSharingDate(_context, 0).getTime() / 1000);
                _context.commit();
            }
            catch(Exception e) {
                // Any exception leaves _modified as it was, and get still returns this, so the
                // pseudo folder is served without a fresh date.
                try {
                    _context.abort();
                } catch (MatrixException e1) {
                    // a failed abort is ignored
                }
            }
        }
        else if ("TRASH".equalsIgnoreCase(_id)) {
            // The trash is handed to the superclass as a node object under "DriveNode" instead of
            // by id, using a new map so the caller's param is not touched.
            IX3DDriveTrashNode trash = ENODriveServices.getTrashFolder(_context);
            Map param1 = new HashMap<>();
            param1.put("DriveNode", trash);
            super.get(param1);
            _id = "TRASH";
            _parentId = null;
        }
        else {
            // A null from the superclass loader is passed on as null; otherwise this object, now
            // filled, is returned.
            X3DENOIJsonObj res = super.get(param);
            if(null == res)
            {
                return null;
            }
        }
        return this;
    }
    /**
     * Returns the new folder's id, "UPDATE" when a same-named folder was reloaded instead, or null
     * when parentid is absent or the request has neither duplicatedfrom nor title and realtype.
     */
    public String add(Map param) throws MatrixException
    {
        String ret="";
        String title,description="";
        String id ="";
        
        
        if(param.containsKey("parentid"))
        {
            String parentId = (String)param.get("parentid");
            IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
            IX3DDriveFolder parentNode = null;
            boolean update=false;
            String clientcreated=null;
            String clientmodified = null;
            // Default last modifier when the request does not name one.
            String lastmodifier = "WEBAPP";
            String ownerOfParent ="";
           
            // Users and groups with access to the new folder, collected before the commit and used
            // for the system notification after it.
            StringList selusers = new StringList();
            StringList selgroups = new StringList();
           
            try
            {
                // Only the outermost caller commits: if a transaction is already active,
                // committing is left to whoever started it.
                boolean mustcommit = !_context.isTransactionActive();
                if(mustcommit)
                {
                    _context.start(true);
                }
            
                // "DSROOT" must be turned into the real root id before the factory can fetch the
                // parent node.
                if("DSROOT".equalsIgnoreCase(parentId)) {
                    parentId = ENODriveServices.getRootFolderID(_context);
                }
                _log.debug("Parent id is "+parentId);
        
                parentNode = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, parentId);
                parentNode.open(_context);
                // The parent's owner becomes the owner of the new folder through create and is the
                // recipient of the add notification.
                ownerOfParent = parentNode.getInfo(_context,  "owner");
                
                if(param.containsKey("duplicatedfrom")) {
                    // In the duplicate path the edit check runs before cloning; duplicate closes
                    // both folders itself, and the clone is reopened here only to read its access
                    // list.
                    checkEditAccessToParent(parentNode, ownerOfParent);
                    id = duplicate((String)param.get("duplicatedfrom"), parentNode);
                    
                    IX3DDriveFolder createdFolder = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, id);
                    createdFolder.open(_context);
                    createdFolder.getAllUsersAndGroupsWithAccess(_context, selusers, selgroups);
                    createdFolder.close(_context);           
                }
                else if( param.containsKey("title") && param.containsKey("realtype") && param.containsKey("parentid")){
                    title = (String)param.get("title");
                    if(param.containsKey("description"))
                    {
                    description = (String)param.get("description");
                    }
                    if(param.containsKey("update"))
                    {
                        update = Boolean.parseBoolean((String) param.get("update"));
                    }
                    if(param.containsKey("clientcreated"))
                    {
                        clientcreated=(String) param.get("clientcreated");
                    }
                    if(param.containsKey("clientmodified"))
                    {
                         clientmodified=(String) param.get("clientmodified");
                    }
                    if(param.containsKey("lastmodifier"))
                    {
                         lastmodifier=(String) param.get("lastmodifier");
                    }
        
                    
                    // reject names containing characters forbidden on Windows
                    ENODriveServices.checkWindowsNameForbiddenChar(_context, title,  null);
                    
                    HashMap<String, String> mapNodeNameFile = new HashMap<String,String>();
                    // A node fetched with an empty id is used first for the same-name lookup in
                    // the parent and then as the target of create, after which its update calls
                    // act on the new folder.
                    IX3DDriveFolder  dnode = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER,"");
                    
                                        
                    String existingId = dnode.getIdOfDocumentOfSubFolderIfExists(_context,parentNode, title, null);
                    // Clash handling: update=true reloads the existing folder and returns
                    // "UPDATE"; autonaming "TRUE" keeps going with a suffixed title; any other
                    // case fails with a naming error.
                    if(null != existingId)
                    {
                        if(update)
                        {
                            param.put("physicalid", existingId);
                            param.put("realtype", "DriveFolder");
                            get(param);
                            // The transaction is aborted because nothing was written; the fields
                            // were already filled by the get just above. This return happens
                            // before any edit-access check.
                            ENODriveServices.abortTransaction(_context);
                            return "UPDATE";
                        }
                        else if("TRUE".equalsIgnoreCase((String) param.get("autonaming")))
                        {
                            // The autoname call resolves the clash with the first free " (N)" suffix.
                            title = title + " (" + parentNode.getUniqueTitle(_context, title) + ")";
                        }
                        else
                        {
                            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
                        }
                    }
                    
                    // The owner is read again and edit access is checked only after the name clash
                    // is settled.
                    ownerOfParent = parentNode.getInfo(_context,  "owner");
                    checkEditAccessToParent(parentNode, ownerOfParent);
        
            
                    // Client dates given by the request are parsed into the stored format; absent
                    // ones are set by the updateClient calls after create instead.
                    HashMap<String, String> attrsToAdd = new HashMap<>();
                    attrsToAdd.put("Last Modifier", lastmodifier);
                    if(null != clientcreated)
                    {
                        attrsToAdd.put("Client Created",  ENOModelCommonServices.parseDate(_context, clientcreated));
                    }
                    if(null != clientmodified)
                    {
                    	attrsToAdd.put("Client Modified", ENOModelCommonServices.parseDate(_context, clientmodified));
                    }
                    
                    // create attaches the folder under parentNode, owned by the parent's owner and
                    // carrying the attributes above, and returns the new object's id.
                    id = dnode.create(_context, title, "0", title, description, parentNode, ownerOfParent, attrsToAdd);
                    _log.debug("ADD CONTENT MODEL: UPDATE CLIENT CREATED AND MODIFIED");
                    if(null == clientcreated)
                    {
                        dnode.updateClientCreated(_context);
                    }
                    if(null == clientmodified)
                    {
                    	dnode.updateClientModified(_context);
                    }
                    // The parent's client-modified time moves too, since its content changed.
                    parentNode.updateClientModified(_context);
                    // The access list is read while the node is still open, before close.
                    dnode.getAllUsersAndGroupsWithAccess(_context, selusers, selgroups);
                    dnode.removeOldHistory(_context);
                    dnode.close(_context);
                    parentNode.close(_context);
                    
                    _log.debug("ID IS : "+id);
                }
                else
                {
                    return null;
                }
          
                
                // A null id fails with a naming error; otherwise the fields are refreshed through
                // get and the transaction is committed if this call owns it, with notifications
                // sent only after that.
                if(null != id) {
                    param.put("physicalid", id);
                    param.put("realtype", "DriveFolder");
                    get(param);
                    if(mustcommit)
                    {
                        _context.commit();
                    }
                    sendSystemNotif(selusers, selgroups,"created");
        
                    ret = id;
                    
                    sendAddNotificationToOwner(ownerOfParent, false);
                }
                else
                {
                    throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
                }
            }
            catch (MatrixException e)
            {
                // Matrix failures are logged, the transaction is aborted and the exception is
                // rethrown; other exception types are not caught in this method.
                _log.error("Fail create Folder", e);
                ENODriveServices.abortTransaction(_context);
                throw e;
            }
        }
        else
        {
            // Without a parentid nothing is created and null is returned.
            ret = null;
        }
        
                return ret;
    }
    
    /**
     * Clones the source folder into targetNode after checking that the source title is free there,
     * and closes both folders before returning the clone's id.
     */
    private String duplicate(final String srcId, final IX3DDriveFolder targetNode) throws MatrixException
    {
        IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
        IX3DDriveFolder  srcNode=null;
        String id="";
        try
        {

            srcNode = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, srcId);
            srcNode.open(_context);

            // The clone keeps the source title, so uniqueness is checked for that title in the
            // target folder.
            String title = srcNode.getInfo(_context, "attribute[Title]");
            ENODriveServices.checkNewObjectIsUniqueInFolder(_context, targetNode, title, null);

            IX3DDriveNode copy = srcNode.clone(_context, targetNode);
            id = copy.getObjectId(_context);

            copy.updateClientCreated(_context);
            // The target's modification is stamped with "WEBAPP", not the request's lastmodifier.
            targetNode.updateClientModified(_context, "WEBAPP");
            targetNode.removeOldHistory(_context);
            srcNode.close(_context);
            targetNode.close(_context);
        }
        catch(XDriveConflictException e)
        {
            // Conflict exceptions pass through unchanged so the caller keeps the specific naming
            // error.
            _log.error("Not unique", e);
            throw e;
        }
        catch (Exception e)
        {
            // Every other failure is logged and wrapped into a MatrixException, which add's catch
            // then aborts on.
            _log.error("Error in duplicate.", e);
            throw new MatrixException(e);
        }

                // Guards against a clone whose id lookup returned null.
                if(null == id)
        {
            throw new MatrixException("Duplication failed");
        }
        return id;
    }

    /**
     * Returns true only when something differed and the work reached its end; returns false for an
     * empty _id, for a request that changes nothing, or for a non-conflict failure, which is
     * logged and swallowed; conflict errors are rethrown.
     */
    public boolean edit(Map param) throws MatrixException
    {
        boolean renamed, moved, changed, desc;
        boolean ret = false;
        _log.debug("Start Edit on DriveFolder");
        // An empty _id means no folder has been bound to this object, so there is nothing to edit.
        if (_id.equals("")){
            return false;
        }

        // Each change is optional: a missing key yields null, which below counts as unchanged.
        String newdescription = (String)param.getOrDefault("description", null);
        String newtitle = (String)param.get("title");
        String newparent = (String)param.get("parentid");
        String MCSurl = (String)param.get("MCSurl");
        String lastModifier = "WEBAPP";
        String clientmodified = null;
        String ownerOfParent="";
        
        if(param.containsKey("lastmodifier"))
        {
            lastModifier = (String) param.get("lastmodifier");
        }
        
        if(param.containsKey("clientmodified"))
        {
            // The date is parsed here so it can be compared with _clientmodified in the same
            // format.
            clientmodified = ENOModelCommonServices.parseDate( _context, (String) param.get("clientmodified"));
        }
        
        _log.debug("New Title : "+newtitle+"And new parent : "+newparent);

        IX3DDriveNodeFactory factory;
        IX3DDriveFolder dnode, pnew, pold;
        boolean owned = false;
        boolean ownedOnOldParent = false;
        boolean ownedOnNewParent = false;
        boolean mustcommit = false;
        
        StringList selusers = new StringList();
        StringList selgroups = new StringList();

        String fusers="";
        
        String act="modified";

        try
        {
            mustcommit = !_context.isTransactionActive();
            
            if(mustcommit)
            {
                _context.start(true);
            }

            _log.debug("Start Transaction");
            Map param1 = new HashMap<>();
            param1.put("physicalid", _id);
            param1.put("MCSurl", MCSurl);
            get(param1);
            _log.debug("GET is OK");
            // For example, a stored name "A" with title "A" gives renamed=false; a missing
            // parentid gives moved=false and newparent falls back to the current parent.
            renamed = null == newtitle ? false : !_name.equals(newtitle);
            moved = null == newparent ? false : !_parentId.equals(newparent);
            newparent = moved ? newparent : _parentId;
            // "DSROOT" is resolved only after the moved test, so a request naming "DSROOT" is
            // compared against _parentId as get set it.
            if("DSROOT".equalsIgnoreCase(newparent)) {
                newparent = ENODriveServices.getRootFolderID(_context);
            }
            
            newtitle = renamed ? newtitle : _name;
            changed = null == clientmodified ? false : !_clientmodified.equals(clientmodified); 
            desc = null == newdescription ? false : !_description.equals(newdescription);
            
            if (moved || renamed || changed || desc ){
                factory = X3DDriveFactoryService.getNodeFactory();
                dnode = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, _id);
                // pnew is fetched even when the folder is not moved; it is then the current
                // parent, which rename uses as the folder to rename within.
                pnew = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, newparent);

                if(desc) {
                    dnode.setDescription(_context, newdescription);
                }
                
                if (renamed || moved) {
                    pnew.open(_context);
                    
                    // Only rename and move check the name for forbidden characters; a description
                    // or date change does not.
                    ENODriveServices.checkWindowsNameForbiddenChar(_context, newtitle,  null);
                }

				dnode.open(_context);
                
				// ownerOfParent holds the owner of the edited folder itself here; it is the side
				// the usage is taken from and the recipient of the update notification.
				ownerOfParent = dnode.getInfo(_context, "owner");
                
                if(renamed)
                {
                    _log.debug("Rename "+_name+" into "+newtitle);
                    // rename receives both the old and new names together with the parent folder.
                    dnode.rename(_context, _name, newtitle, pnew);
                    dnode.updateClientModified(_context, lastModifier);
                    pnew.updateClientModified(_context, lastModifier);
                    pnew.close(_context);
                    act = "renamed";
                }
                // a folder can be renamed and moved in the same edit
                if(moved)
                {
                    // Runs before any move work, rejecting a target that is the folder itself or
                    // one of its descendants.
                    checkIfNewParentNotChild(pnew, dnode);
                    String oldparent = _parentId;
                    
                    if("DSROOT".equalsIgnoreCase(oldparent)) {
                        oldparent = ENODriveServices.getRootFolderID(_context);
                    }
                    
                    pold = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, oldparent);
                    pold.open(_context);
                    
                    fusers = pnew.getInfo(_context, "owner");
                    // owned is true when the new parent's owner differs, ignoring case; for
                    // example "u1" against "U1" counts as the same owner and no usage moves.
                    owned = fusers.equalsIgnoreCase(ownerOfParent) ? false : true;
                    
                    long sizenum = 0;
                    
                    owned = fusers.equalsIgnoreCase(ownerOfParent) ? false : true;
                    
                    IX3DDriveRootNode droot = (IX3DDriveRootNode)factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEROOTFOLDER,"");
                    
                    if(owned)
                    {
                        // The quota is checked only when the blockactions setting is "TRUE" and
                        // the owner changes.
                        if("TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions")))
                        {
                            if(isQuotaExceeded(_context, droot, fusers))
                            {
                                throw new XDriveQuotaException(XDriveConflictException.EXDriveNamingErr.QUOTA_IS_EXCEEDED);
                            }
                        }
                        
                        // The folder's usage is measured before the move so it can be transferred
                        // afterwards.
                        sizenum = dnode.getUsage(_context);
                    }

                    
                    // Access before the move is recorded so that users losing access by the move
                    // are still notified.
                    dnode.getAllUsersAndGroupsWithAccess(_context, selusers, selgroups);
                    _log.debug("Move folder "+_id+" from folder "+oldparent+" into folder "+newparent);

                 
                    dnode.move(_context, pold, pnew);
                    dnode.updateClientModified(_context, lastModifier);
                    pold.updateClientModified(_context, lastModifier);
                    pnew.updateClientModified(_context, lastModifier);
                    // A folder using 2048 gives -2048 to the folder's owner and +2048 to the new
                    // parent's owner; an empty folder skips both calls.
                    if(owned && 0 != sizenum)
                    {
                        // transfer the used space from the folder owner to the new parent owner
                        droot.addUsage(_context, ownerOfParent, -1*sizenum);
                        droot.addUsage(_context, fusers, sizenum);
                    }
                    pold.removeOldHistory(_context);
                    pnew.removeOldHistory(_context);
                    pold.close(_context);
                    pnew.close(_context);
                    act="moved";
                    param1.put("parentlist", null);
                    
                    // The new parent's owner is told that content was added to their folder.
                    sendAddNotificationToOwner(fusers, false);
					_log.debug("Move done");
                }
                if(changed)
                {
                    Map attrs = new HashMap();
                    // The already parsed date is stored together with the last modifier in one
                    // attribute update.
                    attrs.put("Client Modified",clientmodified);
                    attrs.put("Last Modifier", lastModifier);
                    dnode.setAttributeValues(_context, attrs);
                }
                
                dnode.removeOldHistory(_context);
                // merge the users and groups having access before and after the update
                StringList newsusers = new StringList();
                StringList newsgroups = new StringList();
                
                dnode.getAllUsersAndGroupsWithAccess(_context, newsusers, newsgroups);
                
                String id;
                // selusers is filled only by the move branch, so without a move the new list is
                // taken as is; otherwise, for example, [u1,u2] merged with [u2,u3] gives
                // [u1,u2,u3].
                if(selusers.isEmpty()) {
                    selusers = newsusers;
                }
                else {
                    for(Iterator<String> it = newsusers.iterator(); it.hasNext();) {
                        id = it.next();
                        if(!selusers.contains(id)) {
                            selusers.add(id);
                        }
                    }
                }
                
                if(selgroups.isEmpty()) {
                    selgroups = newsgroups;
                }
                else {
                    for(Iterator<String> it = newsgroups.iterator(); it.hasNext();) {
                        id = it.next();
                        if(!selgroups.contains(id)) {
                            selgroups.add(id);
                        }
                    }
                }
                
                _log.debug("Do Commit : "+mustcommit);
                // The node is closed before the commit and reopened afterwards to read the title
                // and reload the fields.
                dnode.close(_context);
                _log.debug("Title before commit  : "+dnode.getInfo(_context, "attribute[Title]"));
                if(mustcommit)
                {
                    _context.commit();
                }
                

                _log.debug("Title after commit  : "+dnode.getInfo(_context, "attribute[Title]"));
                ret = true;
                dnode.open(_context);
                _log.debug("New Title is  : "+dnode.getInfo(_context, "attribute[Title]"));
                // The final reload asks for actions only when the request did, defaulting to
                // "false".
                param1.put("withactions", param.getOrDefault("withactions", "false"));
                
                // refresh the object metadata
                get(param1);
                _log.debug("New Title is get : "+_name);
                dnode.close(_context);
                _log.debug("Success");
            }
        }
        catch (XDriveConflictException e)
        {
            // Conflicts abort only a transaction this call started, then propagate to the caller.
            ret = false;
            
            if(mustcommit)
            {
                ENODriveServices.abortTransaction(_context);
            }
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is logged and swallowed, so edit returns false and sends no
            // notifications.
            _log.error("Error while editing document", e);
            ret = false;
            
            if(mustcommit)
            {
                ENODriveServices.abortTransaction(_context);
            }
        }
        
        // Notifications go out only after a successful edit: the merged access list gets the
        // system notice, and the folder's owner gets the update notice.
        if(ret)
        {

            sendSystemNotif(selusers, selgroups, act);
            sendUpdateNotificationToOwner(ownerOfParent, false);
        }

        return ret;
    }
    
    
    /**
     * Sends the folder to the trash and lowers the owner's usage by the folder's size, returning
     * true on success and false on any failure.
     */
    @Override
    public boolean remove(Map param) throws MatrixException
    {
        boolean ret = false;
        
        // Without a physicalid nothing is touched and false is returned, before any transaction
        // starts.
        if(!param.containsKey("physicalid"))
        {
            return ret;
        }
        
        String did = (String) param.get("physicalid") ;
        String lastmodifier = (String) param.getOrDefault("lastmodifier", "WEBAPP");
        long touttime=-1;
        
        String trash, fsize;
        // commit records whether this call started the transaction and therefore must commit or
        // abort it.
        boolean commit = false;
        
        try {
            touttime = System.currentTimeMillis();
            _log.debug("START DELETE FOLDER AT "+touttime);
            IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
            
            commit = !_context.isTransactionActive();
            
            if(commit)
            {
                _context.start(true);
            }
            IX3DDriveFolder dnode = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, did);
            dnode.open(_context);
            // load the folder data so it can be returned after the delete
            Map param1 = new HashMap<>();
            param1.put("DriveNode", dnode);
            get(param1);

            StringList users = new StringList();
            StringList groups = new StringList();
            // The access list is read before the delete so the users who had access can be
            // notified of the erase.
            dnode.getAllUsersAndGroupsWithAccess(_context, users, groups);


            trash = ENODriveServices.getTrashID(_context);
            _log.debug("PARENT ID IS "+trash);
            IX3DDriveFolder  ntrash = (IX3DDriveFolder) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEFOLDER, trash);
            if(null != ntrash) {
                ntrash.open(_context);
            }
            // The usage goes through a string and back to a negated double; for example 4096 gives
            // "4096", then -4096.0, then (long) -4096.
            fsize = "" + dnode.getUsage(_context);
            IX3DDriveRootNode  droot = (IX3DDriveRootNode) factory.getDriveNode(_context, EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
            
            double dsize =  0.0 -1 * Double.parseDouble(fsize);

            dnode.delete(_context, ntrash);
            // The negative size is credited to _owner, lowering that user's recorded usage.
            droot.addUsage(_context, _owner, (long) dsize);
            ntrash.updateClientModified(_context, lastmodifier);
            ntrash.removeOldHistory(_context);
            
            if(commit)
            {
                _context.commit();
            }
            
            // The trash node is closed only after the commit.
            ntrash.close(_context);
            
            long  timeEnd = System.currentTimeMillis() - touttime;
            _log.debug("DELETE IS DONE IN "+String.valueOf(timeEnd)+" ms");
            // The object then reports the modifier from the request.
            _lastmodifier = lastmodifier;
            sendSystemNotif(users, groups,"erased");
            
            
            ret = true;
        }catch (Exception e) {
            _log.error("Delete folder - Exception", e);
            ret = false;
            
            if(commit)
            {
                ENODriveServices.abortTransaction(_context);
            }
        }
        
        return ret;
    }
    
    /**
     * Rejects a move whose target is the moved folder or lies beneath it, by comparing physical
     * ids. For example, moving A into A/B/C fails because A appears among the parents returned for
     * C. The walk stops at the first match, and the iterator is closed before the result is used.
     */
    private void checkIfNewParentNotChild(final IX3DDriveFolder newParent,
            final IX3DDriveFolder node) throws MatrixException
    {
        // a folder cannot be moved into itself
        String oldpid = node.getPhysicalId(_context);
        String newpid = newParent.getPhysicalId(_context);

        if(oldpid.equals(newpid))
        {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AUTHORIZED);
        }

        // nor into one of its descendants
        StringList attrs = new StringList();
        attrs.add("physicalid");

        // Only the physicalid of each parent is selected, which is all the comparison below needs.
        ExpansionIterator eit = newParent.getParentIterator(_context, attrs, null, (short)0, "", "", (short)0, (short)0);
        boolean found = false;
        while(eit.hasNext() && !found)
        {
            RelationshipWithSelect info =  (RelationshipWithSelect) eit.next();

            BusinessObjectWithSelect bows = info.getTarget();
            // Relationships without a target object are skipped.
            if(null != bows)
            {
                found = bows.getSelectData("physicalid").equals(oldpid);
            }
        }
        eit.close();

        if(found)
        {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.PARENT_NOT_AUTHORIZED);
        }
    }

    /**
     * Folders never offer copy; with edit or edit_share rights, adding files and uploading folders
     * follow the block-actions flag, while adding a subfolder is always allowed.
     */
    @Override
    protected void getActions()
    {
        super.getActions();
        _mapActions.put("copy", false);
        if(_accessright.equals(EAccessRight.edit) || _accessright.equals(EAccessRight.edit_share)){
            _mapActions.put("add.file", !_blockActions);
            _mapActions.put("upload.folder", !_blockActions);
            _mapActions.put("add.folder", true);
        }
    }
    
}
