/*
 * Adapts one drive file to the REST layer. It loads the file's name, size and checksum, creates
 * files (new, overwriting one with the same title, or duplicated with optional CAD expansion),
 * edits them (description, title, content, restored iteration, parent, client date) and moves them
 * to the trash. Each write method gets drive nodes from the node factory and starts a transaction
 * only when none is active. It charges the owner's storage usage on the root node by the size
 * difference, then commits. After the commit it reloads the document through get, may post a bus
 * message or queue a thumbnail job, and sends notifications. The expand mode set by add is shared
 * with duplicate and getJson.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.BackgroundProcess;
import com.matrixone.servlet.ServletUtil;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Adds file-specific handling to ENODriveBOAdaptor. The fields it reads but does not declare (_id,
 * _size, _owner, _name, _extension and others) come from that base class.
 */
class ENODriveDocument extends ENODriveBOAdaptor
{
    /**
     * Default format of files
     */
    protected static final String FORMAT = "generic";

	/**
	 * Expansion mode passed to the CAD expansion. The value "false", in any case, turns expansion
	 * off. add overwrites it from the "expand" key and getJson reads it, so the JSON follows the
	 * mode of the last add on this instance.
	 */
	private String _expandMode = "false";

    /**
     * Missing files reported by the last CAD expansion, whose keys getJson lists under
     * expandDetails. getSourceFileIds replaces the whole map; it never merges into it.
     */
    private HashMap<String, JsonObject> _missingFiles = new HashMap<String, JsonObject>();

    public ENODriveDocument(Context ctx)
    {
        super(ctx);
    }

    /**
     * The base class fills its common fields from the selected values first, then the file fields
     * are read. getFile expects the keys that get adds as selects to be present in this same map.
     */
    @Override
    public void setInformations(Map mapDrive)
    {
        super.setInformations(mapDrive);
        getFile(mapDrive);
    }

    @Override
    public X3DENOIJsonObj get(Map mapDrive)
    {
        // The caller's select list is reused when present, so the three file selects are added to
        // it and the caller's map is changed in place. Otherwise a new list is created.
        StringList selects = null;
        if (mapDrive.containsKey("selects")) {
            selects = (StringList) mapDrive.get("selects");
        }
        else {
            selects = new StringList();
        }

        // These strings are the same keys getFile looks up in the result map. A change to FORMAT
        // or to the select syntax affects both places.
        selects.add("format["+FORMAT+"].file.name");
        selects.add("format["+FORMAT+"].file.size");
        selects.add("format["+FORMAT+"].file.checksum");
        mapDrive.put("selects", selects);

        // Returns null when the base lookup finds nothing; otherwise returns this adaptor, now
        // filled.
        if(null == super.get(mapDrive))
            return null;
     
        return this;
    }

    /**
     * Name and size are taken together: if either key is absent nothing is changed, and the fields
     * keep their earlier values. The checksum is optional and read only when present.
     */
    private void getFile(Map mapDrive)
    {
        if(mapDrive.containsKey("format["+FORMAT+"].file.name")
            && mapDrive.containsKey("format["+FORMAT+"].file.size"))
        {
            String sTitle = (String) mapDrive.get("format["+FORMAT+"].file.name");
            String sLength = (String) mapDrive.get("format["+FORMAT+"].file.size");
            if(mapDrive.containsKey("format["+FORMAT+"].file.checksum"))
            {
                _hashmd5 = (String)mapDrive.get("format["+FORMAT+"].file.checksum");
            }
            // The MIME type is derived from the file name. When the servlet utility returns none,
            // the fixed type "application/bo" is used.
            _mimeType = ServletUtil.getMimeType(sTitle);
            if(null == _mimeType)
            {
                _mimeType = "application/bo";
            }
            // A size that is not a number, such as "12kB", sets _size to -1 instead of failing the
            // whole load; "2048" gives 2048.
            try
            {
                _size = Long.parseLong(sLength);
            }
            catch (NumberFormatException e)
            {
                _size = -1;
            }
        }
    }

    /**
     * Creates a file under parentid and returns its new id. It returns "UPDATE" when an existing
     * file with the same title was overwritten. It returns null when required input is missing or
     * when the stored file name does not match the title. When duplicatedfrom is set, it clones
     * that document instead. Usage is charged to the owner of the parent folder, not to the
     * calling user.
     */
    public String add(Map mapDrive) throws MatrixException
    {
		_log.entry("ADD CONTENT MODEL: ENTER CREATE");
        String id ="";
        // MCSurl is only passed on to the bus message and the thumbnail job, and it may be null.
        String MCSurl=(String)mapDrive.get("MCSurl");

        // mandatory args
        if(!mapDrive.containsKey("parentid"))
            return null;

        String parentId = (String)mapDrive.get("parentid");

		// Stored on the instance so duplicate (through getSourceFileIds) and getJson can see it.
		// Without the key, the earlier value stays.
		if (mapDrive.containsKey("expand")) {
			_expandMode = (String) mapDrive.get("expand");
		}

        // Create the factory
        IX3DDriveNodeFactory factoryNodeService = X3DDriveFactoryService.getNodeFactory();
        
        // do we Copy ?
        boolean bDuplicate = false;
        boolean bRename = false;
        
        // WEBAPP is the default Last Modifier when the caller names none.
        String strLastModifier = "WEBAPP";
        if (mapDrive.containsKey("lastmodifier")) {
            strLastModifier = (String) mapDrive.get("lastmodifier");
        }
        
        // Only a transaction opened here is committed or aborted here. When the caller already has
        // one active, the caller owns its commit and rollback.
        boolean bStartedHere = !_context.isTransactionActive();
         try
        {
            StringList users = new StringList();
            StringList groups = new StringList();
            long delta = 0;

            if(bStartedHere)
            {
                _context.start(true);
            }

            _log.debug("ADD CONTENT MODEL: GET ROOT FOLDER");
            // We get the root folder to check default quota
            if ("DSROOT".equalsIgnoreCase(parentId)) {
                // DSROOT, in any case, is an alias resolved to the root folder id. The resolved id
                // is also what the bus message carries as parent.
                parentId = ENODriveServices.getRootFolderID(_context);
            }
            // The parent folder stays open for the whole create. Its owner is read next, passed to
            // create or duplicate, and charged the new file's size.
            IX3DDriveFolder drivefolder= (IX3DDriveFolder) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, parentId);
            drivefolder.open(_context);

            String sUser = drivefolder.getInfo(_context, "owner");

            IX3DDriveRootNode rootNode = (IX3DDriveRootNode) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
            // Quota is enforced only when the blockactions configuration property is TRUE.
            // Otherwise an owner who is over quota can still add files.
            if("TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions")) && isQuotaExceeded(_context, rootNode, sUser))
            {
                    throw new XDriveQuotaException(XDriveConflictException.EXDriveNamingErr.QUOTA_IS_EXCEEDED);
            }

            // Only the string TRUE, in any case, enables autonaming. It skips the uniqueness check
            // below and is passed on to the clone.
            String autonaming="false";
            if(mapDrive.containsKey("autonaming")) {
                autonaming=(String)mapDrive.get("autonaming");
            }

            // Kind of change sent with the notifications
            String strRenameTitleAbort = "created";
            // Size in bytes of the created or duplicated file. After the commit it is reused for
            // the thumbnail size limit.
            long fileSize;

            // Duplication is chosen by the presence of duplicatedfrom alone; its value is the id
            // of the source document.
            if(mapDrive.containsKey("duplicatedfrom"))
            {  
                bDuplicate = true;
            } 


            if(bDuplicate)
            {
                String strDocId = (String)mapDrive.get("duplicatedfrom");
                try
                {

                // On this path the title value goes to duplicate, which passes it to each doClone
                // call.
                String strRenameTitle =(String) mapDrive.get("title");
                    // duplicate returns only the id of the clone of the requested document. Extra
                    // clones from a CAD expansion are charged inside duplicate.
                    id=_id=duplicate(strDocId, drivefolder, sUser, strLastModifier, "TRUE".equalsIgnoreCase(autonaming) ? true : false,strRenameTitle);

                    IX3DDriveFile doc = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, _id);
                    doc.open(_context);
                    // Users and groups with access are gathered while the document is open, for
                    // the system notification sent after the commit.
                    doc.getAllUsersAndGroupsWithAccess(_context,users,groups);
                    
                    // The clone's own size is charged here. For example, a 2048-byte source adds
                    // 2048 to the folder owner's usage.
                    fileSize = Long.parseLong(doc.getInfo(_context, "format["+FORMAT+"].file.size"));
                    rootNode.addUsage(_context, sUser, fileSize);

                    doc.close(_context);
                    // The commit happens inside this branch, so the catch blocks below can abort
                    // if any step before it fails.
                    if(bStartedHere)
                        _context.commit();
                }
                catch (XDriveConflictException ex)
                {
                    // Conflict errors keep their type so the caller can report naming problems.
                    // Other errors are wrapped in MatrixException.
                    if(bStartedHere)
                        ENODriveServices.abortTransaction(_context);
                    _log.error("Duplicate Document Failed", ex);
                    throw ex;
                }
                catch (Exception e)
                {
                    if(bStartedHere)
                        ENODriveServices.abortTransaction(_context);
                    _log.error("Duplicate Document Failed", e);
                    throw new MatrixException(e);
                }

            }
            else
            {
                // A plain create needs all three keys. Without any of them add returns null and
                // creates nothing.
                if(mapDrive.containsKey("title") && mapDrive.containsKey("parentid") && mapDrive.containsKey("receipt"))
                {
                    boolean bOverwrite = false;
                    String strActresIdToRename=null;
                    if(mapDrive.containsKey("update"))
                    {
                        // Only the string true, in any case, enables overwrite of a file with the
                        // same title.
                        bOverwrite = Boolean.parseBoolean((String)mapDrive.get("update"));
                    }
                    String title = (String)mapDrive.get("title");
                    String description = "";
                    if(mapDrive.containsKey("description"))
                    {
                        description = (String)mapDrive.get("description");
                    }
                    String receipt = (String)mapDrive.get("receipt");

                     // Check for mandatory args
                    if (null == title || title.isEmpty() || null == receipt || receipt.isEmpty()) {
                        // An empty title or receipt also gives null.
                        return null;
                    }

                    String strClientCreated = null;
                    String strClientModified = null;
 
                    if(mapDrive.containsKey("clientcreated")) {
                        strClientCreated=(String)mapDrive.get("clientcreated");
                    }
                    if(mapDrive.containsKey("clientmodified")) {
                        strClientModified=(String)mapDrive.get("clientmodified");
                    }

					_log.debug("ADD CONTENT MODEL: CHECK BAD CHARS");

                    // The title is checked against the characters Windows forbids in file names,
                    // and the description against the common bad-character rule. A failure throws
                    // MatrixException, which the outer catch handles by aborting.
                    ENODriveServices.checkWindowsNameForbiddenChar(_context, title, null);


                    try {
                        ENOModelCommonServices.checkBadChars(_context, description, null);
                    }
                    catch (MatrixException e) {
                        _log.error("BAD CHAR", e);
                        throw e;
                    }

                    // These admin values go into create. Client dates supplied by the caller are
                    // normalized by parseDate before they are stored.
                    Map<String,String> adminParams = new HashMap<String,String>();
                    adminParams.put("receipt", receipt);
                    adminParams.put("Last Modifier", strLastModifier);

                    if (null != strClientCreated) {
                        adminParams.put("Client Created", ENOModelCommonServices.parseDate(_context,strClientCreated) );
                    
                    }

                    if (null != strClientModified) {
                        adminParams.put("Client Modified", ENOModelCommonServices.parseDate(_context,strClientModified) );
                    
                    }

                    _log.debug("ADD CONTENT MODEL: OPEN PARENT");

                    // A node with an empty id is fetched first. It either creates the new file, or
                    // it is closed and replaced by the existing file of the same title when
                    // overwriting.
                    IX3DDriveFile doc= (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, "");

                    // Edit access to the parent is checked before any name lookup or write.
                    checkEditAccessToParent(drivefolder, sUser);

                    //We test the name
					_log.debug("ADD CONTENT MODEL: CHECK UNIQUENAME");
                    if(!"TRUE".equalsIgnoreCase(autonaming))
                    {
                        // Looks for a file with the same title in the folder. A match is an error
                        // unless update was requested, in which case that file is overwritten.
                        strActresIdToRename = doc.getIdOfDocumentOfSubFolderIfExists(_context, drivefolder, title, null);
                        if(null != strActresIdToRename)
                        {
                            if(bOverwrite)
                            {
                                bRename=true;
                            }
                            else
                            {
                                throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
                            }
                        }
                    }
					_log.debug("ADD CONTENT MODEL: START CREATE");
                    // Overwrite path: the existing file keeps its id and gets new content from the
                    // receipt, and the returned id is the literal UPDATE.
                    if(bRename)
                    {
                        doc.close(_context);
                        doc = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, strActresIdToRename);
                        doc.open(_context);
                        _id = doc.getPhysicalId(_context);
                        // delta starts at minus the old size and gains the new size later, so only
                        // the difference is charged. For example, old 1000 and new 1500 give 500.
                        delta -= Long.parseLong(doc.getInfo(_context, "format["+FORMAT+"].file.size"));
                        id="UPDATE";
                        doc.updateFile(_context, _id, title, receipt, true);
                        // The notifications sent after the commit then report a modification
                        // instead of a creation.
                        strRenameTitleAbort="modified";
                        if (null == strClientModified) {
                            doc.updateClientModified(_context);
                        }
                        
                        doc.removeOldHistory(_context);
                    }
                    else
                    {
                        // create returns the new id. It is kept both as the return value and in
                        // _id, for the reload and the messages after the commit.
                        id=_id=doc.create(_context,title,"0",title, description, drivefolder, sUser, adminParams);
                        // If the stored file name differs from the Title attribute, the create is
                        // dropped: a transaction opened here is aborted and null is returned.
                        if(!doc.getInfo(_context,"attribute[Title]").equals(doc.getInfo(_context, "format["+FORMAT+"].file.name")))
                        {
                            if(bStartedHere)
                                _context.abort();
                            return null;
                        }
                        
                        
                        _log.debug("ADD CONTENT MODEL: UPDATE CLIENT CREATED AND MODIFIED");
 
                        // Client dates are set by the server only when the caller gave none. Dates
                        // the caller gave were already stored through adminParams.
                        if (null == strClientCreated) {
                            doc.updateClientCreated(_context);
                        }
                        if (null == strClientModified) {
                            doc.updateClientModified(_context);
                        }
                        // The parent is marked modified and its old history trimmed, since it
                        // gained a child.
                        drivefolder.updateClientModified(_context);
 
                        drivefolder.removeOldHistory(_context);
                    }
                    
					_log.debug("ADD CONTENT MODEL: CLOSE PARENT");
                    drivefolder.close(_context);
                    doc.getAllUsersAndGroupsWithAccess(_context,users,groups);
                    fileSize = Long.parseLong(doc.getInfo(_context, "format["+FORMAT+"].file.size"));
                    delta+= fileSize;
                    // For a new file delta equals fileSize. For an overwrite it is the size
                    // difference, which may be negative.
                    rootNode.addUsage(_context, sUser, delta);

                    // The file goes into the current user's recent list as created, on the
                    // overwrite path as well.
                    ENODriveServices.addToRecent(_context, doc, _context.getUser(), IX3DDriveConstants.EX3DDRIVE_INTERACTION.CREATED);
                    doc.close(_context);

					_log.debug("ADD CONTENT MODEL: DO COMMIT");
                    if(bStartedHere)
                        _context.commit();
					_log.debug("ADD CONTENT MODEL: COMMIT OK");
                }
                else
                {
                    return null;
                }
            }
			_log.debug("ADD CONTENT MODEL: GET INFOS ON NEW DOCUMENT");
            // physicalid and realtype let get reload the document just written, before _name and
            // _extension are used below.
            mapDrive.put("physicalid",_id);
            mapDrive.put("realtype","DriveFile");
            get(mapDrive);

            JsonObjectBuilder job = X3DDriveMessagingBusServices.buildMessage(_context, MCSurl, _id, "created", _extension, parentId);
            JsonObject jsonMessage = job.build();

            X3DDriveMessagingBusServices.sendAsyncMessage(_context, jsonMessage);

			/* Generate the thumbnail */
            launchAsynchronousThumbnailGeneration(_id, _name, _extension, MCSurl, fileSize);

            // strRenameTitleAbort is now created or modified, and it names the kind of change in
            // the system notification.
            sendSystemNotif(users,groups , strRenameTitleAbort);

            // The owner gets an update notice after an overwrite and an add notice otherwise.
            if("modified".equals(strRenameTitleAbort))
            {
                sendUpdateNotificationToOwner(sUser, true);
            }
            else
            {
                sendAddNotificationToOwner(sUser, true);
            }
            
        }
        catch (MatrixException e)
        {
            // Only MatrixException is caught here. The duplicate path wraps its other failures
            // into it, so both paths abort a transaction opened here before rethrowing.
            if(bStartedHere)
                ENODriveServices.abortTransaction(_context);
            _log.error("Fail create", e);
            throw e;
        }
        _log.exit(id);
        return id;
    }

	/**
	 * Returns the ids of all files to clone. With expansion off the result is just the source.
	 * Otherwise the first expansion result maps to entries whose keys are file ids, and the second
	 * result replaces _missingFiles. The HashSet drops repeated ids.
	 */
	private Collection<String> getSourceFileIds(String sourceDocId, String sourceDocTitle) throws Exception {
		Collection<String> sourceFileIds = new HashSet<String>();
		if ("false".equalsIgnoreCase(_expandMode)) {
			sourceFileIds.add(sourceDocId);
		} else {
			try {
				X3DDriveCADServices cadServices = new X3DDriveCADServices(new ENOCSSearchServices(this._context));
				Object[] result = cadServices.expandCADFile(sourceDocId, sourceDocTitle, _expandMode);
				for (Map.Entry<String, Object> entry : ((HashMap<String, Map.Entry<String, Object>>) result[0]).values()) {
					sourceFileIds.add(entry.getKey());
				}
				_missingFiles = (HashMap<String, JsonObject>) result[1];
			} catch (XDriveCADException e) {
				// CAD-specific failures propagate. Any other failure falls back to cloning the
				// source document alone, and _missingFiles is then left as it was.
				throw e;
			}
			catch (Exception e) {
				sourceFileIds.add(sourceDocId);
			}
		}
		return sourceFileIds;
	}

    /**
     * Clones every file from getSourceFileIds into the destination folder. It returns only the id
     * of the clone of strDocId itself; the other clones are created alongside it, and their size
     * is added to the owner's usage. The fourth parameter is used as the clones' Last Modifier.
     */
    private String duplicate(String strDocId, IX3DDriveFolder destinationDriveFolder, String strAdminParamsGrpAdmin, String strLastModifier, boolean bAutoNaming,String strRenameTitleAbort) throws Exception
    {
        String clonedDocId ="";
        IX3DDriveNodeFactory factoryNodeService = X3DDriveFactoryService.getNodeFactory();

        try
        {
            IX3DDriveFile sourceDrivedoc = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, strDocId);
            sourceDrivedoc.open(_context);

            // The source is opened only to read its title for the expansion. It is closed before
            // the loop opens each file again.
            String sourceDocTitle = sourceDrivedoc.getInfo(_context, "attribute[Title]");

			sourceDrivedoc.close(_context);

			Collection<String> sourceFileIds = getSourceFileIds(strDocId, sourceDocTitle);

			for (String sourceFileId : sourceFileIds) {

				IX3DDriveFile sourceFile = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, sourceFileId);
				sourceFile.open(_context);
				// Each file's own Title is read, so clones of expanded files keep their own names.
				sourceDocTitle = sourceFile.getInfo(_context, "attribute[Title]");

				// doClone receives the owner string, the destination folder, the autonaming flag
				// and the title passed down from add.
				IX3DDriveNode clonedDrivedoc = sourceFile.doClone(_context, sourceDocTitle, strAdminParamsGrpAdmin, destinationDriveFolder, bAutoNaming, strRenameTitleAbort);

				if (sourceFileId.equals(strDocId)) {
					clonedDocId = clonedDrivedoc.getObjectId(_context);
				} else {
					// The caller charges the clone of the requested document; each other clone is
					// charged here, to the same owner.
					((IX3DDriveRootNode) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, ""))
							.addUsage(_context, strAdminParamsGrpAdmin, Long.parseLong(sourceFile.getInfo(_context, "format["+FORMAT+"].file.size")));
				}

				Map<String,String> fileAttribute = new HashMap<String,String> ();
				fileAttribute.put("Last Modifier", strLastModifier);
				clonedDrivedoc.setAttributeValues(_context, fileAttribute);

				// Each clone gets a new Client Created date.
				clonedDrivedoc.updateClientCreated(_context);

				sourceFile.close(_context);
			}

			_log.debug("ADD CONTENT MODEL: UPDATE CLIENT CREATED AND MODIFIED");
			// The destination folder is updated once after all clones, with WEBAPP as last
			// modifier whatever the caller passed, and then closed; add does not use it again on
			// this path.
			destinationDriveFolder.updateClientModified(_context, "WEBAPP");

			destinationDriveFolder.removeOldHistory(_context);
			destinationDriveFolder.close(_context);

        }
        catch (XDriveConflictException e)
        {
            // Conflict errors keep their type; all other errors are logged and wrapped in
            // MatrixException.
            _log.error("Error in duplicate.", e);
            throw e;
        }
        catch (Exception e)
        {
            _log.error("Error in duplicate.", e);
            throw new MatrixException(e);
        }

        if(null == clonedDocId)
        {
            throw new MatrixException("Duplication failed");
        }

        return clonedDocId;
    }

    /**
     * Applies the changes in the map to the document in _id. Returns true only when a change was
     * written and committed. A restore to iterationid replaces description, title, content and
     * parent changes. A content update needs a receipt and a title equal to the current name; a
     * rename happens only without a receipt. Failures other than conflicts are logged and turn
     * into false.
     */
    public boolean edit(Map mapAttributes) throws MatrixException
    {

        boolean bResult = false;

        _log.debug("Start Edit on Document");
        // No document is loaded yet, so there is nothing to edit.
        if(_id.equals(""))
        {
            return bResult;
        }

	    String iteration = null;
	    if(mapAttributes.containsKey("iterationid"))
	    {
            iteration = (String)mapAttributes.get("iterationid");
	    }

	    String description = (String)mapAttributes.getOrDefault("description", null);

        String title = (String)mapAttributes.get("title");
        String receipt = (String)mapAttributes.get("receipt");
        String parent = (String)mapAttributes.get("parentid");
		String MCSurl = (String) mapAttributes.get("MCSurl");
		String clientmodified = null;
        
        String strLastModifier = "WEBAPP";
        if (mapAttributes.containsKey("lastmodifier")) {
            strLastModifier = (String) mapAttributes.get("lastmodifier");
        }
        
        if(mapAttributes.containsKey("clientmodified")) {
            // The client date is normalized first, so it can be compared with the stored
            // _clientmodified below.
            clientmodified = ENOModelCommonServices.parseDate(_context, (String)mapAttributes.get("clientmodified"));
        }

        // nohistory defaults to false and withiteration to true. withiteration decides whether a
        // content update creates a new iteration.
        boolean bNoVersion = "TRUE".equalsIgnoreCase((String)mapAttributes.getOrDefault("nohistory", "false"));
        boolean bCreateIteration = "TRUE".equalsIgnoreCase((String)mapAttributes.getOrDefault("withiteration", "true"));
        String strExternalLastEditor = (String) mapAttributes.getOrDefault("lasteditor", null);
        
        /*control update action*/
        boolean bEditDescription = false;
        boolean bEditTitle = false;
        boolean bEditFile = null != receipt && !"".equals(receipt);
        // True only when nohistory is TRUE and a receipt is given. It is passed as the second flag
        // when the transaction is started here.
        boolean bDoTransaction = bNoVersion && bEditFile ? true : false;
        boolean bEditParent=false;
        boolean bEditIteration=false;
        String strRenameTitleAbort="modified";
        StringList users = new StringList();
        StringList groups = new StringList();
        long oldSize=0;
        long newSize=0;
        String strOldAdminParamsGrpAdmin="";
        _log.debug("New Title : "+title+"And new description : "+description);
        boolean bStartedHere = !_context.isTransactionActive();
        try{
            IX3DDriveNodeFactory factoryNodeService = X3DDriveFactoryService.getNodeFactory();
            if(bStartedHere)
            {
                _context.start(true,bDoTransaction, false);
            }
            _log.debug("Start Transaction");
            
            Map map = new HashMap();
            // The document is loaded through get with its node, so the fields compared below
            // (_name, _description, _parentId, _size) hold the stored values.
            IX3DDriveFile doc = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, _id);
            doc.open(_context);
            map.put("DriveNode", doc);
	        map.put("MCSurl", MCSurl);
            get(map);
            // The owner before any move. Usage changes go to this owner unless the move changes
            // ownership.
            strOldAdminParamsGrpAdmin=doc.getInfo(_context, "owner");
            String strExtension=_extension;
            
            _log.debug("GET is OK");
            if(null != iteration)
            {
                bEditIteration=true;
            }
            else
            {
                // Example with current name a.txt: receipt r1 with title a.txt gives a content
                // update. Receipt r1 with title b.txt gives neither an update nor a rename. No
                // receipt with title b.txt gives a rename.
                bEditDescription = null != description && !_description.equals(description);
                bEditTitle = !bEditFile && null != title && !_name.equals(title);
                bEditFile = bEditFile && _name.equals(title);
                // A parentid equal to the current parent is not a move.
                bEditParent = null != parent && !_parentId.equals(parent);
            }
            // Normalized dates are compared, so sending the stored date again is not a change.
            boolean bEditClientModified = null != clientmodified && !_clientmodified.equals(clientmodified);
            _log.debug("Edit Desc :  " + bEditDescription + ",Edit Title :  " + bEditTitle + ",Edit File :  " + bEditFile + ",Edit Parent :  " + bEditParent + ",Edit Modified :  " + bEditClientModified);

            // Without a move the current parent is used, and DSROOT is resolved to the root folder
            // id for the lookup.
            String strParentId = bEditParent ? parent : _parentId;
            if ("DSROOT".equalsIgnoreCase(strParentId)) {
                strParentId = ENODriveServices.getRootFolderID(_context);
            }
            
            // When no flag is set, nothing is written and the method returns false.
            if (bEditIteration || bEditFile || bEditDescription || bEditTitle || bEditParent || bEditClientModified)
            {
                IX3DDriveConstants.EX3DDRIVE_INTERACTION bInteraction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.NOINTERACTION;
                IX3DDriveFolder parentNode = (IX3DDriveFolder) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, strParentId);
                
                // The parent is opened only for a rename or a move, the two edits that need it.
                if (bEditTitle || bEditParent) {
                    // Get an open node
                    parentNode.open(_context);
                    
				    // the name the file will have: on a move alone the title is not sent
				    ENODriveServices.checkWindowsNameForbiddenChar(_context, bEditTitle ? title : _name, null);
                    
                }
                if (bEditDescription) {
                    doc.setDescription(_context, description);
                    bInteraction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.MODIFIED;
                }
                
                // Usage math: oldSize is minus the stored size and newSize starts there; after the
                // writes the current size is added. For example, _size 500 and new content of 800
                // give newSize 300.
                oldSize = -1 * _size;
                newSize = oldSize;
                
                // Only content updates, restores and moves can change the charged size; a rename
                // or a description change leaves usage alone.
                boolean bAddRemoveUsage = bEditFile || bEditIteration || bEditParent;
                String strUsageOwner = strOldAdminParamsGrpAdmin;

                IX3DDriveRootNode rootNode = (IX3DDriveRootNode) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
                // The quota check for a content update uses _owner, the document's owner as
                // loaded.
                if( bEditFile && "TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions")) && isQuotaExceeded(_context, rootNode, _owner))
                {
                     throw new XDriveQuotaException(XDriveConflictException.EXDriveNamingErr.QUOTA_IS_EXCEEDED);
                }
                
                if(bEditIteration)
                {
                    // Restoring brings back that iteration's content. The client date is refreshed
                    // unless the caller gave one, which is applied at the end.
                    doc.restorePreviousIteration(_context, iteration);
                    if(!bEditClientModified) {
                        doc.updateClientModified(_context, strLastModifier);
                    }
                    bInteraction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.UPDATED;
                }
                if (bEditTitle) {
                    // rename returns false when the name is taken, and that becomes a naming
                    // error. On success, a changed extension queues a new thumbnail for the new
                    // type.
                    if(doc.rename(_context, _name, title, parentNode))
                    {
                        strExtension = doc.getInfo(_context, "attribute[Extension]");
                        if(!_extension.equalsIgnoreCase(strExtension))
                        {
                            launchAsynchronousThumbnailGeneration(_id, title, strExtension, MCSurl, _size);
                        }
                    }
                     else {
                        throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
                    }
                    doc.updateClientModified(_context, strLastModifier);
                    
                    // The parent is marked modified as well, since its listing changed.
                    parentNode.updateClientModified(_context, strLastModifier);
                    parentNode.close(_context);
                    
                    strRenameTitleAbort="renamed";
                    bInteraction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.MODIFIED;
                }

                if(bEditFile){
                    // The content is replaced from the receipt, with a new iteration unless
                    // withiteration is false.
                    doc.updateFile(_context,_id, title, receipt, bCreateIteration);
                    
                    if (!bEditClientModified) {
                        doc.updateClientModified(_context, strLastModifier);
					}

					// The thumbnail limit uses the new content's size, read after the update.
					launchAsynchronousThumbnailGeneration(_id, title, strExtension, MCSurl, Long.parseLong(doc.getInfo(_context, "format["+FORMAT+"].file.size")) );

                    bInteraction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.UPDATED;

		            // Content updates are the only edits announced on the messaging bus.
		            JsonObjectBuilder job = X3DDriveMessagingBusServices.buildMessage(_context, MCSurl, _id, "updated", _extension, strParentId);
		            JsonObject jsonMessage = job.build();
		            X3DDriveMessagingBusServices.sendAsyncMessage(_context, jsonMessage);		
                }
                if (bEditParent) {
                    // _parentId is the old location and so the source of the move. DSROOT is
                    // resolved the same way as for the target.
                    String strParentLocationId = _parentId;
                    if("DSROOT".equalsIgnoreCase(strParentLocationId))
                    {
                        strParentLocationId =  ENODriveServices.getRootFolderID(_context);
                    }

                    IX3DDriveFolder parentLocationNode = (IX3DDriveFolder) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, strParentLocationId);
                    parentLocationNode.open(_context);

                    String strNewAdminParamsGrpAdmin=parentNode.getInfo(_context, "owner");
                    // Usage moves only when the destination folder's owner differs, ignoring case.
                    // Then, if blockactions is TRUE, that new owner's quota is checked before
                    // moving.
                    boolean bMoveUsage = !strNewAdminParamsGrpAdmin.equalsIgnoreCase(strOldAdminParamsGrpAdmin);
                    
                    //we check if the new parent has enough space 
                    if(bMoveUsage && "TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions")) && isQuotaExceeded(_context, rootNode,  strNewAdminParamsGrpAdmin))
                    {
                         throw new XDriveQuotaException(XDriveConflictException.EXDriveNamingErr.QUOTA_IS_EXCEEDED);
                    }
                    
                    // Collect users and groups with access before the move
                    doc.getAllUsersAndGroupsWithAccess(_context,users,groups);

                    // Access holders were collected just before this, so users who lose access
                    // through the move are still notified.
                    doc.move(_context, parentLocationNode, parentNode);

                    if (bMoveUsage)
                    {
                        // Transfers the whole file size. For example, with _size 500, the old
                        // owner gets -500 and the new owner +500. Any content size change is
                        // then counted below for the new owner.
                        rootNode.addUsage(_context, strOldAdminParamsGrpAdmin, oldSize);
                        // For a move alone the two calls cancel out in total: 500 leaves the old
                        // owner and 500 reaches the new one.
                        rootNode.addUsage(_context, strNewAdminParamsGrpAdmin, -1 * oldSize);

                        strUsageOwner = strNewAdminParamsGrpAdmin;
                    }
                    
                    doc.updateClientModified(_context, strLastModifier);
                    parentLocationNode.updateClientModified(_context, strLastModifier);
                    parentNode.updateClientModified(_context, strLastModifier);

                    parentLocationNode.removeOldHistory(_context);
                    parentNode.removeOldHistory(_context);
                    parentLocationNode.close(_context);
                    parentNode.close(_context);

                    strRenameTitleAbort="moved";

                    // Reset the parent list so that it is recomputed
                    map.put("parentlist", null);

                    // The new owner is told a file was added. The old owner gets the update notice
                    // after the commit.
                    sendAddNotificationToOwner(strNewAdminParamsGrpAdmin, true);

                    _log.debug("Move done");
                }
                
                // A client date given by the caller and the last modifier are written last, so
                // they override the dates refreshed by the steps above.
                if (bEditClientModified) {
                    Map<String,String> fileAttribute = new HashMap<String,String> ();
                    fileAttribute.put("Client Modified", clientmodified);
                    fileAttribute.put("Last Modifier", strLastModifier);
                    doc.setAttributeValues(_context, fileAttribute);
                }
                
                doc.removeOldHistory(_context);
                // Only description, rename, restore and content edits record a recent entry; a
                // move or a date change alone does not.
                if (!IX3DDriveConstants.EX3DDRIVE_INTERACTION.NOINTERACTION.equals(bInteraction)) {
                    ENODriveServices.addToRecent(_context, doc, _context.getUser(), bInteraction);
                }
                
                StringList newusers = new StringList();
                StringList newgroups = new StringList();
                // Access after the changes is merged with the set taken before the move, so
                // notifications reach both old and new holders.
                doc.getAllUsersAndGroupsWithAccess(_context,newusers,newgroups);
                if (bAddRemoveUsage)
                {
                    newSize+= Long.parseLong(doc.getInfo(_context, "format["+FORMAT+"].file.size"));

                    if(0 != newSize) // only when the size changed
                    {
                        // After a move to another owner, the size difference goes to the new
                        // owner, who has already received the full old size.
                        rootNode.addUsage(_context, strUsageOwner, newSize);
                    }
                    bAddRemoveUsage = false;
                }
                
                // Without a move, users is still empty and simply takes the new list. The merge
                // loop skips entries already present.
                if (users.isEmpty()) {
                    users=newusers;
                } else {
                    for (Iterator iter = newusers.iterator(); iter.hasNext();) {
                        String user = (String) iter.next();
                        if (!users.contains(user)) {
                            users.add(user);
                        }
                    }
                }
                
                if (groups.isEmpty()) {
                    groups=newgroups;
                    
                } else {
                    for (Iterator iter = newgroups.iterator(); iter.hasNext();) {
                        String group = (String) iter.next();
                        if (!groups.contains(group)) {
                            groups.add(group);
                        }
                    }
                    
                }
                _log.debug("Do Commit");

                if(bStartedHere)
                    _context.commit();
                // After the commit the node is opened again and get runs again, so the returned
                // JSON shows the new state. withactions defaults to false.
                doc.close(_context);
                bResult= true;

                doc.open(_context);
                map.put("withactions", mapAttributes.getOrDefault("withactions", "false"));
                get(map);
            }
        }
        catch(XDriveConflictException e)
        {
            // Conflict errors abort a transaction started here and propagate. Every other error is
            // logged and reported as false.
            if(bStartedHere)
                ENODriveServices.abortTransaction(_context);
            throw e;
        }
        catch(Exception e){
            _log.error("Error while editing document",e );
            bResult= false;
            if(bStartedHere)
                ENODriveServices.abortTransaction(_context);
        }
        if(bResult)
        {
            // Notifications go out only after a successful commit. The old owner gets the update
            // notice even after a move.
            sendSystemNotif(users,groups, strRenameTitleAbort);
            sendUpdateNotificationToOwner(strOldAdminParamsGrpAdmin, true);
        }
        
        return bResult;
    }

    /**
     * Moves the file named by physicalid to the trash, subtracts its size from the owner's usage,
     * and returns true on success. Any failure is logged, aborts a transaction opened here, and
     * returns false. Without physicalid it returns false at once.
     */
    @Override public boolean remove(Map mapAttributes)
            throws MatrixException
    {
        if(!mapAttributes.containsKey("physicalid"))
        {
            return false;
        }
        String MCSurl=(String)mapAttributes.getOrDefault("MCSurl", "");
        String id = (String)mapAttributes.get("physicalid");
        
        String lastModifier = "WEBAPP";
        
        if (mapAttributes.containsKey("lastmodifier")) {
            lastModifier = (String) mapAttributes.get("lastmodifier");
        }
        
	    String[] typeToDelete=new String[1];
	    typeToDelete[0]=id;
        
        boolean result = false;
        boolean bStartedHere = !_context.isTransactionActive();
        try {
            IX3DDriveNodeFactory factoryNodeService = X3DDriveFactoryService.getNodeFactory();
            if (bStartedHere) {
                _context.start(true);
            }
            // The document is loaded through get, so _size, _owner and _extension refer to it
            // before it is deleted.
            IX3DDriveFile doc = (IX3DDriveFile) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, id);
            doc.open(_context);
            Map map = new HashMap();
            map.put("DriveNode", doc);
            get(map);
            StringList users = new StringList();
            StringList groups = new StringList();
            
            doc.getAllUsersAndGroupsWithAccess(_context,users,groups);
            String strTrashID = ENODriveServices.getTrashID(_context);
            _log.debug("PARENT ID OF DOC IS " + strTrashID);
            IX3DDriveFolder trash = (IX3DDriveFolder) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, strTrashID);
            trash.open(_context);

            long size = -1 * _size;

            IX3DDriveRootNode rootNode = (IX3DDriveRootNode) factoryNodeService.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
            // delete takes the trash folder as its destination. The size is then removed from
            // _owner, the owner as loaded.
            doc.delete(_context, trash);
            rootNode.addUsage(_context, _owner, size);
            
            trash.updateClientModified(_context, lastModifier);
            trash.removeOldHistory(_context);
            trash.close(_context);
            
            if (bStartedHere)
                _context.commit();
            
            // _lastmodifier is set only after a successful commit.
            _lastmodifier = lastModifier;

	        // The bus message and notifications follow the commit, so none are sent when the
	        // delete fails.
	        JsonObjectBuilder job = X3DDriveMessagingBusServices.buildMessage(_context, MCSurl, _id, "deleted", _extension);
	        JsonObject jsonMessage = job.build();
            X3DDriveMessagingBusServices.sendAsyncMessage(_context, jsonMessage);
            
            sendSystemNotif(users,groups,"erased");
            result = true;
            sendRemoveNotificationToOwner(_owner);
        } catch (Exception e) {
            _log.error("ENOCollabSpaceContentManagement::deleteDocument - Exception", e);
            if (bStartedHere)
                ENODriveServices.abortTransaction(_context);
            result = false;
        }
        return result;
    }

    /**
     * Submits thumbnail generation as a background job for supported extensions;
     * images larger than 10 MB are skipped.
     */
    private void launchAsynchronousThumbnailGeneration(String id, String title, String strExtension, String mcsurl, long size) throws MatrixException
    {
        // 10 * 2^20 = 10,485,760 bytes. The limit applies only to images: a 12 MB image is
        // skipped, another supported extension is queued at any size, and a null extension is
        // never queued.
        long thumbnailMaxSize = 10L * (long)Math.pow(2, 20);


        if(null != strExtension && ENODriveServices.checkImageExt(strExtension) && (!ENODriveServices.isImage(strExtension) || size <= thumbnailMaxSize))
        {
            _log.info("launchAsynchronousThumbnailGeneration started with : documentId=" + id +", fileName="+title+", size="+size);
			_log.debug("ADD CONTENT MODEL: LAUNCH THUMBNAIL FOR FILE " + title);

            BackgroundProcess bgp = new BackgroundProcess();
            // The job runs in a frame context named for thumbnail generation. The worker receives
            // the document id, _type and the current user name; the title and URL are only logged.
            Context context_p = _context.getFrameContext("ThumbnailGeneration");
            Object[] aoArguments = new Object[] {context_p, id, _type, _context.getUser()};
            Class[] aoArgumentsType = new Class[] { Context.class, String.class, String.class, String.class };

            // submitJob calls generateThumbnailInBackground on a new ENODriveDocumentBGP with
            // these arguments, and the type array must match that method's parameters.
            bgp.submitJob(context_p, new ENODriveDocumentBGP(context_p), "generateThumbnailInBackground", aoArguments, aoArgumentsType);
           

            _log.debug("THUMBNAIL GENERATION LAUNCHED");
            return;
        }
        _log.info("launchAsynchronousThumbnailGeneration cancelled with : documentId=" + id +", fileName="+title+", size="+size);

    }

    @Override
    protected void getActions()
    {
        super.getActions();
        _mapActions.put("preview", true);
        _mapActions.put("openwith", true);
        if(_accessright.equals(EAccessRight.edit) || _accessright.equals(EAccessRight.edit_share))
            _mapActions.put("update", !_blockActions);
        if(_accessright.equals(EAccessRight.edit_share) || _accessright.equals(EAccessRight.read_share))
            _mapActions.put("publishto3dswym", true);
        if(_context.getUser().equals(_creator) && _accessright.equals(EAccessRight.edit))
            _mapActions.put("deletefinal", true);
    }

    @Override public JsonObjectBuilder getJson(StringList selected, boolean isChild)
    {
        // When expansion is on, expandDetails lists the missing-file keys, in HashMap order, and
        // is an empty array when nothing was missing. The last editor is always added.
        JsonObjectBuilder job = super.getJson(selected, isChild);
		if (!"false".equalsIgnoreCase(_expandMode)) {
			JsonArrayBuilder jab = Json.createArrayBuilder();
			_missingFiles.forEach((k,v) -> {
				jab.add(k);
			});
			job.add("expandDetails",
				Json.createObjectBuilder()
					.add("missingFiles", jab));
		}
        job.add("lasteditor", _lasteditor);
        return job;
    }
}
