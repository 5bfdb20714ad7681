// Stand-in for the host platform's base class of REST model lists.
package com.lanvebex.ENOCsm.adaptors;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base of the REST model lists. A list is read only: subclasses load it in get() and render it in
 * getJson(); the base keeps it unchanged on add, edit and remove.
 */
@SuppressWarnings("rawtypes")
public abstract class X3DENORestListAdaptor implements X3DENOIRest {

	protected Context _context;
	protected XLogger _trace = XLoggerFactory.getXLogger(getClass());

	public X3DENORestListAdaptor(Context context) {
		_context = context;
	}

	public JsonObjectBuilder getJson() {
		return getJson(new StringList(), false);
	}

	public abstract JsonObjectBuilder getJson(StringList fields, boolean withActions);

	public void setInformations(Map values) {
	}

	public X3DENOIJsonObj get(Map values) throws MatrixException {
		return this;
	}

	public String add(Map values) throws MatrixException {
		return null;
	}

	public boolean edit(Map values) throws MatrixException {
		return false;
	}

	public boolean remove(Map values) throws MatrixException {
		return false;
	}
}
