/*
 * Placeholder drive object: get only records the requested physical and parent ids, as empty
 * strings when absent, and returns null. add, edit and remove perform no action and return null or
 * false.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODriveDefaultBO extends ENODriveBOAdaptor {

	public ENODriveDefaultBO(Context context_p) {
		super(context_p);
	}

	@Override
	public X3DENOIJsonObj get(Map params_p) {
		_id = (String) params_p.getOrDefault("physicalid", "");
		_parentId = (String) params_p.getOrDefault("parentid", "");
		return null;
	}

	public String add(Map params_p) throws MatrixException {
		return null;
	}

	public boolean edit(Map params_p) throws MatrixException {
		return false;
	}

	@Override
	public boolean remove(Map params_p) throws MatrixException {
		return false;
	}

}
