// Stand-in for the host platform's base class of document versions.
package com.lanvebex.ENOCsm.adaptors;

import com.lanvebex.ENOCsm.interfaces.ENOICSJsonObj;
import com.lanvebex.ENOCsm.services.Trace;
import com.matrixone.json.JSONObject;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Base of a document version: id, master id, title, file name and modification date.
 */
@SuppressWarnings("rawtypes")
public abstract class ENOCSVersionAdaptor implements ENOICSJsonObj {

	protected Context _context;
	protected Trace _trace = new Trace();
	protected String _id = "";
	protected String _masterid = "";
	protected String _title = "";
	protected String _filename = "";
	protected String _modified = "";

	public ENOCSVersionAdaptor(Context context) {
		_context = context;
	}

	public void setInformations(Map data) {
		_id = (String) data.getOrDefault("id", _id);
		_masterid = (String) data.getOrDefault("masterid", _masterid);
		_title = (String) data.getOrDefault("title", _title);
		_filename = (String) data.getOrDefault("filename", _filename);
		_modified = (String) data.getOrDefault("modified", _modified);
	}

	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", _id);
			json.put("masterid", _masterid);
			json.put("title", _title);
			json.put("filename", _filename);
			json.put("modified", _modified);
		} catch (MatrixException e) {
			_trace.exception("Failed to build the version JSON", e);
		}
		return json;
	}

	public abstract ENOICSJsonObj get(Map data);
}
