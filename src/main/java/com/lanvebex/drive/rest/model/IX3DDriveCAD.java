/*
 * Drive business object type that can also supply expanded detail JSON.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;

import jakarta.json.JsonObjectBuilder;

public interface IX3DDriveCAD extends X3DENOIBusinessObject {
	public JsonObjectBuilder getExpandDetailsJson();
}
