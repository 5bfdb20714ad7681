// Stand-in for the host platform's JSON array (com.matrixone.json.JSONArray).
package com.matrixone.json;

import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import matrix.util.MatrixException;

/**
 * A JSON array.
 */
public class JSONArray {

	private final List<Object> values = new ArrayList<>();

	public int length() {
		return values.size();
	}

	/** The object at an index; throws when it is not an object. */
	public JSONObject getJSONObject(int index) throws MatrixException {
		Object v = values.get(index);
		if (!(v instanceof JSONObject)) throw new MatrixException("JSONArray[" + index + "] is not a JSONObject");
		return (JSONObject) v;
	}

	public JSONArray put(Object value) {
		values.add(value);
		return this;
	}

	JsonArray toJson() {
		JsonArrayBuilder b = Json.createArrayBuilder();
		values.forEach(v -> b.add(JSONObject.toJson(v)));
		return b.build();
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
