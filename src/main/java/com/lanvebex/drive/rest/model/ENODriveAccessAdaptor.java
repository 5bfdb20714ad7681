package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Adds the access right and the allowed share actions to the person JSON, and holds the common
 * notification helpers used by the access REST operations.
 */
public abstract class ENODriveAccessAdaptor extends ENODrivePeopleAdaptor
{
    
    protected EAccessRight _accessright;

    /**
     * Maps each action name to whether it is enabled. Only enabled ones are serialized, and it is
     * filled by getActions.
     */
    protected Map<String, Boolean> _actions;

    public ENODriveAccessAdaptor (Context iContext)
    {
        super( iContext);
        _accessright = EAccessRight.none;
        _actions = new HashMap<String, Boolean>();
    }

    @Override
    public JsonObjectBuilder getJson()
    {
        return getJson( new StringList(), false);
    }

    @Override
    public JsonObjectBuilder getJson(final StringList iSelect, final boolean iWithClassdata)
    {
        JsonObjectBuilder lJsonBuilder = super.getJson( iSelect, iWithClassdata);

        // Access right
        lJsonBuilder.add( "accessright", ENODriveServices.getStringFromAccessRight( _accessright));

        //Addition of actions
        if(! _actions.isEmpty()) { 
            JsonArrayBuilder lArrayBuilder = Json.createArrayBuilder();

            _actions.forEach( (iVerb, iOk) -> {
                if( iOk)
                {
                    lArrayBuilder.add( iVerb);
                }
            });
            lJsonBuilder.add( "actions", lArrayBuilder);
        }

        return lJsonBuilder;

    }

    @Override
    public void setInformations(Map iMap)
    {
        for (String lKey : (Set<String>) iMap.keySet())
        {
            if ("login".equals( lKey))
            {
                _id = (String) iMap.get( "login");
            }
            else if ("id".equals( lKey))
            {
                _physicalid = (String) iMap.get( "id");
            }
            else if ("name".equals( lKey))
            {
                _fullname = (String) iMap.get( "name");
            }
            else if ("fname".equals( lKey))
            {
                _firstname = (String) iMap.get( "fname");
            }
            else if ("lname".equals( lKey))
            {
                _lastname = (String) iMap.get( "lname");
            }
            else if ("email".equals( lKey))
            {
                _email = (String) iMap.get( "email");
            }
            else if ("accessright".equals( lKey))
            {
                // Unlike the REST operations, which parse a string, this expects an EAccessRight
                // instance already in the map; any other type throws ClassCastException.
                _accessright = (EAccessRight) iMap.get( "accessright");
            }
        }

    }

    /**
     * Resolves the person by physical id first and login second, and returns null when neither is
     * given or anything fails. Without an object id, it returns the person with no access right.
     */
    @Override
    public X3DENOIJsonObj get(Map iMap)
    {
        String lObjectId = "";

        for (String lKey : (Set<String>) iMap.keySet())
        {
            if ("physicalid".equals( lKey))
            {
                lObjectId = (String) iMap.get( lKey);
            }
            else if ("login".equals( lKey))
            {
                _id = (String) iMap.get( lKey);
            }
            else if ("id".equals( lKey))
            {
                _physicalid = (String) iMap.get( lKey);
            }
        }

        // Get people from physical id or login
        final IX3DDriveNodeFactory lNodeFactory = X3DDriveFactoryService.getNodeFactory();

        IX3DDrivePerson lPeople = null;
        try
        {
            // This is a read-only transaction. Every early exit aborts it, and the normal path
            // commits it.
            _context.start( false);
            if (!"".equals( _physicalid))
            {
                lPeople = (IX3DDrivePerson) lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, _physicalid);
                lPeople.open( _context);
            }
            else if (!"".equals( _id))
            {
                lPeople = (IX3DDrivePerson) lNodeFactory.getDriveNode( _context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, "");
                lPeople.getPerson( _context, _id);
            }
            else
            {
                ENODriveServices.abortTransaction( _context);
                return null;
            }
            this.getBasics( _context, lPeople);

            if ("".equals( lObjectId))
            {
                ENODriveServices.abortTransaction( _context);
                return (X3DENOIJsonObj) this;
            }

            // Get the shares
            Map<String, EAccessRight> lShareToList = AccessRightsServicesProvider.getAccessRightsNavigationServices()
                    .getUsersGrantedOnObject( _context, lObjectId);
            
            _context.commit();

            // Keeps the previous _accessright, none by default, when this person has no grant on
            // the object.
            if (lShareToList.containsKey( _physicalid))
            {
                // Get the access right of this people
                _accessright = lShareToList.get( _physicalid);
            }

            return (X3DENOIJsonObj) this;
        }
        catch (Exception e)
        {
            ENODriveServices.abortTransaction( _context);
        }
        return null;
    }

    /**
     * Send a notification to the owner, to inform the node was shared for the second time to another people
     *
     * @param iNodeLogin : owner
     * @param iSourceTitle : source document's title
     * @param iObjectId : ID of the source document
     * @param iIsDocumentFile : boolean to know if the file in notification is a document or a folder
     */
    protected void sendReshareNotificationToOwner(String iNodeLogin, String iSourceTitle, String iObjectId, boolean iIsDocumentFile)
    {
        JsonObject lJson;
        // Notification to send to node owner to indicate a re-share
        if( ! _context.getUser().equals( iNodeLogin))
        {
            lJson = ENODriveNotificationServices.createReshareMessageForOwner( _context, iNodeLogin, iSourceTitle, iObjectId, iIsDocumentFile);
            ENODriveNotificationServices.sendSingleNotification( _context, lJson.toString());
        }
    }

    /**
     * Send a notification to the owner, to inform the access of another people on his document/folder was changed
     *
     * @param iNodeLogin : owner
     * @param iSourceTitle : the name of the owner's document
     * @param iObjectId : physical id of source document
     * @param iIsDocumentFile : true, if the file is a document. otherwise, it is a folder
     */
    protected void sendChangedAccessNotificationToOwner(String iNodeLogin, String iSourceTitle, String iObjectId, boolean iIsDocumentFile)
    {
        JsonObject lJson;
        // Notification to send to node owner to indicate a change of access
        if( ! _context.getUser().equals( iNodeLogin))
        {
            lJson = ENODriveNotificationServices.createChangedAccessMessageForOwner( _context, iNodeLogin, iSourceTitle, iObjectId, iIsDocumentFile);
            ENODriveNotificationServices.sendSingleNotification( _context,  lJson.toString());
        }
    }


    /**
     * Send a system notification, to inform new shares for exemple.
     *
     * @param iLoginToShared : login sharedTo
     * @param iObjectId : physical ID of node shared
     * @param iEventName : event of notif
     */
    protected void sendSystemNotif(StringList iLoginToShared, String iObjectId, String iEventName)
    {
        sendSystemNotif( iLoginToShared, iObjectId, iEventName, null);
    }

    /**
     * Send a system notification, to inform new shares for exemple.
     *
     * @param iLoginToShared : login sharedTo
     * @param iObjectId : physical ID of node shared
     * @param iEventName : event of notif
     * @param iMessageToIncludeInNotification : custom message to add
     */
    protected void sendSystemNotif(StringList iLoginToShared, String iObjectId, String iEventName, String iMessageToIncludeInNotification)
    {
        // Failures are logged and swallowed, so a system notification never fails the share
        // operation that called it.
        try
        {
            Map<String, String> lMapNode = new HashMap<String, String>();
            lMapNode.put( "physicalid", iObjectId);

            ENODriveBOAdaptor lAdaptor = (ENODriveBOAdaptor) ENODriveObjectFactory.createBusinessObject( _context, lMapNode);
            lAdaptor.get( lMapNode);
            
            Map<String, String> lMapMessage = null;
            // A null message sends null options, not a map with a null entry.
            if(null != iMessageToIncludeInNotification ){
                lMapMessage = new HashMap<String, String>();
                lMapMessage.put( "message", iMessageToIncludeInNotification);
            }
            lAdaptor.sendSystemNotif( iLoginToShared, iEventName, lMapMessage);
        }
        catch (Exception e)
        {
            _trace.error( "Sending System notif for " + iEventName + " object " + iObjectId + " failed.", e);
        }
    }

    /**
     * Fills _actions for the current user (with right iOwnedAccessRight) acting on the person _id
     * (who holds _accessright). Only the owner or holders of a *_share right get edit, read or
     * remove on others. Anyone may always remove their own share.
     */
    public void getActions(EAccessRight iOwnedAccessRight, final boolean iIsOwner )
    {
        boolean lEnableRead = false;
        boolean lEnableReshare = false;
        boolean lEnableEdit = false;
        boolean lEnableRemove = false;
        boolean lNoReshare = false;
        boolean lIsRawRights = (iIsOwner || iOwnedAccessRight==EAccessRight.edit_share || iOwnedAccessRight==EAccessRight.read_share);
        boolean lIsReShare =  (_accessright==EAccessRight.edit_share || _accessright==EAccessRight.read_share);

        if( lIsRawRights)
        {
            // Reshare is offered only to the owner, and only while the target does not already
            // have a sharing right.
            lEnableReshare = iIsOwner && ( ! lIsReShare);
        }

        if (_context.getUser().equalsIgnoreCase( _id))
        {
            lEnableRemove =true;
        }
        else
        {
            if (lIsRawRights)
            {
                // This relies on the EAccessRight declaration order, where ordinal 3 and above
                // marks the higher rights. For example, an owner with ordinal 4 can raise a target
                // with ordinal 1, or lower a target with ordinal 3 to read.
                lEnableEdit = ((iOwnedAccessRight.ordinal()>=3) && (_accessright.ordinal()<3) );
                lEnableRead = (_accessright.ordinal()>=3);
                lEnableRemove = lIsRawRights;
                lNoReshare = (iIsOwner && lIsReShare);
            }
        }
        // Begin to fill Map
        _actions.put( "share.edit", lEnableEdit);
        _actions.put( "share.read", lEnableRead);
        _actions.put( "share.reshare", lEnableReshare);
        _actions.put( "share.noreshare", lNoReshare); // Remove re-share
        _actions.put( "share.remove", lEnableRemove);
    }
}
