/*
 * Carries an item's id and thumbnail path for a preview response. setInformations copies
 * "physicalid" and "thumbnail" when present, and getJson emits them as "id" and "thumbnail". add,
 * edit and remove do nothing, and get returns the object unchanged.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;

import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class ENODriveThumbnailFolder implements X3DENOIPreview {

    protected String _id;
    protected String _path;

    protected Context _context;

    public ENODriveThumbnailFolder(Context iContext) {
        _context = iContext;
        _id = "";
        _path = "";
    }

    @Override
    public JsonObjectBuilder getJson() {
        return getJson(new StringList(), false);
    }

    @Override
    public JsonObjectBuilder getJson(StringList iFields, boolean iOnlyResult) {
        // An empty id, the initial value, gives null instead of a builder, even when a path is
        // set.
        if ("".equals(_id)) {
            return null;
        }
        JsonObjectBuilder wJsonReturn = Json.createObjectBuilder();
        wJsonReturn.add("id", _id);
        wJsonReturn.add("thumbnail", _path);
        
        return wJsonReturn;
    }

    @Override
    public void setInformations(Map iMap) {
        if (iMap.containsKey("physicalid")) {
            _id = (String) iMap.get("physicalid");
        }
        if (iMap.containsKey("thumbnail")) {
            _path = (String) iMap.get("thumbnail");
        }
    }

    public String add(Map iMap) throws MatrixException {
        return null;
    }

    public boolean edit(Map iMap) throws MatrixException {
        return false;
    }

    public boolean remove(Map iMap) throws MatrixException {
        return false;
    }

    @Override
    public X3DENOIJsonObj get(Map iMap) {
        return this;
    }

    
    public String getPath() {
        return _path;
    }

}
