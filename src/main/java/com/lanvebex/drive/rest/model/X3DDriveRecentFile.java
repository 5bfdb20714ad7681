package com.lanvebex.drive.rest.model;

import com.lanvebex.drive.model.itf.IX3DDriveConstants;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

class X3DDriveRecentFile extends ENODriveDocument {

    /** Interaction with the object */
    private IX3DDriveConstants.EX3DDRIVE_INTERACTION _interaction;

    /** Date of the interaction */
    private String _interactiondate;

    /**
     * Constructor
     * 
     * @param context : Represents ENOVIA Context
     */
    public X3DDriveRecentFile(Context context) {
        super(context);

        _interaction = IX3DDriveConstants.EX3DDRIVE_INTERACTION.NOINTERACTION;
        _interactiondate = "";
    }

    /**
     * Set the information pass in paramater
     * 
     * @param param {Name of field : Value} Object me
     */
    @Override
    public void setInformations(Map param) {
        super.setInformations(param);

        // The value must already be an EX3DDRIVE_INTERACTION constant; another type fails with
        // ClassCastException.
        if (param.containsKey("interaction")) {
            _interaction = (IX3DDriveConstants.EX3DDRIVE_INTERACTION) param.get("interaction");
        }

        if (param.containsKey("lastinteract")) {
            _interactiondate = (String) param.get("lastinteract");
        }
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
        JsonObjectBuilder json = super.getJson(fields, expandChildren);

        // The interaction is written by enum name; it starts as NOINTERACTION, so it is never null
        // unless a null was supplied.
        json.add("interaction", _interaction.name());
        json.add("lastinteract", _interactiondate);

        return json;
    }
}
