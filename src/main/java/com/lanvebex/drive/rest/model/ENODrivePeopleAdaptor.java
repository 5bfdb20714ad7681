/*
 * Holds one person's identity fields and turns them into JSON. The fields start empty and are
 * filled in one of two ways: setInformations copies them from a ready map, or get opens the person
 * node from a physical id or a login and copies its attributes through getBasics. getPerson finds
 * or invites a person from the email when no physical id is known, and writes the found physical
 * id back into the object. edit and remove do nothing and return false.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class ENODrivePeopleAdaptor implements X3DENOIPeople {
    /**
     * The empty string means "not known" for these fields, and get and getPerson test for it to
     * choose how to find the person.
     */
    protected String _physicalid;
    protected String _id;
    protected String _fullname;
    protected String _firstname;
    protected String _lastname;
    protected String _email;
    protected Context _context;

    protected static final XLogger _trace = XLoggerFactory
            .getXLogger(ENODrivePeopleAdaptor.class);

    public ENODrivePeopleAdaptor(Context iContext) {
        _context = iContext;
        _physicalid = "";
        _id = "";
        _fullname = "";
        _firstname = "";
        _lastname = "";
        _email = "";
    }

    public JsonObjectBuilder getJson() {
        return getJson(new StringList(), false);
    }

    @Override
    public JsonObjectBuilder getJson(StringList iFields, boolean iOnlyResult) {
        JsonObjectBuilder wJsonReturn = Json.createObjectBuilder();
        wJsonReturn.add("id", _physicalid);
        wJsonReturn.add("login", _id);
        wJsonReturn.add("name", _fullname);
        wJsonReturn.add("fname", _firstname);
        wJsonReturn.add("lname", _lastname);
        wJsonReturn.add("email", _email);
        return wJsonReturn;
    }

    @Override
    public void setInformations(Map iMap) {
        for (Object wKey: iMap.keySet()) {
            if ("login".equals(wKey)) {
                _id = (String) iMap.get("login");
            } else if ("id".equals(wKey)) {
                _physicalid = (String) iMap.get("id");
            } else if ("name".equals(wKey)) {
                _fullname = (String) iMap.get("name");
            } else if ("fname".equals(wKey)) {
                _firstname = (String) iMap.get("fname");
            } else if ("lname".equals(wKey)) {
                _lastname = (String) iMap.get("lname");
            } else if ("email".equals(wKey)) {
                _email = (String) iMap.get("email");
            }
        }
    }

    /**
     * Returns this when a person node was read. It returns null when neither id nor login is set
     * or when reading fails. The physical id wins over the login when both are given.
     */
    public X3DENOIJsonObj get(Map iMap) {
        String wFileId = "";
        for (Object wKey: iMap.keySet()) {
            if ("physicalid".equals(wKey))
            {
                wFileId = (String) iMap.get(wKey);
            } else if ("login".equals(wKey))
            {
                _id = (String) iMap.get(wKey);
            } else if ("id".equals(wKey))
            {
                _physicalid = (String) iMap.get(wKey);
            }
        }
        IX3DDriveNodeFactory wNodeFactory = X3DDriveFactoryService.getNodeFactory();
        IX3DDrivePerson wNode = null;
        try
        {
            _context.start(false);
            if ( !"".equals(_physicalid)) {
                wNode = (IX3DDrivePerson) wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, _physicalid);
                wNode.open(_context);
            } else if ( !"".equals(_id)) {
                // With only a login, a node is created with an empty id and getPerson looks the
                // person up by that login.
                wNode = (IX3DDrivePerson) wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, "");
                wNode.getPerson(_context, _id);
            } else {
                ENODriveServices.abortTransaction(_context);
                return null;
            }
            getBasics(_context, wNode);
            
            // Without "physicalid" the transaction is aborted, and with one it is committed; both
            // paths return this.
            if ("".equals(wFileId)) {
                ENODriveServices.abortTransaction(_context);
                return this;
            }
            _context.commit();
            return this;
        } catch (Exception e) {
            ENODriveServices.abortTransaction(_context);
            return null;
        }

    }

    public boolean edit(Map iMap) throws MatrixException {
        return false;
    }

    public boolean remove(Map iMap) throws MatrixException {
        return false;
    }

    public String getLogin() {
        return _id;
    }

    public String getName() {
        return _fullname;
    }

    public String getEmail() {
        return _email;
    }

    /**
     * Requests the physical id, name and three attributes and copies each one into its matching
     * field. The full name is first and last name joined by a space, so "Ada" and "Lovelace" give
     * "Ada Lovelace". If getInfo returns null, every field keeps its previous value.
     */
    protected void getBasics(Context iContext, IX3DDrivePerson iNode) throws FrameworkException
    {
        StringList wSelectables = new StringList(3);
        wSelectables.add("physicalid");
        wSelectables.add("attribute[First Name]");
        wSelectables.add("attribute[Last Name]");
        wSelectables.add("attribute[Email Address]");
        wSelectables.add("name");
        String wResValue;
        String wResField;
        
        Map wRes = iNode.getInfo(_context, wSelectables);
        if (wRes != null) {
            for (Object wKey: wRes.entrySet()) {
                wResField = (String)((Map.Entry)wKey).getKey();
                wResValue = (String)((Map.Entry)wKey).getValue();
                if ("physicalid".equals(wResField)) {
                    _physicalid = wResValue;
                } else if ("attribute[First Name]".equals(wResField)) {
                    _firstname = wResValue;
                } else if ("attribute[Last Name]".equals(wResField)) {
                    _lastname = wResValue;
                } else if ("attribute[Email Address]".equals(wResField)) {
                    _email = wResValue;
                } else if ("name".equals(wResField)) {
                    _id = wResValue;
                }
            }
            _fullname = _firstname + " " + _lastname;
        }
    }
    
    /**
     * With a physical id, the node is opened and returned. Without one, the person is looked up by
     * _email and, if none is found and ENODriveServices.doInvitePeople allows it, invited; a
     * failed invitation counts as not found. Null comes back when no person results; otherwise
     * _physicalid is set from the found person, so later calls take the first branch.
     */
    protected IX3DDrivePerson getPerson(HttpServletRequest iRequest) throws MatrixException {
        IX3DDrivePerson wPerson;
        IX3DDriveNodeFactory wNodeFactory = X3DDriveFactoryService.getNodeFactory();

        wPerson = (IX3DDrivePerson) wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, _physicalid);
        if (_physicalid.isEmpty())
        {
            wPerson = wPerson.getPersonFromEmail(_context, _email);
            if ((null == wPerson) && ENODriveServices.doInvitePeople(_context))
            {
                try
                {
                    wPerson = ENODriveServices.invitePeopleOnDrive(_context, iRequest, _email);
                } catch (MatrixException iExc) {
                    wPerson = null;
                }
            }
            if (null == wPerson)
            {
                return null;
            }
            _physicalid = wPerson.getInfo(_context, "physicalid"); 
        } else {
            wPerson.open(_context);
        }
        return wPerson;
    }
}
