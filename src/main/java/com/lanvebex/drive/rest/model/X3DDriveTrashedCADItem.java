/*
 * Extends trashed-item handling to CAD files by applying add and remove to every file that the CAD
 * expansion of a root file returns. Both methods expand the root by its Title through
 * X3DDriveCADServices. Each resulting id is then handled: the root through the superclass, and the
 * others through fresh X3DDriveTrashedItem instances fed a copy of the parameters. Processing
 * stops at the first failure. Ids handled successfully accumulate in _expandIds, add also keeps
 * the files the expansion reports as missing, and getExpandDetailsJson reports both lists.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class X3DDriveTrashedCADItem extends X3DDriveTrashedItem implements IX3DDriveCAD {

    /**
     * Grows across calls on the same instance and is never cleared.
     */
    private ArrayList<String> _expandIds = new ArrayList<String>();
    /**
     * Replaced on each successful expansion in add; remove leaves it untouched.
     */
    private HashMap<String, JsonObject> _missingFiles = new HashMap<String, JsonObject>();

    /**
     * Constructor
     * 
     * @param context : Represents ENOVIA Context
     */
    public X3DDriveTrashedCADItem(Context context) {
        super(context);
    }

    @Override
    public String add(Map param) throws MatrixException {
        String addId = null;

        String physicalid = (String) param.get("physicalid");
        String expand = (String) param.get("expand");

        // get ids of files to be added
        Collection<String> ids = new HashSet<String> ();
        // The expansion result is an array. Its first element holds Map.Entry values keyed by file
        // id, and its second maps missing files to JSON.
        try {
            DomainObject rootNode = new DomainObject(physicalid);
            rootNode.open(_context);
            String title = (String) rootNode.getInfo(_context, DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
            Object[] expandResult = new X3DDriveCADServices(new ENOCSSearchServices(_context)).expandCADFile(physicalid, title, expand);
            HashMap fileToRestore = (HashMap) expandResult[0];
            HashMap<String, JsonObject> missingFiles =  (HashMap<String, JsonObject>) expandResult[1];

            // Only ids from the expansion are processed, so the root is handled only if its own id
            // appears there.
            for (Map.Entry entry : (Collection<Map.Entry>) fileToRestore.values()) {
                ids.add((String) entry.getKey());
            }
            _missingFiles = missingFiles;
        } catch (XDriveCADException xdriveCadException) {
            throw xdriveCadException;
        } catch (Exception e) {
            // only handle the root
            ids.add(physicalid);
        }

        // process each file
        for (String id : ids) {
            // Ids come from a HashSet, so processing order is unspecified; the root may be handled
            // before or after its related files.
            if (id.equals(physicalid)) {
                // handle root
                addId = super.add(param);
            } else {
                // create the node
                X3DDriveTrashedItem trashedNode = new X3DDriveTrashedItem(_context);
                // Each related file gets a copy of the caller's parameters with only the physical
                // id swapped, so the caller's map is not changed here.
                Map trashedParams = new HashMap();
                trashedParams.putAll(param);
                trashedParams.put("physicalid", id);
                trashedNode.setInformations(trashedParams);

                trashedParams.put("lastmodifier", (String) param.get("lastmodifier"));
                trashedParams.put("MCSurl", (String) param.get("MCSurl"));

                addId = trashedNode.add(trashedParams);
            }
            // The first null stops the loop. Otherwise the returned id is the one from whichever
            // file was handled last, not necessarily the root.
            if (addId == null) {
                return null;
            } else {
                _expandIds.add(id);
            }
        }
        return addId;
    }

    @Override
    public boolean remove(Map param) throws MatrixException {
        boolean removeRes = false;

        String physicalid = (String) param.get("physicalid");
        String expand = (String) param.get("expand");

        // get ids of files to be removed
        Collection<String> ids = new HashSet<String>();
        try {
            DomainObject rootNode = new DomainObject(physicalid);
            rootNode.open(_context);
            String title = (String) rootNode.getInfo(_context, DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
            Object[] expandResult = new X3DDriveCADServices(new ENOCSSearchServices(_context)).expandCADFile(physicalid, title, expand);
            HashMap fileToRestore = (HashMap) expandResult[0];

            for (Map.Entry entry : (Collection<Map.Entry>) fileToRestore.values()) {
                ids.add((String) entry.getKey());
            }
        } catch (XDriveCADException xdriveCadException) {
            // As in add, only CAD errors propagate; other failures reduce the removal to the root
            // alone.
            throw xdriveCadException;
        } catch (Exception e) {
            // just remove root
            ids.add(physicalid);
        }

        // remove each file
        for (String id : ids) {
            if (id.equals(physicalid)) {
                // handle root
                removeRes = super.remove(param);
            } else {
                // create the node
                X3DDriveTrashedItem trashedNode = new X3DDriveTrashedItem(_context);
                Map trashedParams = new HashMap();
                trashedParams.putAll(param);
                trashedParams.put("physicalid", id);
                trashedNode.setInformations(trashedParams);

                trashedParams.put("lastmodifier", (String) param.get("lastmodifier"));
                trashedParams.put("MCSurl", (String) param.get("MCSurl"));

                removeRes = trashedNode.remove(trashedParams);
            }
            // Returns false at the first failed removal; ids removed before it stay in _expandIds.
            if (!removeRes) {
                return false;
            } else {
                _expandIds.add(id);
            }
        }
        return true;
    }
    
    /**
     * Get expand details
     *
     * @return json builder with the expanded ids and the missing files
     */
    @Override
    public JsonObjectBuilder getExpandDetailsJson() {
        JsonArrayBuilder expandedIds = Json.createArrayBuilder();
        for(String id: _expandIds) {
            expandedIds.add(id);
        }
    
        JsonArrayBuilder missingFiles = Json.createArrayBuilder();
        // Only the missing-file keys are emitted; their JSON values are not included.
        _missingFiles.forEach( (missingFile, value) -> {
            missingFiles.add(missingFile);
        });
        return Json.createObjectBuilder().add("expandedIds", expandedIds).add("missingFiles", missingFiles);
    }  
}
