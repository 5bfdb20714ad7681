// Stand-in for the host platform's base class of REST model downloads.
package com.lanvebex.ENOCsm.adaptors;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base of the downloads: subclasses set the download URL in _path, and the number and size of the
 * files; the JSON gives the URL.
 */
@SuppressWarnings("rawtypes")
public abstract class X3DENODownloadAdaptor implements X3DENOIDownload {

	protected Context _context;
	protected XLogger _trace = XLoggerFactory.getXLogger(getClass());
	protected String _path = "";
	protected int _fileCount = 0;
	protected long _checkoutSize = 0;

	public X3DENODownloadAdaptor(Context context) {
		_context = context;
	}

	public JsonObjectBuilder getJson() {
		return getJson(new StringList(), false);
	}

	public JsonObjectBuilder getJson(StringList fields, boolean withActions) {
		return Json.createObjectBuilder().add("url", null == _path ? "" : _path);
	}

	public void setInformations(Map values) {
	}

	public abstract X3DENOIJsonObj get(Map values) throws MatrixException;

	public String add(Map values) throws MatrixException {
		return null;
	}

	public boolean edit(Map values) throws MatrixException {
		return false;
	}

	public boolean remove(Map values) throws MatrixException {
		return false;
	}

	public long getCheckoutSize() {
		return _checkoutSize;
	}
}
