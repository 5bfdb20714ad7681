// Stand-in for the host platform's model interface of objects that render as JSON.
package com.lanvebex.ENOCsm.interfaces;

import jakarta.json.JsonObjectBuilder;

import matrix.util.StringList;

/**
 * An object of the REST model that renders itself as JSON.
 */
public interface X3DENOIJsonObj {

	public JsonObjectBuilder getJson();

	/**
	 * @param fields fields to expand
	 * @param withActions whether the allowed actions are added
	 */
	public JsonObjectBuilder getJson(StringList fields, boolean withActions);
}
