/*
 * Tracks the ODE session marker stored on a drive file. get reads the ODE Session and Last Editor
 * attributes into fields. add stamps a new session id when the file has none. remove either clears
 * the session and deletes the iterations that match the file's Client Modified value, or creates a
 * new iteration. add and remove reuse get by putting the opened node under "DriveNode" in the
 * caller's map. get and remove only start and commit a transaction when none is active, so inside
 * add's transaction get neither commits nor aborts.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class X3DDriveODESession implements X3DENOIRest {

    /** Logger */
    protected static XLogger _log = XLoggerFactory.getXLogger(X3DDriveODESession.class);

    /** Physical id of the object */
    protected String _physicalid;

    /** People work on the same ODE session */
    protected String _session;

    /** Last editor of the object */
    protected String _lasteditor;

    /** Context for database connection */
    protected Context _context;

    /**
     * Constructor
     * 
     * @param context : Represents ENOVIA Context
     */
    public X3DDriveODESession(Context context) {
        // Fields start as empty strings rather than null, because JsonObjectBuilder.add rejects
        // null values and getJson may run before get or setInformations.
        _context = context;

        _physicalid = "";
        _session = "";
        _lasteditor = "";
    }

    /**
     * Get the instance of the object
     * 
     * @return json builder of the object
     */
    public JsonObjectBuilder getJson() {
        // Delegates with no fields and no expansion; the two-argument version does not read either
        // argument.
        return getJson(new StringList(), false);
    }

    /**
     * Get the instance of the object
     * 
     * @param fields List of field of the object that you want to return
     * @param expandChildren if you want to return children
     * @return json builder of the object
     */
    @Override
    public JsonObjectBuilder getJson(StringList fields, boolean expandChildren) {
        // Only the physical id and the session are written, the session under the key dockeytouse;
        // the last editor is never serialized.
        JsonObjectBuilder json = Json.createObjectBuilder();
        json.add("physicalid", _physicalid);
        json.add("dockeytouse", _session);
        return json;
    }

    /**
     * Set the json informations in the object
     * 
     * @param param
     */
    public void setInformations(Map param) {
        // Keys match case-insensitively, so "PhysicalId" also sets the id. Other keys are ignored,
        // and a non-String value for a matched key throws ClassCastException.
        for (String key : (Set<String>) param.keySet()) {
            if ("physicalid".equalsIgnoreCase(key)) {
                _physicalid = (String) param.get(key);
            } else if ("dockeytouse".equalsIgnoreCase(key)) {
                _session = (String) param.get(key);
            } else if ("lasteditor".equalsIgnoreCase(key)) {
                _lasteditor = (String) param.get(key);
            }
        }
    }

    /**
     * Get the value from ENOVIA
     * 
     * @param param Object me
     * @return the instance of the object
     */
    public X3DENOIJsonObj get(Map param) {
        boolean pushContext = false;

        IX3DDriveNode objDrive = null;

        // Unlike setInformations, key matching here is case-sensitive. If physicalid is absent,
        // the id left by an earlier call is kept.
        for (String key : (Set<String>) param.keySet()) {
            if ("DriveNode".equals(key)) {
                objDrive = (IX3DDriveNode) param.get(("DriveNode"));
            } else if ("physicalid".equals(key)) {
                _physicalid = (String) param.get(key);
            }
        }

        // Returns null without touching the database when no id is known.
        if (null == _physicalid || _physicalid.isEmpty()) {
            return null;
        }

        try {
            // Opens a read transaction (start(false)) only when the caller has none. When called
            // from add or remove, their transaction is reused, and committing or aborting it is
            // left to them.
            pushContext = !_context.isTransactionActive();
            if (pushContext) {
                _context.start(false);
            }

            // A node passed in by add or remove is already open; otherwise the id is looked up as
            // a drive file and opened here.
            if (null == objDrive) {
                objDrive = X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, _physicalid);
                objDrive.open(_context);
            }

            // Overwrites both fields from the stored attributes, so an empty ODE Session value
            // marks a file with no session, which add relies on.
            _session = objDrive.getInfo(_context, "attribute[ODE Session]");
            _lasteditor = objDrive.getInfo(_context, "attribute[Last Editor]");

            objDrive.close(_context);

            if (pushContext) {
                _context.commit();
            }

            // Returning this signals success; callers only test the result for null.
            return this;
        } catch (Exception ex) {
            // Errors are logged and turned into a null result, and the transaction is aborted only
            // if this method started it.
            _log.error("Fail to get session", ex);
            if (pushContext) {
                ENODriveServices.abortTransaction(_context);
            }
        }
        return null;
    }

    /**
     * Create a modification on the object
     * 
     * @param param Object me
     * @return object create
     * @throws MatrixException
     */
    public String add(Map param) throws MatrixException {
        // The id comes only from the map here; a missing or empty id returns null before any
        // transaction starts.
        _physicalid = (String) param.getOrDefault("physicalid", null);

        if (null == _physicalid || _physicalid.isEmpty()) {
            return null;
        }

        IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();

        try {
            // Starts an update transaction unconditionally, so get sees it as active and leaves
            // the commit to this method.
            _context.start(true);

            IX3DDriveFile driveFile = (IX3DDriveFile) factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, _physicalid);
            driveFile.open(_context);

            // Passes the opened file to get through the caller's map, which keeps the DriveNode
            // entry afterwards.
            param.put("DriveNode", driveFile);
            if (null == get(param)) {
                ENODriveServices.abortTransaction(_context);
                return null;
            }

            // A session is created only when the file has none. A new iteration is made first,
            // then the id is built from the physical id and the current milliseconds, e.g. id ABC
            // at 1000 ms gives ABC-1000. An existing session is returned unchanged.
            if (_session == null || _session.isEmpty()) {
                driveFile.createNewIteration(_context);
                _session = _physicalid + "-" + System.currentTimeMillis();
                driveFile.setAttributeValue(_context, "ODE Session", _session);
            }

            driveFile.close(_context);
            _context.commit();

        } catch (Exception ex) {
            // Any failure aborts and yields null, the same result as a missing id.
            _log.error("Fail to set session", ex);
            ENODriveServices.abortTransaction(_context);
            return null;
        }
        return _session;
    }

    /**
     * Modify the object, add other field
     * 
     * @param param Object me
     */
    public boolean edit(Map param) throws matrix.util.MatrixException {
        // Editing is not supported, so this reports false for every input.
        return false;
    }

    /**
     * Delete the object in param
     * 
     * @param param Object me
     */
    public boolean remove(Map param) throws MatrixException {

        IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();

        // The id is replaced only when given; otherwise the one from an earlier call on this
        // instance is used.
        if (param.containsKey("physicalid")) {
            _physicalid = (String) param.get("physicalid");
        }

        // connectedusers defaults to "0", which selects the session-closing branch. A non-numeric
        // value throws NumberFormatException before any transaction starts.
        String nbusers = (String) param.getOrDefault("connectedusers", "0");
        int numberseats = Integer.parseInt(nbusers);

        if (null == _physicalid) {
            return false;
        }

        boolean startedTransaction = !_context.isTransactionActive();
        try {
            if (startedTransaction) {
                _context.start(true);
            }

            _log.debug("Start Transaction");
            IX3DDriveFile objDrive = (IX3DDriveFile) nodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, _physicalid);
            objDrive.open(_context);

            param.put("DriveNode", objDrive);

            // Loads the current session through get; on failure the transaction is aborted only if
            // this method started it.
            if (null == get(param)) {
                if (startedTransaction) {
                    ENODriveServices.abortTransaction(_context);
                }
                return false;
            }

            // With no connected users the session ends. Every iteration whose Client Modified
            // equals the file's own value is deleted, and the ODE Session attribute is cleared.
            // E.g. a file value T with iterations at T and S deletes only the T one.
            if (numberseats == 0) {
                String selectModified = "attribute[Client Modified]";
                String modified = objDrive.getInfo(_context, selectModified);

                StringList listSelect = new StringList(2);
                listSelect.add("physicalid");
                listSelect.add(selectModified);

                ExpansionIterator expansion = objDrive.getFileIterationsIterator(_context, listSelect);
                String iteration;

                while (expansion.hasNext()) {
                    RelationshipWithSelect relWithSelect = (RelationshipWithSelect) expansion.next();
                    BusinessObjectWithSelect businessobjectwithselect = relWithSelect.getTarget();
                    String revisionModified = (String) businessobjectwithselect.getSelectData(selectModified);

                    if (modified.equals(revisionModified)) {
                        iteration = (String) businessobjectwithselect.getSelectData("physicalid");
                        objDrive.deleteOneIteration(_context, iteration);
                    }
                }
                expansion.close();
                _session = "";
                objDrive.setAttributeValue(_context, "ODE Session", _session);
            } else {
                // While users remain connected, the session is kept and a new iteration is created
                // instead.
                objDrive.createNewIteration(_context);
            }

            if (startedTransaction) {
                _context.commit();
            }
            return true;
        } catch (Exception ex) {
            _log.error("Fail to delete session", ex);
            if (startedTransaction) {
                ENODriveServices.abortTransaction(_context);
            }
        }
        return false;
    }

}
