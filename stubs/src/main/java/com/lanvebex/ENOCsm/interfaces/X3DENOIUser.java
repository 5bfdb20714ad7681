// Stand-in for the host platform's interface of a user (person or group) seen by the REST model.
package com.lanvebex.ENOCsm.interfaces;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A user as shown by the REST model: a person or a group.
 */
public interface X3DENOIUser {

	public JsonObjectBuilder getJson(StringList fields, boolean withActions);

	/**
	 * Loads the user described by the values.
	 *
	 * @return this user, or null when none is found
	 */
	public X3DENOIUser get(Context context, Map<String, Object> values) throws MatrixException;

	/**
	 * @return the login of a person, or the URI of a group
	 */
	public String getID();

	public String getPhysicalID();

	/**
	 * @return "Person" or the group type
	 */
	public String getType();
}
