/*
 * Wraps one drive node business object and performs its drive operations through MQL commands and
 * relationship expansions: renaming, moving, trashing and restoring, adding to personal drives and
 * favorites, ownership transfer, history pruning and audit data. A node's place is held by
 * relationships: Drive Content to its folder, Trashed Content to a trash folder, Added Shared
 * Content (carrying MyDrive Alias) to drive roots, and Drive Favorite Content to favorites.
 * rename, clone, move, restore and changeAlias first check name collisions through
 * getIdOfDocumentOfSubFolderIfExists, and free names come from the two getUnique methods. Each
 * ContextUtil push is paired with one pop on success and on failure.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.History;
import matrix.db.MQLCommand;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Builds on X3DDriveBO, whose _domainObject field and helpers (getInfo, connect,
 * getExpansionIterator) every method here relies on; implementing DomainConstants lets SELECT_*
 * and TYPE_PERSON be used unqualified.
 */
public class X3DDriveNode extends X3DDriveBO implements IX3DDriveNode, DomainConstants {

    private static XLogger                _log = XLoggerFactory.getXLogger(X3DDriveNode.class);

    /**
     * Pattern for the two-month cutoff in removeOldHistory, the same pattern as the
     * SimpleDateFormat used there for the count-based cutoff: a 12-hour clock with an AM/PM
     * marker. It is built without a locale, so the marker text follows the JVM default locale.
     */
    private static DateTimeFormatter      _formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a");   

    /**
     * Constructor with physicalid of the Node to get.
     * 
     * @param physicalid the id of the Business Object
     * @throws Exception
     */
    public X3DDriveNode(String physicalid) throws Exception {
        // All binding to the object with this physical id is left to X3DDriveBO.
        super(physicalid);
    }
    
    @Override
    public boolean rename(Context context, String oldName, String newName, IX3DDriveFolder currentFolder) throws XDriveNamingException, MatrixException {
        
        // Validation runs in a fixed order: empty name, trailing dot, then uniqueness, so an empty
        // or dot-ended name is refused before any database read. newName must not be null, because
        // isEmpty is called on it directly.
        if(newName.isEmpty()) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_IS_EMPTY);
        }
        
        if(newName.endsWith(".")) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.FORBIDDEN_CHAR);
        }
        
        _log.debug("Do rename");
        
        // Passing this node's own physical id makes the check ignore the node itself, so renaming
        // "notes.txt" to "Notes.txt" succeeds when no other child matches. newName is used as a
        // pattern, so a * or ? in it matches other children as wildcards.
        if(isDocumentorSubFolderExists(context, currentFolder, newName, this.getPhysicalId(context))) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
        }

        // Only the Title attribute changes; the object name and any MyDrive Alias on Added Shared
        // Content links stay as they were.
        AttributeList alMustRevise = new AttributeList(2);
        AttributeType atTitle = new AttributeType("Title");
        Attribute atNewTitle = new Attribute(atTitle, newName);
        alMustRevise.add(atNewTitle);
        
        _log.debug("Change title to  "+newName);

        this.setAttributeValues(context, alMustRevise);

        // The title is read back from the database only for this log line, which costs one extra
        // query.
        _log.debug("Change is done, new title is : "+this.getInfo(context, "attribute[Title]"));
        
        return true;
    }

    @Override
    public IX3DDriveNode clone(Context context, IX3DDriveFolder destination) throws XDriveNamingException, MatrixException {

        // A null destination returns null before any read; otherwise the title and owner are read
        // once and handed to doClone after the collision check.
        if(null == destination) {
            return null;
        }
        
        String name = (String) this.getInfo(context, DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
        String owner = (String) this.getInfo(context, DomainConstants.SELECT_OWNER);

        // Because the node's own id is excluded, cloning into the folder that already holds the
        // node is not refused on the node's own account; only another child with a matching title
        // or alias raises NAME_NOT_UNIQUE.
        if(isDocumentorSubFolderExists(context, destination, name, this.getPhysicalId(context))) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
        }
        
        // noTitleCorrection is passed as true and displayName as null, so the name checked just
        // above is the one handed on.
        return doClone(context, name, owner, destination, true, null);
    }

    @Override
    public IX3DDriveNode doClone(Context context, String name, String owner, IX3DDriveFolder destination, boolean noTitleCorrection, String displayName) throws MatrixException {

        return null;
    }

    @Override
    public boolean move(Context context, IX3DDriveFolder source, IX3DDriveFolder destination) throws XDriveNamingException, MatrixException {
        
        _log.debug("Start the move");
    
        // The title is checked against the destination's children, excluding this node, before
        // anything changes, so a name clash leaves the node untouched in source.
        String name = this.getInfo(context, "attribute[Title]");
    
        if(isDocumentorSubFolderExists(context, destination, name, this.getPhysicalId(context))) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
        }

        // The new link and ownership are added before the old ones are removed, so if a later step
        // throws, the node is left linked to both folders rather than to none. Ownership from the
        // destination is granted with access "all".
        this.connect(context, "Drive Content", true, destination);
        MQLCommand.exec(context, "mod bus $1 add ownership bus $2 as $3", this.getObjectId(context), destination.getObjectId(context), "all");
        // The owner becomes the destination's owner. changeOwner skips the MQL call when the names
        // already match ignoring case, so a move between two folders with the same owner does not
        // touch the owner.
        this.changeOwner(context, (String) destination.getInfo(context, SELECT_OWNER));
            
        this._domainObject.disconnect(context, new RelationshipType("Drive Content"), true, source.toDomainObject());
        MQLCommand.exec(context, "mod bus $1 remove ownership bus $2", this.getObjectId(context), source.getObjectId(context));
        _log.debug("End the move");
        return true;
    }

    /**
     * Compares owners case-insensitively and runs "mod bus ... owner" only when they differ,
     * returning whether it did; for example "User1" against "user1" returns false and runs
     * nothing.
     */
    protected boolean changeOwner(Context context, String newOwner) throws MatrixException {
        String currentOwner = this._domainObject.getInfo(context, DomainConstants.SELECT_OWNER);

        boolean ownerChanged = !currentOwner.equalsIgnoreCase(newOwner);
        if(ownerChanged) {
            MQLCommand.exec(context, "mod bus $1 owner $2", this.getObjectId(context), newOwner);
        }
        return ownerChanged;
    }

    @Override
    public Map getCheckoutInfo(Context context, String userId) {
        return null;
    }

    /**
     * Delegates to DomainObject.getUniqueName with separator "-" and 11 as its second argument;
     * context is not used.
     */
    public String getUniqueName(Context context) {
        return this._domainObject.getUniqueName("-", 11);
    }

    /**
     * Moves the node into trashFolder in the same link, grant, owner, unlink order as move, then
     * advances its lifecycle state and drops it from every drive it was added to. No name check is
     * made against the trash folder.
     */
    public void toTrash(Context context, IX3DDriveFolder currentFolder, IX3DDriveTrashNode trashFolder) throws XDriveNamingException, MatrixException {

        _log.debug("To Trash");

        // The current folder's object id is stored as ParentPID on the Trashed Content link, so
        // the former parent stays recorded on that relationship after the Drive Content link is
        // removed.
        String currentFolderId = currentFolder.getObjectId(context);
        
        AttributeList newAttList = new AttributeList(2);
        AttributeType newAtt = new AttributeType("ParentPID");
        Attribute atParentId = new Attribute(newAtt, currentFolderId);
        
        newAttList.add(atParentId);
        this.connect(context, "Trashed Content", true, trashFolder, newAttList);
        
        MQLCommand.exec(context, "mod bus $1 add ownership bus $2 as $3", this.getObjectId(context), trashFolder.getObjectId(context), "all");

        // Same comparison as changeOwner, written inline: the owner switches to the trash folder's
        // owner only when the two differ ignoring case.
        final String currentOwner = _domainObject.getInfo(context, DomainConstants.SELECT_OWNER);
        final String newOwner = (String) trashFolder.getInfo(context, SELECT_OWNER);

        final boolean ownerChanged = !currentOwner.equalsIgnoreCase(newOwner);
        if(ownerChanged) {
            MQLCommand.exec(context, "mod bus $1 owner $2", this.getObjectId(context), newOwner);
        }

        
        this._domainObject.disconnect(context, new RelationshipType("Drive Content"), true, currentFolder.toDomainObject());
        MQLCommand.exec(context, "mod bus $1 remove ownership bus $2", this.getObjectId(context), currentFolder.getObjectId(context));

        // promote runs only after the folder links have changed; isTrashed reports true when the
        // resulting current state is named Trashed.
        this._domainObject.promote(context);
        
        // removeFromDrives with null names removes every Added Shared Content link to a
        // DriveFolder. It runs under the pushed context, which is popped exactly once: in the
        // catch before rethrowing, or after the try on success. Any exception is rethrown wrapped
        // in MatrixException.
        ContextUtil.pushContext(context);
        try {
            this.removeFromDrives(context, null);
        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
        
        _log.debug("End toTrash");
    }
    
    /**
     * Reverses toTrash: checks the name in currentFolder, links back with Drive Content, adopts
     * that folder's ownership and owner, unlinks Trashed Content and demotes. The Added Shared
     * Content links removed by toTrash are not recreated.
     */
    public void restore(Context context, IX3DDriveFolder currentFolder, IX3DDriveTrashNode trashFolder) throws XDriveNamingException, MatrixException {

        _log.debug("restore");

        String name = this.getInfo(context, "attribute[Title]");
    
        // The check runs before any write and excludes this node's own id, so a restore whose
        // title is now held by another child fails with NAME_NOT_UNIQUE and leaves the node in the
        // trash.
        if(isDocumentorSubFolderExists(context, currentFolder, name, this.getPhysicalId(context))) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
        }

        this.connect(context, "Drive Content", true, currentFolder);
        MQLCommand.exec(context, "mod bus $1 add ownership bus $2 as $3", this.getObjectId(context), currentFolder.getObjectId(context), "all");

        final String currentOwner = _domainObject.getInfo(context, DomainConstants.SELECT_OWNER);
        final String newOwner = (String) currentFolder.getInfo(context, SELECT_OWNER);

        final boolean ownerChanged = !currentOwner.equalsIgnoreCase(newOwner);
        if(ownerChanged) {
            MQLCommand.exec(context, "mod bus $1 owner $2", this.getObjectId(context), newOwner);
        }

        this._domainObject.disconnect(context, new RelationshipType("Trashed Content"), true, trashFolder.toDomainObject());
        MQLCommand.exec(context, "mod bus $1 remove ownership bus $2", this.getObjectId(context), trashFolder.getObjectId(context));

        // demote is the counterpart of the promote in toTrash and runs last, once the node is back
        // in a folder.
        this._domainObject.demote(context);
        
        _log.debug("End restore");

    }

    @Override
    public void addToMyDrive(Context context, IX3DDriveFolder driveRoot) throws MatrixException {
        
        _log.debug("Add To myDrive");
        
        // The alias is computed against driveRoot's children using this object's id. A null result
        // means a child with the same id is already there, which is reported as
        // ALREADY_ADDED_TO_DRIVE.
        String title = (String) this.getInfo(context, "attribute[Title]");
        
        String generatedTitle = getUniqueAliasForObjectAddedInFolder(context, driveRoot, this.getInfo(context, SELECT_ID), title);
        
        if(null == generatedTitle) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.ALREADY_ADDED_TO_DRIVE);
        }
        
        // The connection is made under the pushed context and puts the generated title into
        // MyDrive Alias on the new Added Shared Content link. For example, it becomes
        // "report_2.pdf" when "report.pdf" and "report_1.pdf" already sit in the root.
        ContextUtil.pushContext(context);
        try {
            MQLCommand.exec(context, "connect bus $1 rel $2 to $3 $4 $5", this.getObjectId(context), 
                    "Added Shared Content", driveRoot.getObjectId(context)
                    , "MyDrive Alias", generatedTitle);
            
        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
        
        
    }

    @Override
    public void removeFromMyDrive(Context context, IX3DDriveFolder driveRoot) throws MatrixException {
        
        _log.debug("Remove from myDrive");
        
        // Removes the Added Shared Content link to driveRoot under the pushed context; the pop
        // runs once on either path, and any failure is rethrown as MatrixException.
        ContextUtil.pushContext(context);
        try {
            MQLCommand.exec(context, "disconnect bus $1 rel $2 to $3", this.getObjectId(context)
                    , "Added Shared Content", driveRoot.getObjectId(context));
            
        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
        
    }

    @Override
    public void removeFromDrives(Context context, StringList names) throws MatrixException {
        
        _log.debug("Remove from Drives");
        
        try {
            StringList busSelects = new StringList();
            busSelects.add(SELECT_ID);
            
            // With names null, objectswhere stays empty and limit stays 0, so every Added Shared
            // Content target of type DriveFolder is disconnected.
            String objectswhere = "";
            short limit = 0;

            if(null != names) {
                
                // Each name maps to a folder object named name + "_drvrf"; for example "u1"
                // becomes "u1_drvrf".
                limit = (short) names.size();
                if(limit == 1) {
                    String firstDriveRootFolder = "";
                    final String driveRootFolderName = names.firstElement() + "_drvrf";
                    // A single name is resolved by a temp query for DriveRootFolder objects with
                    // that name and revision pattern "-". The last |-separated field of the dump
                    // is taken as the id; with no result, the id stays empty and the where clause
                    // compares against ''.
                    String result = MQLCommand.exec(context, "temp query bus $1 $2 $3 select $4 dump $5",
                            "DriveRootFolder", driveRootFolderName, "-", SELECT_ID, "|");

                    if(null != result && !result.isEmpty()) {
                        String[] values = result.split("\\|");

                        firstDriveRootFolder = values[values.length-1];
                    }

                    objectswhere = SELECT_ID+"=='"+firstDriveRootFolder+"'";
                } else if (limit > 1) {
                    
                    // Several names become one matchlist clause with a comma separator. For
                    // ["u1","u2"] the loop yields name matchlist 'u1_drvrf,u2_drvrf,'; the
                    // substring drops the trailing comma and "' ','" is appended, giving name
                    // matchlist 'u1_drvrf,u2_drvrf' ','.
                    objectswhere = SELECT_NAME + " matchlist '";
                    for (Iterator iterator = names.iterator(); iterator.hasNext();) {
                        objectswhere += (String) iterator.next() + "_drvrf,";
                        
                    }
                    objectswhere = objectswhere.substring(0, objectswhere.length() - 1) + "' ','";
                }
            }
            // The where clause and limit filter the expansion, and each DriveFolder target found
            // is unlinked by its id in a separate MQL disconnect.
            final ExpansionIterator iterator = getExpansionIterator(context, "Added Shared Content", "DriveFolder", busSelects, null, false, true, (short) 1, objectswhere, "", limit, (short) 0);

            
            while(iterator.hasNext()) {
                RelationshipWithSelect relationshipSelects = (RelationshipWithSelect) iterator.next();


                BusinessObjectWithSelect drive = relationshipSelects.getTarget();

                if(null != drive) {
                    String folderId = drive.getSelectData(SELECT_ID);

                    MQLCommand.exec(context, "disconnect bus $1 rel $2 to $3", this.getObjectId(context), "Added Shared Content", folderId);
                }               
            }

            iterator.close();
        } catch (Exception e) {
            // Any failure, including one from the temp query, is logged and rethrown as
            // MatrixException.
            _log.error("Error while remove from drives", e);
            throw new MatrixException(e);
        }
    }

    public boolean changeAlias(Context context, IX3DDriveFolder driveRoot, String alias) throws MatrixException {
        
        // The alias must not match the title or alias of another Drive Content child of driveRoot;
        // this node's own physical id is excluded from the check.
        boolean exists = isDocumentorSubFolderExists(context, driveRoot, alias, this.getPhysicalId(context));
        if(exists) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
        }
        
        // Takes the id of this node's Added Shared Content link to driveRoot. The node is assumed
        // to have that link.
        String id = "";
        StringList relSelect = new StringList();
        relSelect.add(SELECT_ID);
        // The object where clause limits the expansion to the target whose id equals driveRoot's,
        // and only the first relationship id found is kept.
        ExpansionIterator iterator = this.getExpansionIterator(context, "Added Shared Content", "DriveRootFolder", new StringList(), relSelect, false, true, (short) 1, SELECT_ID + "=='" + driveRoot.getObjectId(context) + "'", null, (short) 1, (short) 0);
        if (iterator.hasNext()) {
            id = ((RelationshipWithSelect) iterator.next()).getSelectData(SELECT_ID);
        }
        iterator.close();
        
        // Writes the alias onto that connection under the pushed context; the pop runs once on
        // either path.
        ContextUtil.pushContext(context);
        try {
            MQLCommand.exec(context, "modify connection $1 $2 $3", id, "MyDrive Alias", alias);

        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
        return true;
    }

    @Override
    public void setDescription(Context context, String description) throws FrameworkException {
        this._domainObject.setDescription(context, description);
    }

    @Override
    public void expandChangeMaturity(Context context, String state) throws MatrixException {
    }

    /**
     * Parent lookups expand Drive Content toward DriveFolder objects with the flag pair false,
     * true, while the child lookups below use true, false on the same relationship.
     */
    public ExpansionIterator getParentIterator(Context context, StringList objselList, StringList relselList, short pageSize, String objectWhereClause, String relWhereClause, short recurseToLevel,
            short expandLevel) throws MatrixException {

        return getExpansionIterator(context, "Drive Content", "DriveFolder", objselList, relselList,
                false, true, pageSize, objectWhereClause, relWhereClause, recurseToLevel, expandLevel);
    }

    @Override
    public ExpansionIterator getChildrenIterator(Context context, StringList objselList, StringList relselList, short pageSize, String objectWhereClause, String relWhereClause, short recurseToLevel,
            short expandLevel) throws MatrixException {

        // Defaults the child type to DriveNode.
        return getChildrenIterator(context, "DriveNode", objselList, relselList, pageSize, objectWhereClause, relWhereClause, recurseToLevel, expandLevel);
    }
    
    public ExpansionIterator getChildrenIterator(Context context, String type, StringList objselList, StringList relselList, short pageSize, String objectWhereClause, String relWhereClause, short recurseToLevel,
            short expandLevel) throws MatrixException {
        
        return getExpansionIterator(context, "Drive Content", type, objselList, relselList,
                true, false, pageSize, objectWhereClause, relWhereClause, recurseToLevel, expandLevel);
    }

    /**
     * Counts Drive Content children of the given type with one eval expr query instead of walking
     * an expansion, and returns -1 when the query prints nothing. Output that is not a number
     * throws NumberFormatException from Integer.parseInt.
     */
    public int countTotalChildren(Context context, String type, short recurseToLevel,
            String objectWhereClause, String relWhereClause) throws MatrixException {
        int totalCount = -1;

        final String baseCommand = "eval expr $1 on expand bus $2 $3 rel $4 recurse to $5 type $6";
        
        final boolean useObjectWhere = null != objectWhereClause && !objectWhereClause.isEmpty();
        final boolean useRelationWhere = null != relWhereClause && !relWhereClause.isEmpty();
        final String relName = "";
        
        String countQueryResult = "";
        
        // Optional clauses are appended in a fixed order, bus where before rel where, and their
        // placeholders are numbered after the six fixed ones. With both clauses, the object clause
        // is $7 and the relationship clause $8; with only the relationship clause, it takes $7.
        // The argument list in each branch must follow that numbering.
        if(useObjectWhere) {
            final String commandObjectWhere = " select bus where $7";
            
            if(useRelationWhere) {
                final String commandRelWhere = " select rel where $8";
                countQueryResult = MQLCommand.exec(context, baseCommand + commandObjectWhere + commandRelWhere
                        , "count TRUE", this.getPhysicalId(context), "to", "Drive Content", String.valueOf(recurseToLevel), type, objectWhereClause, relWhereClause);
                
            } else {
                countQueryResult = MQLCommand.exec(context, baseCommand + commandObjectWhere
                        , "count TRUE", this.getPhysicalId(context), "to", "Drive Content", String.valueOf(recurseToLevel), type, objectWhereClause);
            }
            
        } else  if(useRelationWhere) {
            final String commandRelWhere = " select rel where $7";
            countQueryResult = MQLCommand.exec(context, baseCommand + commandRelWhere
                    , "count TRUE", this.getPhysicalId(context), "to", "Drive Content", String.valueOf(recurseToLevel), type, relWhereClause);
            
        } else {
            countQueryResult = MQLCommand.exec(context, baseCommand
                    , "count TRUE", this.getPhysicalId(context), "to", "Drive Content", String.valueOf(recurseToLevel), type);
        }
        
        if(!countQueryResult.isEmpty() && !"".equals(countQueryResult)) {
            totalCount = Integer.parseInt(countQueryResult);
        }
        
        return totalCount;
    }

    @Override
    public StringList getAllUserWithAccess(Context context) throws MatrixException {
        
        // Builds a list of user names: the owner first, then, from a Sharing Access or Drive
        // Content expansion, each Person's name and each DriveNode's owner, with every name added
        // once. Errors during the expansion are logged and swallowed, so the names collected so
        // far are returned; only the first owner read can throw.
        StringList allUserWithAccess = new StringList();
        
        String currentOwner = this.getInfo(context, SELECT_OWNER);
        
        _log.debug("SHARED WITH OWNER : " + currentOwner);

        allUserWithAccess.add(currentOwner);
        
        _log.debug("GET LIST SHARED WITH");
        StringList busSelects = new StringList();
        busSelects.add(SELECT_ID);
        busSelects.add(SELECT_NAME);
        busSelects.add(SELECT_TYPE);
        busSelects.add(SELECT_OWNER);
        
        try {
            final ExpansionIterator iterator = getExpansionIterator(context, "Sharing Access,Drive Content", 
                    TYPE_PERSON+","+"DriveNode", busSelects, null, false, true, (short) 0, null, null, (short) 0, (short) 0);
            
            _log.debug("Expansion iterator");
            if(null != iterator) {
                while(iterator.hasNext()) {
                    RelationshipWithSelect relationshipSelects = (RelationshipWithSelect) iterator.next(); 
    
                    BusinessObjectWithSelect objectWithSelect = relationshipSelects.getTarget();
                    
                    if(null != objectWithSelect) {
                        String objectType = objectWithSelect.getSelectData(SELECT_TYPE);
                        
                        
                        
                        // Person targets contribute their name; every other target, a DriveNode
                        // here, contributes its owner instead.
                        if(TYPE_PERSON.equals(objectType)) {
                            String userName = objectWithSelect.getSelectData(SELECT_NAME);
                            
                            if(!allUserWithAccess.contains(userName)) {
                                allUserWithAccess.add(userName);
                                
                                _log.debug("SHARED WITH : " + userName);
                            }
                        } else  {
                            String userName = objectWithSelect.getSelectData(SELECT_OWNER);
                            
                            if(!allUserWithAccess.contains(userName)) {
        
                                allUserWithAccess.add(userName);
                                
                                _log.debug("OWNER BY : " + userName);
                            }
                        }
                    }
                }
                
                iterator.close();
            }
            
        } catch(Exception e) {
            _log.error("FAIL GET ACCESSES", e);
        }
                
        
        return allUserWithAccess;
    }
    
    /**
     * Same walk as getAllUserWithAccess, but it writes into caller-supplied lists, which must not
     * be null, and also collects the Group URI attribute of Group Proxy targets into allGroupUri.
     * The owner is appended to userNames unconditionally; later names and URIs are added only when
     * absent.
     */
    @Override
    public void getAllUsersAndGroupsWithAccess(Context context, StringList userNames, StringList allGroupUri) throws MatrixException {
        
        
        String currentOwner = this.getInfo(context, SELECT_OWNER);
        
        _log.debug("SHARED WITH OWNER : " + currentOwner);

        userNames.add(currentOwner);
        
        _log.debug("GET LIST SHARED WITH");
        StringList busSelects = new StringList();
        busSelects.add(SELECT_ID);
        busSelects.add(SELECT_NAME);
        busSelects.add(SELECT_TYPE);
        busSelects.add(SELECT_OWNER);
        busSelects.add("attribute[Group URI]");
        
        try {
            final ExpansionIterator iterator = getExpansionIterator(context, "Sharing Access,Drive Content", 
                    TYPE_PERSON+","+"Group Proxy"+","+"DriveNode", busSelects, null, false, true, (short) 0, null, null, (short) 0, (short) 0);
            
            _log.debug("Expansion iterator");
            if(null != iterator) {
                while(iterator.hasNext()) {
                    RelationshipWithSelect relationshipSelects = (RelationshipWithSelect) iterator.next(); 
    
                    BusinessObjectWithSelect objectWithSelect = relationshipSelects.getTarget();
                    
                    if(null != objectWithSelect) {
                        String objectType = objectWithSelect.getSelectData(SELECT_TYPE);
                        
                        
                        
                        if(TYPE_PERSON.equals(objectType)) {
                            String userName = objectWithSelect.getSelectData(SELECT_NAME);
                            
                            if(!userNames.contains(userName)) {
                                userNames.add(userName);
                                
                                _log.debug("SHARED WITH : " + userName);
                            }
                        } else  if("Group Proxy".equals(objectType)) {
                            String groupUri = objectWithSelect.getSelectData("attribute[Group URI]");
                            if(!allGroupUri.contains(groupUri)) {
                                allGroupUri.add(groupUri);
                                _log.debug("SHARED WITH GROUP : " + groupUri);
                            }
                        } else  {
                            String userName = objectWithSelect.getSelectData(SELECT_OWNER);
                            
                            if(!userNames.contains(userName)) {
        
                                userNames.add(userName);
                                
                                _log.debug("OWNER BY : " + userName);
                            }
                        }
                    }
                }
                
                iterator.close();
            }
            
        } catch(Exception e) {
            _log.error("FAIL GET ACCESSES", e);
        }
    }

    /**
     * Test if a subfolder reference the name "title"
     * @param context
     * @param folder
     * @param title
     * @return
     */
    protected boolean isDocumentorSubFolderExists(Context context, IX3DDriveFolder folder, String title, String documentMorId) throws MatrixException {
        
        // True when getIdOfDocumentOfSubFolderIfExists finds a conflicting child. documentMorId
        // names the object to ignore, and null ignores nothing.
        return null != getIdOfDocumentOfSubFolderIfExists(context, folder, title, documentMorId);
    }
    
    /**
     * Scans folder's Drive Content children of type DriveNode and returns the physical id of the
     * first child whose name matches title and whose id differs from documentMorId. Returns null
     * when folder is null or nothing conflicts; the loop stops as soon as objectId is set.
     */
    public String getIdOfDocumentOfSubFolderIfExists(Context context, IX3DDriveFolder folder, String title, String documentMorId) throws MatrixException {
        
        String objectId = null;
        
        if (null == folder) {
            return objectId;
        }
        
        StringList busSelect = new StringList(4);
        busSelect.add("physicalid");
        busSelect.add("attribute[Title]");
        busSelect.add("from[Added Shared Content].attribute[MyDrive Alias]");
        busSelect.add("from[Added Shared Content]");

        ExpansionIterator folderExpansionIterator;
        folderExpansionIterator = folder.getExpansionIterator(context, "Drive Content",
                "DriveNode", busSelect, null, true, false, (short) 1, "", "", (short) 0, (short) 0);

        while (folderExpansionIterator.hasNext() && null == objectId) {
            RelationshipWithSelect folderRelSelect = (RelationshipWithSelect) folderExpansionIterator.next();
            BusinessObjectWithSelect folderBusSelect = folderRelSelect.getTarget();
            
            final String aliasValue = folderBusSelect.getSelectData("from[Added Shared Content].attribute[MyDrive Alias]");
            final String titleValue = folderBusSelect.getSelectData("attribute[Title]");
            final boolean notAdded = "False".equalsIgnoreCase(folderBusSelect.getSelectData("from[Added Shared Content]"));
            // A child matches through its MyDrive Alias, or through its Title only when it has no
            // Added Shared Content link (the select reads "False"). A child added under an alias
            // is therefore matched by the alias alone: title "a.pdf" with alias "a_1.pdf" does not
            // clash with "a.pdf". Matching ignores case and treats * and ? in title as wildcards.
            if (!matchesIgnoreCase(aliasValue, title) && !(notAdded && matchesIgnoreCase(titleValue, title))) {
                continue;
            }
            
            String documentOrFolderId = folderBusSelect.getSelectData("physicalid");
            // If we find an object with this title but with another MOR_ID return the id found
            // Else it's just the same file so we can safely check other files
            if(null != documentMorId) {
                if (!documentOrFolderId.equals(documentMorId)) {
                    objectId = documentOrFolderId;
                }
            } else {
                objectId = documentOrFolderId;
            }
        }

        folderExpansionIterator.close();

        return objectId;
    }

    /**
     * Turns a wildcard pattern into a regex: * becomes .*, ? becomes one character, and runs of
     * other characters are quoted so that dots and brackets stay literal. The whole value must
     * match, ignoring case with Unicode folding, and DOTALL lets wildcards span line breaks.
     * "report*.pdf" becomes \Qreport\E.*\Q.pdf\E, which matches "Report_3.PDF" but not
     * "report.pdf.bak". A null value or pattern gives false.
     */
    private static boolean matchesIgnoreCase(String value, String pattern) {
        if (null == value || null == pattern) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Defaults to the underscore suffix form.
     */
    protected String getUniqueAliasForObjectAddedInFolder(Context context, IX3DDriveFolder destination, String id, String originalTitle) {
        return getUniqueAliasForObjectAddedInFolder(context, destination, id, originalTitle, false);
    }
    /**
     * Computes the alias to use when this object is added to a folder. It returns null when the
     * object with this id is already in the folder. Otherwise it returns a free name. Without
     * brackets: "report.pdf" collides and becomes "report_N.pdf", with N one above the highest
     * existing "_N". With withParenthesisIndex it returns only the number, as a string, or "" when
     * there is no clash. On any error it falls back to the original title.
     */
    protected String getUniqueAliasForObjectAddedInFolder(Context context, IX3DDriveFolder destination, String id, String originalTitle, boolean withParenthesisIndex) {
        // generatedTitle doubles as a flag: it becomes null once a child with the same id is
        // found, which also ends the loop.
        String generatedTitle = originalTitle;
        
        try {
            // Splits at the last dot: "report.v2.pdf" gives prefix "report.v2" and extension
            // ".pdf", and a name without a dot gets an empty extension. newName is prefix + "*" +
            // extension, the pattern that selects every child that could clash or carry an index.
            final int indexOfDot = originalTitle.lastIndexOf('.');

            String extension = "";
            String provAliasName = originalTitle;
            if (indexOfDot != -1) {
                provAliasName = originalTitle.substring(0, indexOfDot);
                extension = originalTitle.substring(indexOfDot);
            }

            final String newName = provAliasName + "*" + extension;

            StringList docFoldersSelectable = new StringList(3);
            docFoldersSelectable.add(SELECT_ID);
            docFoldersSelectable.add("attribute[Title]");
            docFoldersSelectable.add("from[Added Shared Content].attribute[MyDrive Alias]");

            ExpansionIterator folderExpansionIterator;
            folderExpansionIterator = destination.getExpansionIterator(context, "Drive Content",
                    "DriveNode", docFoldersSelectable, null, true, false, (short) 1, "", "", (short) 0, (short) 0);

            int numberOfIdx = 0;
            boolean isUnique = true;

            while (folderExpansionIterator.hasNext() && null != generatedTitle) {
                RelationshipWithSelect folderRelSelect = (RelationshipWithSelect) folderExpansionIterator.next();
                BusinessObjectWithSelect title = folderRelSelect.getTarget();
                
                if(null != title) {
                    final String objectName = title.getSelectData("attribute[Title]");
                    final String alias = title.getSelectData("from[Added Shared Content].attribute[MyDrive Alias]");
                    final String objectId = title.getSelectData(SELECT_ID);

                    // Children whose title and alias both fail the pattern are skipped; the rest
                    // are compared by alias when they have one, and by title otherwise.
                    if (!matchesIgnoreCase(objectName, newName) && !matchesIgnoreCase(alias, newName)) {
                        continue;
                    }

                    _log.debug("Object " + objectName + "( " + alias + " ) has id " + objectId);
                    String currentAliasName = null;

                    // The child's SELECT_ID is compared here, so id must be the object id rather
                    // than the physical id.
                    if (objectId.equals(id)) {
                        generatedTitle = null;
                        
                    } else if(null != alias && !alias.isEmpty()){
                        // If we have an alias to add to drive, we compare it
                        if (originalTitle.equalsIgnoreCase(alias)) {
                            _log.debug("ID : " + objectId + " is ? " + id);
                            
                            
                            
                            // An exact match, ignoring case, marks the title as taken and sets the
                            // index to at least 1 without lowering a higher index already found.
                            numberOfIdx = (numberOfIdx > 0) ? numberOfIdx : 1;
                            isUnique = false;
                        } else {
                            currentAliasName = alias;
                        }
                        
                        
                    } else {
                        // We don't have an alias to add to drive, we compare it to the name
                        if(originalTitle.equalsIgnoreCase(objectName)) {
                            _log.debug("ID : " + objectId + " is ? " + id);
                            
                            
                            
                            numberOfIdx = (numberOfIdx > 0) ? numberOfIdx : 1;
                            isUnique = false;
                        } else{
                            currentAliasName = objectName;
                        }
                        
                    }

                    if(null != currentAliasName && matchesIgnoreCase(currentAliasName, newName)) {
                        
                        // If we don't have an alias use objectName else we must use alias
                        if(null == currentAliasName || currentAliasName.isEmpty()) {
                            currentAliasName = objectName;
                        }
                        
                        final int indexName = currentAliasName.lastIndexOf('.');
                        // The index text lies between the prefix and the last dot of the matched
                        // name: for "report_2.pdf" with prefix "report" it is "_2", and for a name
                        // without a dot it is the whole remainder.
                        String indexSuffix = currentAliasName.substring(provAliasName.length());

                        if(indexName != -1) {
                            indexSuffix = currentAliasName.substring(provAliasName.length(), indexName);    
                        }
                        
                        _log.debug("Object IDX : " + indexSuffix);
                        
                        if(withParenthesisIndex) {
                            
                            // Bracket form: " (4)" parses to 4 and raises the index to 5. Digits
                            // that fail to parse leave 0, which still raises the index to at least
                            // 1. Values at or above Integer.MAX_VALUE are ignored, so the int cast
                            // cannot overflow.
                            if (indexSuffix.startsWith(" (") && indexSuffix.endsWith(")")) {
                                long currentNumberOfIdx = 0L;
                                try {
                                    currentNumberOfIdx = Long.parseLong(indexSuffix.substring(2, indexSuffix.length() - 1));
                                } catch (NumberFormatException e) {
                                }
                                if (currentNumberOfIdx < Integer.MAX_VALUE) {
                                    numberOfIdx = (int) ((numberOfIdx > currentNumberOfIdx) ? numberOfIdx : currentNumberOfIdx + 1L);
                                }
                            }
                        } else {
                            if (indexSuffix.startsWith("_")) {
                                int currentNumberOfIdx = 0;
                                try {
                                    currentNumberOfIdx = Integer.parseInt(indexSuffix.substring(1));
                                } catch (NumberFormatException e) {
                                }
                                // Worked trace: the children are "report.pdf" and "report_2.pdf",
                                // and a different object titled "report.pdf" is added. The exact
                                // match sets the index to 1 and isUnique to false; "_2" then gives
                                // max(1, 2+1) = 3, so the result is "report_3.pdf". The order of
                                // the children does not change the result.
                                numberOfIdx = (numberOfIdx > currentNumberOfIdx) ? numberOfIdx : currentNumberOfIdx + 1;
                            }
                        
                        }
                    }

                }
            }

            folderExpansionIterator.close();

            if(null == generatedTitle) {
                // title already added to drive
                return null;
            }
            
            _log.debug("Is unique : " + isUnique + " Idx : " + numberOfIdx);

            // Only a clash with the exact title turns the index into a new name. If only indexed
            // names such as "report_2.pdf" exist, isUnique stays true and the original title is
            // returned. In bracket mode only the number is returned, or "" when the title is free.
            if(!withParenthesisIndex) {
                if (!isUnique && numberOfIdx > 0) {
                    generatedTitle = provAliasName + "_" + numberOfIdx + extension;
                }                
            } else {

                if (!isUnique && numberOfIdx > 0) {
                    generatedTitle = Integer.toString(numberOfIdx);
                } else {
                    generatedTitle = "";
                }
            }
            
        } catch (Exception e) {
            _log.error("Fail getting similar objects.", e);

            generatedTitle = originalTitle;
        }

        return generatedTitle;
    }

    /**
     * Same index scheme as getUniqueAliasForObjectAddedInFolder, but it compares titles only and
     * names the object itself. It returns fileName unchanged when no other child clashes, and
     * otherwise prefix + "_" + index + extension. The child whose id is objectPid never counts as
     * a clash, and on any error fileName is returned.
     */
    protected String getUniqueNameForFileInFolder(Context context, IX3DDriveFolder destination, String objectPid, String fileName) {
        String generatedTitle = fileName;
        
        try {
            // When the name is already used in the folder, _[IDX] is appended to it
                final int indexOfDot = fileName.lastIndexOf('.');

                String extension = "";
                String provAliasName = fileName;
                if (indexOfDot != -1) {
                    provAliasName = fileName.substring(0, indexOfDot);
                    extension = fileName.substring(indexOfDot);
                }

                final String newName = provAliasName + "*" + extension;

                // The early exit reuses the alias-aware collision check, while the scan below
                // compares titles only.
                if(!isDocumentorSubFolderExists(context, destination, generatedTitle, objectPid)) {
                    return generatedTitle;
                }
                
                StringList docFoldersSelectable = new StringList(2);
                docFoldersSelectable.add(SELECT_ID);
                docFoldersSelectable.add("attribute[Title]");

                ExpansionIterator folderExpansionIterator;
                folderExpansionIterator = destination.getExpansionIterator(context, "Drive Content",
                        "DriveNode", docFoldersSelectable, null, true, false, (short) 1, "", "", (short) 0, (short) 0);

                int numberOfIdx = 0;
                boolean isUnique = true;

                while (folderExpansionIterator.hasNext()) {
                    RelationshipWithSelect folderRelSelect = (RelationshipWithSelect) folderExpansionIterator.next();
                    BusinessObjectWithSelect title = folderRelSelect.getTarget();
                    
                    if(null != title) {
                        final String objectName = title.getSelectData("attribute[Title]");
                        final String objectId = title.getSelectData(SELECT_ID);

                        if (!matchesIgnoreCase(objectName, newName)) {
                            continue;
                        }
    
                        _log.debug("Object " + objectName + " has id " + objectId);
    
                        if (fileName.equalsIgnoreCase(objectName)) {
                            _log.debug("ID : " + objectId + " is ? " + objectPid);
                            
                            // Only another object with the same title, ignoring case, forces an
                            // index; the object's own entry is ignored.
                            if(!objectPid.equals(objectId)) {
                                
                                
                                
                                numberOfIdx = (numberOfIdx > 0) ? numberOfIdx : 1;
                                isUnique = false;
                            }
                        } else {
                            final int indexName = objectName.lastIndexOf('.');
                            // Example: fileName "plan.txt" with children "plan.txt" (another id)
                            // and "Plan_7.txt" gives index max(1, 8) = 8 and returns "plan_8.txt",
                            // keeping the caller's prefix case.
                            String indexSuffix = objectName.substring(provAliasName.length());

                            if(indexName != -1) {
                                indexSuffix = objectName.substring(provAliasName.length(), indexName);    
                            }
                            
                            _log.debug("Object IDX : " + indexSuffix);
                            
                            
                            if (indexSuffix.startsWith("_")) {
                                int currentNumberOfIdx = 0;
                                try {
                                    currentNumberOfIdx = Integer.parseInt(indexSuffix.substring(1));
                                } catch (NumberFormatException e) {
                                }
                                numberOfIdx = (numberOfIdx > currentNumberOfIdx) ? numberOfIdx : currentNumberOfIdx + 1;
                            }
                            
                        }
                    }
                }

                folderExpansionIterator.close();

                _log.debug("Is unique : " + isUnique + " Idx : " + numberOfIdx);

                if (!isUnique && numberOfIdx > 0) {
                    generatedTitle = provAliasName + "_" + numberOfIdx + extension;
                }        
                
            
        } catch (Exception e) {
            _log.error("Fail getting similar objects.", e);

            generatedTitle = fileName;
        }

        return generatedTitle;
    }
    
    /**
     * Defaults originatorContext to the session user, which then fills both Originator and Last
     * Editor.
     */
    protected void create(Context context, String type, String name, String rev, String policy, String vault, String parentBus, String owner, String originator)
            throws MatrixException {

        create(context, type, name, rev, policy, vault, parentBus, owner, originator, context.getUser());
        
    }
            
    /**
     * Creates the business object with one add bus command and rebinds _domainObject to it. When
     * parentBus is set, ownership from that object is granted as "all" at creation and the later
     * placeholders shift by two. owner sets the owner, originatorContext fills Originator and Last
     * Editor, and the originator argument fills Title. The dumped id is used as the object id.
     */
    protected void create(Context context, String type, String name, String rev, String policy, String vault, String parentBus, String owner, String originator,
            String originatorContext) throws MatrixException {

        String physicalid = "";
        String formatResult = "|";
        if (null != parentBus && !parentBus.isEmpty()) {

            physicalid = MQLCommand.exec(context,
                    "add bus $1 $2 $3 policy $4 vault $5 ownership bus $6 as $7 $8 $9 $10 $11 $12 $13 $14 $15 select $16 dump $17",
                    type, name, rev, policy, vault, parentBus, "all", "owner", owner, "Originator", originatorContext, "Last Editor", originatorContext,
                    "Title", originator, SELECT_ID, formatResult);
        } else {

            physicalid =MQLCommand.exec(context, "add bus $1 $2 $3 policy $4 vault $5 $6 $7 $8 $9 $10 $11 $12 $13 select $14 dump $15",
                    type, name, rev, policy, vault, "owner", owner, "Originator", originatorContext, "Last Editor", originatorContext,
                    "Title", originator, SELECT_ID, formatResult);
        }

        // A failure to build or open the new DomainObject is only logged, and the object already
        // exists in the database by this point.
        try {
            this._domainObject = new DomainObject(physicalid);
            this._domainObject.open(context);
        } catch (Exception e) {
            _log.error("Fail to create ROOT Node", e);
        }
    }

    @Override
    public void updateClientModified(Context context) throws FrameworkException {
        // Delegates with a null user, so only Client Modified is written.
        updateClientModified(context, null);
    }
    @Override
    public void updateClientModified(Context context, String user) throws FrameworkException {
        // Copies the database modified timestamp into Client Modified; a non-null user also sets
        // Last Modifier in the same setAttributeValues call.
        String modified = this.getInfo(context, SELECT_MODIFIED);
        
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Client Modified", modified);
        if(null != user) {
            attributes.put("Last Modifier", user);
        }
        
        this.setAttributeValues(context, attributes);
    }

    @Override
    public void updateClientCreated(Context context) throws FrameworkException {
        // Copies the originated timestamp into Client Created.
        String modified = this.getInfo(context, SELECT_ORIGINATED);
        
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Client Created", modified);
        this.setAttributeValues(context, attributes);
    }
    
    protected String getNameWithoutbadChars(final String name) {
        
        // replaceAll treats NONSUPPORTERCHARINNAMES as a regular expression and removes every
        // match. A name left empty becomes "_", so the result is never empty; name must not be
        // null.
        final String cleanName = name.replaceAll(NONSUPPORTERCHARINNAMES, "");
        if(cleanName.isEmpty()) {
            return "_";
        } else {
            return cleanName;
        }
    }
    
    protected String getExtension(Context context, String fileName) {
        if (fileName == null) return null;
        // Takes the text after the last dot, lower-cased with the session locale: "Report.PDF"
        // gives "pdf", "archive.tar.gz" gives "gz", a name with no dot gives "", and null gives
        // null.
        int point = fileName.lastIndexOf('.');
        return point == -1 ? "" : fileName.substring(point + 1).toLowerCase(context.getLocale());
    }
    
    @Override
    public long getUsage(Context context) throws NumberFormatException, FrameworkException {
        // Reads the file size in the generic format; output that is not a single number throws
        // NumberFormatException.
        return Long.parseLong(this.getInfo(context, "format[generic].file.size")); 
    }
    
    /**
     * Moves this node into newOwner's drive root so that it takes that owner: it finds or creates
     * the root, deletes the node's Added Shared Content links to drive roots, renames the node if
     * needed, then calls move. Returns true only when every step finished; any exception is logged
     * and yields false. The sequence runs in a pushed context that the finally block always pops.
     */
    public boolean doTransferOwnership(Context context, IX3DDriveFolder previousFolder, String newOwner) {
        boolean moved = false;
        
        try {
            ContextUtil.pushContext(context, null, null, null);
            
            IX3DDriveRootNode root = new X3DDriveRootNode("");

            final String id = root.getRootNodeID(context, newOwner);
            
            // A missing root id for newOwner means that user has no drive root yet, so one is
            // created for newOwner and stamped with client created and modified times before use.
            if(null == id || id.isEmpty()) {
                root.create(context, null, null, null, null, null, newOwner, null);
                root.updateClientCreated(context);
                root.updateClientModified(context);

            } else {
                root = new X3DDriveRootNode(id);
                root.open(context);
            }
            
            
            // Remove the node from the drives it was added to, keeping its alias
            
            String myDriveAlias = null;
            
            String strObjectWhere = "";
            StringList relSelect = new StringList();
            relSelect.add(SELECT_ID);
            relSelect.add("attribute[MyDrive Alias]");
            // Every Added Shared Content link from this node to a DriveRootFolder is deleted; when
            // there are several, the alias kept is the one read last.
            ExpansionIterator iterator = this.getExpansionIterator(context, "Added Shared Content", "DriveRootFolder", new StringList(), relSelect, false, true, (short) 1, strObjectWhere, null, (short)1, (short) 0);

            
            while (iterator.hasNext()) {
                RelationshipWithSelect relSelectable = (RelationshipWithSelect) iterator.next();

                myDriveAlias = relSelectable.getSelectData("attribute[MyDrive Alias]");
                String id2 = relSelectable.getSelectData(SELECT_ID);
                MQLCommand.exec(context, "delete connection $1", id2);
            }

            iterator.close();
            
            final String currentTitle = this.getInfo(context, "attribute[Title]");
            
            // A kept alias becomes the new title as it is. Without one, a free name in the root is
            // computed from the current title, excluding this node.
            final String newGeneratedTitle = (null == myDriveAlias) ? 
                    getUniqueNameForFileInFolder(context, root, this.getPhysicalId(context), currentTitle)
                    : myDriveAlias
                    ;
            
            if(!currentTitle.equals(newGeneratedTitle)) {
                // The rename comes before move because move checks the title against the root's
                // children and would refuse a clashing one.
                this.rename(context, currentTitle, newGeneratedTitle, root);
            }
            
            // move adopts the root's owner through changeOwner, which is what transfers ownership,
            // and it also unlinks previousFolder.
            this.move(context, previousFolder, root);
            moved = true;
        } catch (Exception e) {
            _log.error("Error doing transferownership to user " + newOwner, e);
        } finally {
            try {
                ContextUtil.popContext(context);
            } catch (FrameworkException e) {
                _log.error("Fail pop context", e);
            }
        }
        return moved;
    }

    @Override
    public boolean isTrashed(Context context) throws MatrixException {
        String policyOfCurrent = this.getInfo(context, SELECT_CURRENT);
        
        // Compares the current state name with Trashed, ignoring case.
        return "Trashed".equalsIgnoreCase(policyOfCurrent);
    }
    
    
    /**
     * Get the number of history entries of this object
     * @param context user session with read access
     * @return the history count
     * @throws MatrixException if an issue occurred
     */
    private int getHistoryCount(Context context) throws MatrixException {
        // Reads history.count from a print bus dump; output that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(MQLCommand.exec(context, "print bus $1 select $2 dump", this.getPhysicalId(context), "history.count"));
    }
    
    /**
     * Delete history before the date.
     * @param context have rights to delete history
     * @param historyLimit
     */
    private void deleteHistory(Context context, String historyLimit) throws MatrixException {
        // Runs the deletion in a pushed context. An MQL failure is logged and not rethrown, and
        // the pop in finally runs on both paths.
        try {
            ContextUtil.pushContext(context, null, null, null);
            
            MQLCommand.exec(context, "mod bus $1 delete history before $2", this.getPhysicalId(context), historyLimit);
            
        } catch (MatrixException e) {
            _log.error("Error while cleaning history", e);
        } finally {
            try {
                ContextUtil.popContext(context);
            } catch (FrameworkException e) {
                _log.error("Fail pop context", e);
            }
        }
    }
    
    /**
     * Prunes history in two steps. With more than 1000 entries it deletes entries before a cutoff
     * derived from count minus 500; it then deletes every entry older than two months. Both
     * cutoffs reach deleteHistory as formatted date strings.
     */
    public void removeOldHistory(Context context) throws MatrixException {

        final int maxNbHistory = 1000;

        final int nbLinesHistory = getHistoryCount(context);

        DateFormat dbFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", context.getLocale());
       
        _log.debug("Nb Lines in history : {}", nbLinesHistory);

        if(nbLinesHistory > maxNbHistory) {
            // Example: 1300 entries give 1300 - 500 = 800. The time of the first entry returned by
            // the filtered history call with 800 as its last argument, plus one millisecond,
            // becomes the cutoff.
            final int nbRecordToRemove = nbLinesHistory -  maxNbHistory/2;
            
            final long historyLimitDate = ((History) _domainObject.getFilteredHistory(context, null, false, null, 0L, 0L, false, null, true, nbRecordToRemove).getElement(0)).getTime() + 1;
            
            try {
                // The cutoff is formatted with the session locale. A formatting failure is logged,
                // and the two-month step still runs.
                String formattedDate = dbFormatter.format(new Date(historyLimitDate));
                _log.debug(formattedDate);
                
                deleteHistory(context, formattedDate);
            } catch (Exception e1) {
                _log.error("Error while formatting date " + historyLimitDate, e1);
            }

        }

        // The two-month cutoff uses the JVM's default time zone and is formatted with _formatter,
        // which follows the default locale rather than the session locale.
        LocalDateTime last2month = LocalDateTime.now().minusMonths(2);
        
        String formattedDateBefore = last2month.format(_formatter);
        _log.debug(formattedDateBefore);

        deleteHistory(context, formattedDateBefore);

    }
    
    /**
     * Builds the download audit map: the node's physical id, title and type, the downloader's name
     * and PersonUniqueID, the owner's name and id, and isPartial under expand. A failed person
     * lookup is logged and leaves the id as it was.
     */
    @Override
    public Map<String, Object> getDownloadAuditInfo(Context context, boolean isPartial) throws MatrixException {
        
        final Map<String, Object> auditInfo = new HashMap<>();

        auditInfo.put("downloadeddata_id", getPhysicalId(context));
        auditInfo.put("downloadeddata_label", this.getInfo(context, "attribute[Title]"));
        auditInfo.put("downloadeddata_type", this.getInfo(context, DomainConstants.SELECT_TYPE));
        
        final String currentUser = context.getUser();
        
        // We didn't check if user is modeler so we have to check if person_id exists
        String personId = "";
        try {
            IX3DDrivePerson user = new X3DDrivePerson("");
            user.getPerson(context, currentUser);
            personId = user.getInfo(context, "attribute[PersonUniqueID]");
        } catch (Exception e) {
            // No Person found
            _log.error("No Person found", e);
        }

        
        auditInfo.put("downloader_id", personId);
        auditInfo.put("downloader_label", currentUser);

        // When the owner is the current user (a case-sensitive comparison), the downloader's id is
        // reused for ownedby_id without a second lookup.
        final String ownedBy = this.getInfo(context, DomainConstants.SELECT_OWNER);

        // For OwnedBy we check if person exist or if it's just the same user
        if (!currentUser.equals(ownedBy)) {
            try {
                IX3DDrivePerson user = new X3DDrivePerson("");
                user.getPerson(context, ownedBy);
                personId = user.getInfo(context, "attribute[PersonUniqueID]");
            } catch (Exception e) {
                // No Person found
                _log.error("No Person found", e);
            }
        } 

        auditInfo.put("ownedby_id", personId);
        auditInfo.put("ownedby_label", ownedBy);
        
        auditInfo.put("expand", isPartial);
        return auditInfo;
    }

    /**
     * Same structure as getDownloadAuditInfo, with transferreddata and transferrerdata keys and no
     * expand entry; the current user is recorded as the transferrer.
     */
    public Map<String, Object> getTransferOwnershipAuditInfo(Context context) throws MatrixException {

        final Map<String, Object> auditInfo = new HashMap<>();

        auditInfo.put("transferreddata_id", getPhysicalId(context));
        auditInfo.put("transferreddata_label", this.getInfo(context, "attribute[Title]"));
        auditInfo.put("transferreddata_type", this.getInfo(context, DomainConstants.SELECT_TYPE));

        final String currentUser = context.getUser();
        
        // We didn't check if user is modeler so we have to check if person_id exists
        String personId = "";
        try {
            IX3DDrivePerson user = new X3DDrivePerson("");
            user.getPerson(context, currentUser);
            personId = user.getInfo(context, "attribute[PersonUniqueID]");
        } catch (Exception e) {
            // No Person found
            _log.error("No Person found", e);
        }

        
        auditInfo.put("transferrerdata_id", personId);
        auditInfo.put("transferrerdata_label", currentUser);
        
        
        final String ownedBy = this.getInfo(context, DomainConstants.SELECT_OWNER);

        // For OwnedBy we check if person exist or if it's just the same user
        if (!currentUser.equals(ownedBy)) {
            try {
                IX3DDrivePerson user = new X3DDrivePerson("");
                user.getPerson(context, ownedBy);
                personId = user.getInfo(context, "attribute[PersonUniqueID]");
            } catch (Exception e) {
                // No Person found
                _log.error("No Person found", e);
            }
        } 

        auditInfo.put("ownedby_id", personId);
        auditInfo.put("ownedby_label", ownedBy);
        
        return auditInfo;
    }
    /**
     * Links the node to the favorites node by Drive Favorite Content in a pushed context. The pop
     * runs once on either path, and any failure is rethrown as MatrixException.
     */
    public void addToFavorite(Context context, IX3DDriveFavoriteNode favorite) throws MatrixException {
        ContextUtil.pushContext(context);
        try {
            this.connect(context, "Drive Favorite Content", true, favorite);
        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
        
    }
    /**
     * 
     * {@inheritDoc}
     * @see com.lanvebex.drive.model.itf.IX3DDriveNode#removeFromFavorite(matrix.db.Context, com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode)
     */
    public void removeFromFavorite(Context context, IX3DDriveFavoriteNode favorite) throws MatrixException {
        // Unlinks Drive Favorite Content from the favorites node, with the same push, single pop
        // and rethrow pattern as addToFavorite.
        ContextUtil.pushContext(context);
        try {
            this.disconnect(context, "Drive Favorite Content", true, favorite);
        } catch (Exception e) {
            ContextUtil.popContext(context);
            throw new MatrixException(e);
        }
        ContextUtil.popContext(context);
    }

}
