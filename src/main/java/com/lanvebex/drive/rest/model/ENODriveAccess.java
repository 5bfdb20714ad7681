/*
 * Grants, changes or revokes one person's sharing right on a drive content node through the
 * access-rights authoring services, then sends user and system notifications about it. Each of
 * add, edit and remove first copies the request map into instance fields (the target person id,
 * the access right and the expand flag), and shareObject, unshareObject and getShareObjects read
 * those fields, so parsing must come before any sharing call. getShareObjects decides the set of
 * object ids touched: only the given id, or every id from a CAD expansion when expand is on.
 * Grants and revocations run in one update transaction that is committed before notifications go
 * out. Any failure aborts it and rethrows.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.matrixone.apps.domain.util.ContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Instances are stateful: fields set by one call stay set for later calls on the same object
 * unless the next map overrides them.
 */
public class  ENODriveAccess extends ENODriveAccessAdaptor
{
    /**
     * When true, getShareObjects shares or unshares every id from the CAD expansion instead of the
     * single id. It is only assigned when the map has an "expand" key, so otherwise it keeps its
     * previous value.
     */
    private boolean _withExpand = false;

    public ENODriveAccess( Context iContext)
    {
        super( iContext);
    }

    /*
     * Sharing a file/folder to some people
     */
    public String add(Map iMap) throws MatrixException
    {
        // Stays empty when the map has no "physicalid" key, which makes the guard below skip all
        // work and return null.
        String lObjectId = "";
        HttpServletRequest lRequest = null;
        String lMessage = "";
        boolean lWithactions = false;

        // Unknown keys are ignored, and each value is cast to the type expected for its key. For
        // "expand", Boolean.parseBoolean yields true only for "true" in any case; for
        // "withactions", a null value gives false.
        for (String lKey : (Set<String>) iMap.keySet())
        {
            if ("physicalid".equals( lKey))
            {
                lObjectId = (String) iMap.get( lKey);
            }
            else if ("id".equals( lKey))
            {
                // The "id" entry is the person to share to; shareObject passes it as the only
                // entry of the login list.
                _physicalid = (String) iMap.get( lKey);
            }
            else if ("email".equals( lKey))
            {
                _email = (String) iMap.get( lKey);
            }
            else if ("expand".equals( lKey))
            {
                _withExpand = Boolean.parseBoolean( (String) iMap.get( lKey));
            }
            else if ("accessright".equals( lKey))
            {
                // The parsed right is granted on every shared object and also goes into the share
                // notification.
                _accessright = ENODriveServices.getAccessRightFromString( (String) iMap.get( lKey));
            }
            else if ("message".equals( lKey))
            {
                lMessage = (String) iMap.get( lKey);
            }
            else if ("request".equals( lKey))
            {
                lRequest = (HttpServletRequest) iMap.get( lKey);
            }
            else if ("withactions".equals( lKey))
            {
                lWithactions = "TRUE".equalsIgnoreCase( (String) iMap.get( lKey));
            }
        }
        _trace.debug( "Object ID : " + lObjectId);
        _trace.debug( "People ID : " + _physicalid);
        _trace.debug( "Email : " + _email);

        final IX3DDriveNodeFactory lNodeFactory = X3DDriveFactoryService.getNodeFactory();

        // Work proceeds only with an object id plus either a person id or an email; otherwise the
        // method returns null.
        if (null != lObjectId && !lObjectId.isEmpty() && (!_physicalid.isEmpty() || !_email.isEmpty()))
        {
            // The share target is resolved from the servlet request. Its name is compared with the
            // owner and used as the notification recipient.
            final IX3DDrivePerson lCurrentPerson = getPerson( lRequest);
            IX3DDriveNode lNode = lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, lObjectId);

            // Owner, title and type are read before the update transaction starts. The owner
            // decides whether the share is skipped, the title and type feed the reshare notice,
            // and the owner also sets the owner flag for getActions.
            lNode.open( _context);
            String lSourceOwnerLogin = lNode.getInfo( _context, "owner");
            String lSourceTitle = lNode.getInfo( _context, "attribute[Title]");
            String lNodeType = lNode.getInfo( _context, "type");
            // Ends any transaction still open after the reads, so that start(true) below can open
            // a fresh update transaction.
            if (_context.isTransactionActive())
            {
                _context.commit();
            }

            _trace.debug( "Do the share");

            try
            {
                final String lShareToLogin = lCurrentPerson.getName();
                EAccessRight lNodeAccessRight = EAccessRight.none;
                // Sharing to the node's own owner does nothing and returns null before any
                // transaction is started.
                if (lSourceOwnerLogin.equalsIgnoreCase( lShareToLogin))
                {
                    return null;
                }

                // Everything from here to the commit is one update transaction; shareObject grants
                // _accessright on each object from getShareObjects.
                _context.start( true);
                shareObject( lObjectId);
                _trace.debug( "Share is done");
                if (lWithactions)
                {
                    // The session user's own computed right on the node is read inside the
                    // transaction and passed to getActions afterwards.
                    lNodeAccessRight = ENODriveServices.getCalculatedAccessRight( _context, lNode);
                }
                String lNodeLogin = lNode.getDriveOwner( _context);
                // Committing first means notifications describe a share that is already stored.
                _context.commit();
                _trace.debug( "Commit is done");
                // Send notification
                sendNotification( false, lCurrentPerson, lNode, _accessright, lMessage);

                // Send a notification to the owner to inform the file was reshared
                //
                sendReshareNotificationToOwner( lNodeLogin, lSourceTitle, lObjectId, "DriveFile".equalsIgnoreCase( lNodeType));

                // One system notification is sent per shared object, all addressed to the same
                // single login. getShareObjects runs again here, so with expand on the CAD
                // expansion is repeated.
                StringList lLoginsShared = new StringList();
                lLoginsShared.add( lCurrentPerson.getName());
                Collection<String> lSharedObjectIds = getShareObjects( lObjectId);
                for (String lSharedObjectId : lSharedObjectIds)
                {
                    sendSystemNotif( lLoginsShared, lSharedObjectId, "shared", lMessage);
                }
                // getBasics fills the person fields that getJson returns; getActions then fills
                // the action map from the session user's right.
                this.getBasics( _context, lCurrentPerson);
                if (lWithactions)
                {
                    // The owner flag is a case-insensitive comparison of the session user with the
                    // owner read earlier.
                    this.getActions( lNodeAccessRight, _context.getUser().equalsIgnoreCase( lSourceOwnerLogin));
                }
                lCurrentPerson.close( _context);
                lNode.close( _context);
            }
            catch (XDriveDuplicatedCADException e1)
            {
                // The duplicated-CAD exception is rethrown unchanged after the abort, while other
                // failures are wrapped in MatrixException below, so callers can tell the two
                // apart.
                _trace.error( "Fail to share", e1);
                _context.abort();
                throw e1;
            }
            catch (Exception e)
            {
                _trace.error( "Fail to share", e);
                _context.abort();
                throw new MatrixException( (Throwable) e);
            }
            // On success the result is the id of the person the object was shared to.
            return _physicalid;
        }

        return null;
    }

    /**
     * Send a notification to the person the object is shared with
     * 
     * @param iChangeAccess : if this command is used for change access
     * @param iShareTo : the people to share
     * @param iObject : the object shared
     * @param iAccessRight : the new access right
     * @param iMessage : the custom message on the notification
     */
    private boolean sendNotification(boolean iChangeAccess, final IX3DDrivePerson iShareTo, final IX3DDriveNode iObject, EAccessRight iAccessRight,
            String iMessage)
    {

        // Stays false whenever the method returns early, so the result only reports a notification
        // that was actually sent.
        boolean lRet = false;
        String lShareToLogin = "";

        try
        {
            lShareToLogin = iShareTo.getName();
        }
        catch (Exception e1)
        {
            _trace.error( "Not finding people", e1);
            return lRet;
        }

        // Discard notif if share to == current user
        if (lShareToLogin != null && lShareToLogin.equalsIgnoreCase( _context.getUser()))
        {
            return lRet;
        }

        String lObjectTitle = "";
        String lObjectURL = "";
        String lObjectId = "";
        boolean isDriveFile = false;

        // If reading the node fails, title and id stay empty and isDriveFile stays false, yet the
        // notification is still built and sent.
        try
        {
            // Get object information
            StringList lSelects = new StringList( 3);
            lSelects.add( "attribute[Title]");
            lSelects.add( "type");
            lSelects.add( "physicalid");

            Map<String, Object> lInfo = iObject.getInfo( _context, lSelects);
            lObjectTitle = (String) lInfo.get( "attribute[Title]");

            String lType = (String) lInfo.get( "type");
            lObjectId = (String) lInfo.get( "physicalid");
            // The type is lowercased with the context locale and then compared ignoring case, so
            // "DriveFile" becomes "drivefile" and still matches.
            isDriveFile = "DriveFile".equalsIgnoreCase( lType.toLowerCase( _context.getLocale()));

        }
        catch (Exception e)
        {
            _trace.error( "Object not found", e);
        }

        // The object link in the notification is just the physical id.
        lObjectURL = lObjectId;
        String lSharedMessage = iMessage;
        if (null != lSharedMessage)
        {
            // An empty message is replaced by a blank, otherwise it is quoted
            if ("".equals( lSharedMessage))
            {
                lSharedMessage = " ";
            }
            else
            {
                lSharedMessage = "'" + lSharedMessage + "'";
            }

        }
        JsonObject lJson = null;
        // A change of access sends a message carrying the new right as a string; a new share sends
        // the plain share message.
        if (iChangeAccess)
        {
            String lNewAccess = ENODriveServices.getStringFromAccessRight( iAccessRight);
            // Get json for this notification
            lJson = ENODriveNotificationServices.createChangeAccessMessage( _context, lShareToLogin, lObjectTitle, lNewAccess, lObjectURL, isDriveFile,
                    lSharedMessage);
        }
        else
        {
            // Get json for this notification
            lJson = ENODriveNotificationServices.createShareMessage( _context, lShareToLogin, lObjectTitle, lObjectURL, isDriveFile, lSharedMessage);
        }

        // Send this notification
        lRet = ENODriveNotificationServices.sendSingleNotification( _context, lJson.toString());

        // Returns whatever sendSingleNotification reports; edit and add ignore the value.
        return lRet;
    }

    /*
     * Edit sharing access for a People on a file/folder
     */
    @Override
    public boolean edit(Map iMap) throws MatrixException
    {
        // Same parsing as add, except that email and request are not read, because the person
        // comes from the "id" entry.
        String lObjectId = "";
        String lMessage = "";
        boolean lWithactions = false;

        for (String lKey : (Set<String>) iMap.keySet())
        {
            if ("physicalid".equals( lKey))
            {
                lObjectId = (String) iMap.get( lKey);
            }
            else if ("id".equals( lKey))
            {
                _physicalid = (String) iMap.get( lKey);
            }
            else if ("expand".equals( lKey))
            {
                _withExpand = Boolean.parseBoolean( (String) iMap.get( lKey));
            }
            else if ("accessright".equals( lKey))
            {
                _accessright = ENODriveServices.getAccessRightFromString( (String) iMap.get( lKey));
            }
            else if ("message".equals( lKey))
            {
                lMessage = (String) iMap.get( lKey);
            }
            else if ("withactions".equals( lKey))
            {
                lWithactions = "TRUE".equalsIgnoreCase( (String) iMap.get( lKey));
            }
        }

        if (!lObjectId.isEmpty() && !_physicalid.isEmpty())
        {
            try
            {
                final IX3DDriveNodeFactory lNodeFactory = X3DDriveFactoryService.getNodeFactory();
                // Unlike add, the person is loaded from _physicalid, not resolved from the servlet
                // request.
                IX3DDrivePerson lCurrentPerson = (IX3DDrivePerson) lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, _physicalid);
                IX3DDriveNode lNode = lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, lObjectId);
                // The transaction is started before opening the person and the node, so the reads
                // and the new grant share one transaction.
                _context.start( true);
                lCurrentPerson.open( _context);
                lNode.open( _context);
                EAccessRight lNodeAccessRight = EAccessRight.none;

                int lSharedOid = 0;

                // The same grant call as add, applied with the new _accessright to each object
                // from getShareObjects.
                shareObject( lObjectId);

                // Here the owner is read inside the transaction, and the actions are computed
                // before the commit.
                if (lWithactions)
                {
                    String lNodeOwnerLogin = lNode.getInfo( _context, "owner");
                    boolean lIsOwner = _context.getUser().equalsIgnoreCase( lNodeOwnerLogin);
                    lNodeAccessRight = ENODriveServices.getCalculatedAccessRight( _context, lNode);
                    this.getActions( lNodeAccessRight, lIsOwner);
                }

                // Send a notification to the owner to inform the access of another people was changed
                //
                String lSourceTitle = lNode.getInfo( _context, "attribute[Title]");
                String lNodeType = lNode.getInfo( _context, "type");
                String lNodeOwner = lNode.getDriveOwner( _context);
                // Title, type and drive owner are read before this commit because the
                // notifications after it need them.
                _context.commit();

                // Send a custom notification
                this.sendNotification( true, lCurrentPerson, lNode, _accessright, lMessage);
                // The owner only receives this notice when the owner is not the session user; the
                // adaptor checks that.
                this.sendChangedAccessNotificationToOwner( lNodeOwner,lSourceTitle, lObjectId, "DriveFile".equalsIgnoreCase( lNodeType));

                // Complete information on this set on people
                this.getBasics( _context, lCurrentPerson);

                StringList lLoginsShared = new StringList();
                lLoginsShared.add( lCurrentPerson.getName());
                Collection<String> lSharedObjectIds = getShareObjects( lObjectId);
                for (String lSharedObjectId : lSharedObjectIds)
                {
                    // The "editshare" event goes out without a custom message.
                    sendSystemNotif( lLoginsShared, lSharedObjectId, "editshare");
                }
                lCurrentPerson.close( _context);
                lNode.close( _context);
                return true;
            }
            catch (XDriveDuplicatedCADException e1)
            {
                _trace.error( "Fail to share", e1);
                _context.abort();
                throw e1;
            }
            catch (Exception e)
            {
                _trace.error( "Fail to share", e);
                _context.abort();
                throw new MatrixException( (Throwable) e);
            }
        }
        return false;
    }

    /*
     * Remove a file/folder to a People in sharing
     */
    @Override
    public boolean remove(Map iMap) throws MatrixException
    {
        // Only the object id, the person id and the expand flag are read; any other key is
        // ignored.
        String lObjectId = "";

        for (String lKey : (Set<String>) iMap.keySet())
        {
            if ("physicalid".equals( lKey))
            {
                lObjectId = (String) iMap.get( lKey);
            }
            else if ("id".equals( lKey))
            {
                _physicalid = (String) iMap.get( lKey);
            }
            else if ("expand".equals( lKey))
            {
                _withExpand = Boolean.parseBoolean( (String) iMap.get( lKey));
            }
        }

        if (!lObjectId.isEmpty() && !_physicalid.isEmpty())
        {
            try
            {
                final IX3DDriveNodeFactory lNodeFactory = X3DDriveFactoryService.getNodeFactory();
                IX3DDrivePerson lCurrentPerson = (IX3DDrivePerson) lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, _physicalid);
                IX3DDriveNode lNode = lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, lObjectId);

                _context.start( true);
                lCurrentPerson.open( _context);
                lNode.open( _context);

                // Revokes the right on every object, then removes from the person's drive those
                // objects where no right remains, all before the commit.
                this.unshareObject( lObjectId, lCurrentPerson);
                _context.commit();
                StringList lLoginsShared = new StringList();
                lLoginsShared.add( lCurrentPerson.getName());
                Collection<String> lSharedObjectIds = getShareObjects( lObjectId);
                for (String lSharedObjectId : lSharedObjectIds)
                {
                    // Each object that was unshared gets an "unshared" system event for the
                    // removed person.
                    sendSystemNotif( lLoginsShared, lSharedObjectId, "unshared");
                }
                lCurrentPerson.close( _context);
                lNode.close( _context);

                return true;
            }
            catch (XDriveDuplicatedCADException e1)
            {
                _trace.error( "Fail to share", e1);
                _context.abort();
                throw e1;
            }
            catch (Exception e)
            {
                _trace.error( "Fail to share", e);
                _context.abort();
                throw new MatrixException( (Throwable) e);
            }
        }
        return false;
    }

    /**
     * Share from ECM API the object and children
     * 
     * @param iObjectId : container to share
     * @throws Exception
     */
    private void shareObject(final String iObjectId) throws Exception
    {
        // The login list holds only _physicalid, so one call grants to a single person. With
        // expand off, only iObjectId is shared.
        IAccessRightsAuthoringServices lAccessRightsAuthoringServices = AccessRightsServicesProvider.getAccessRightsAuthoringServices();
        List<String> lLogins = new ArrayList<String>();
        lLogins.add( _physicalid);
        Collection<String> lSharedObjects = getShareObjects( iObjectId);

        for (String lSharedObject : lSharedObjects)
        {
            lAccessRightsAuthoringServices.shareObject( _context, lSharedObject, lLogins, _accessright);
        }
    }

    /**
     * Unshare from ECM API the object and children, then remove from the drive of the person the objects no longer shared
     * 
     * @param iObjectId : container to unshare
     * @param iPerson : the person on which we remove
     * @throws Exception
     */
    private void unshareObject(final String iObjectId, IX3DDrivePerson iPerson) throws Exception
    {
        IAccessRightsAuthoringServices lAccessRightsAuthoringServices = AccessRightsServicesProvider.getAccessRightsAuthoringServices();
        List<String> lLogins = new ArrayList<String>();
        lLogins.add( _physicalid);
        // The set is copied into a list because removeAllFromDrive pairs each id with the right
        // returned for it by index, which needs a fixed order.
        List<String> lSharedObjects = new ArrayList<String>( getShareObjects( iObjectId));

        for (String lSharedObject : lSharedObjects)
        {
            lAccessRightsAuthoringServices.unshareObject( _context, lSharedObject, lLogins);
        }
        // Runs after all revocations, so the rights it checks already reflect them.
        removeAllFromDrive( lSharedObjects, iPerson);

    }

    /**
     * Get all objects shared
     * 
     * @param iObjectId
     * @return All objects shared
     * @throws Exception
     */
    private Collection<String> getShareObjects(final String iObjectId) throws Exception
    {

        // A HashSet merges any duplicate ids that the expansion returns.
        Collection<String> lSharedObjects = new HashSet<String>();
        if (_withExpand)
        {
            try
            {
                ENOCSSearchServices lService = new ENOCSSearchServices( _context);
                X3DDriveCADServices lCADservices = new X3DDriveCADServices( lService);

                // The first element of the result array is taken as the collection of ids to
                // share; the other elements are not used.
                Object[] lCADfile = lCADservices.expandCADFile( iObjectId);

                lSharedObjects = (Collection<String>) lCADfile[0];
            }
            catch (XDriveDuplicatedCADException e)
            {
                // The duplicated-CAD case is passed up so the caller aborts the transaction. Any
                // other expansion failure falls back to sharing just the given id.
                throw e;
            }
            catch (Exception e)
            {
                lSharedObjects.add( iObjectId);
            }
        }
        else
        {
            lSharedObjects.add( iObjectId);
        }
        return lSharedObjects;
    }

    /**
     * Remove from the drive of the person the objects that are no longer shared to him
     * 
     * @param iToBeRemoved : List of objects that should be "revoked"
     * @param iPerson : the person on which we remove
     * @throws MatrixException
     */
    private void removeAllFromDrive(List<String> iToBeRemoved,IX3DDrivePerson iPerson) throws Exception
    {
        // Pushes the context so the rights lookup and the drive removals run under it. It is
        // popped on both the success path and the failure path.
        ContextUtil.pushContext( _context);
        try
        {
           // The person's login is both the key for the rights lookup and the drive the nodes are
           // removed from.
           String lShareLogin = iPerson.getName();

            // check if the nodes are still shared to the person
            List<EAccessRight> lAccessRightsOfIDsOnObject = AccessRightsServicesProvider.getAccessRightsNavigationServices()
                    .getSharingAccess( _context, lShareLogin, iToBeRemoved);

            StringList lListToBeDisconnected = new StringList();
            // The rights list is read by the same index as the ids. For example, ids [A, B] with
            // rights [read, none] disconnect only B.
            for (int i=0; i<iToBeRemoved.size(); i++) {
                EAccessRight lStatus = lAccessRightsOfIDsOnObject.get( i);
                
                // A missing right counts the same as none, so that object leaves the drive too.
                if (null == lStatus || EAccessRight.none.equals(lStatus))
                    lListToBeDisconnected.add( iToBeRemoved.get( i));
            }
            
            // Drive nodes are only loaded when at least one object has lost all access.
            if ( ! lListToBeDisconnected.isEmpty())
            {
                final IX3DDriveNodeFactory lNodeFactory = X3DDriveFactoryService.getNodeFactory();

                StringList lLogins = new StringList();
                lLogins.add( lShareLogin);
                IX3DDriveNode lNode;
                // Each node is opened, removed from this single person's drive, and closed one at
                // a time.
                for (Iterator lIterator = lListToBeDisconnected.iterator(); lIterator.hasNext();)
                {
                    String lObjectId = (String) lIterator.next();
                    lNode = lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, lObjectId);
                    lNode.open( _context);
                    lNode.removeFromDrives( _context, lLogins);
                    lNode.close( _context);
                }
            }
        }
        catch (Exception e)
        {
            // The pop comes before wrapping, so the context is restored even when the removal
            // fails.
            ContextUtil.popContext( _context);
            throw new MatrixException( (Throwable) e);
        }
        ContextUtil.popContext( _context);
    }
}
