package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Custom class to represent all accesses attached to an object in drive.
 */

class X3DDriveInheritedAccesses extends X3DENORestListAdaptor {

	/** The object title. */
	private String _objectTitle = "";

	/** The object physicalid. */
	private String _physicalid = "";

	/** The object path. */
	private String _path = "";

	/** Whether the object is shared by link. */
	private boolean _sharedbylink = false;

	/** The object accesses. */
	private List<X3DDriveAccess> _accesses = new ArrayList<X3DDriveAccess>();

	/** The total count. */
	private int _totalCount = 0;

	/** The total page. */
	private int _totalPage = 0;

	/**
	 * Instantiates a new X3DDriveInheritedAccesses object.
	 *
	 * @param context the matrix context
	 */
	public X3DDriveInheritedAccesses(Context context ) {
		super(context);
	}

	/**
	 * Gets Json built in a JsonObjectBuilder.
	 *
	 * @param selects the attributes to keep in the built Json object.
	 * @param getFormat true if we want to render format information in the Json object.
	 * @return the Json built in a JsonObjectBuilder.
	 */
	public JsonObjectBuilder getJson(StringList selects, boolean getFormat) {
		// Builds the JSON with "accesses", "title", "physicalid" and "path"; _sharedbylink and the
		// count fields are not written.
		JsonObjectBuilder entities = Json.createObjectBuilder();
		JsonArrayBuilder a = Json.createArrayBuilder();
		for( X3DDriveAccess access : _accesses) {
			// Each access renders with the same selects and format flag as the parent.
			a.add(access.getJson(selects, getFormat));
		}

		entities.add("accesses", a);
		entities.add("title", _objectTitle);
		entities.add("physicalid", _physicalid);
		entities.add("path", _path);

		return entities;
	}

	/**
	 * Set responses informations.
	 *
	 * @param param the informations map
	 */
	public void setInformations(Map param) {
		// Copies known keys from param into fields; unknown keys are ignored, and fields whose
		// keys are missing keep their previous values.
		Entry<String,Object> m;
		String key;
		for (Iterator<Entry<String, Object>> iterator = param.entrySet().iterator(); iterator.hasNext();) {
			m =iterator.next();
			key = m.getKey();
			if ("Title".equals(key)) {
				_objectTitle = (String)m.getValue();
			}else if ("path".equals(key)) {
				_path = (String)m.getValue();
			}else if ("physicalid".equals(key)) {
				_physicalid = (String)m.getValue();
			}else if ("accesses".equals(key)) {
				
				// The list is stored as given, so later changes by the caller show up in getJson.
				_accesses = (List<X3DDriveAccess>)m.getValue();
			}else if ("sharebylink".equals(key)) {
				// A null "sharebylink" value throws NullPointerException on unboxing.
				_sharedbylink = (Boolean)m.getValue();
			}
		}
	}
}
