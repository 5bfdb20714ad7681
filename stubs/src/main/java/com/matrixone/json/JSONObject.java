// Stand-in for the host platform's JSON object (com.matrixone.json.JSONObject), on jakarta.json.
package com.matrixone.json;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import matrix.util.MatrixException;

/**
 * A JSON object: keys to strings, numbers, booleans, objects and arrays.
 */
public class JSONObject {

	final Map<String, Object> values = new LinkedHashMap<>();

	public JSONObject() {
	}

	/** Parses JSON text. */
	public JSONObject(String json) throws MatrixException {
		try {
			Json.createReader(new StringReader(json)).readObject().forEach((k, v) -> values.put(k, fromJson(v)));
		} catch (RuntimeException e) {
			throw new MatrixException(e);
		}
	}

	static Object fromJson(JsonValue v) {
		switch (v.getValueType()) {
		case STRING: return ((JsonString) v).getString();
		case NUMBER: return ((JsonNumber) v).isIntegral() ? (Object) ((JsonNumber) v).longValue() : ((JsonNumber) v).doubleValue();
		case TRUE: return Boolean.TRUE;
		case FALSE: return Boolean.FALSE;
		case NULL: return null;
		case OBJECT:
			JSONObject o = new JSONObject();
			((JsonObject) v).forEach((k, x) -> o.values.put(k, fromJson(x)));
			return o;
		default:
			JSONArray a = new JSONArray();
			for (JsonValue x : (JsonArray) v) a.put(fromJson(x));
			return a;
		}
	}

	static JsonValue toJson(Object v) {
		if (v == null) return JsonValue.NULL;
		if (v instanceof JSONObject) return ((JSONObject) v).toJson();
		if (v instanceof JSONArray) return ((JSONArray) v).toJson();
		if (v instanceof Boolean) return (Boolean) v ? JsonValue.TRUE : JsonValue.FALSE;
		if (v instanceof Integer || v instanceof Long || v instanceof Short) return Json.createValue(((Number) v).longValue());
		if (v instanceof Number) return Json.createValue(((Number) v).doubleValue());
		return Json.createValue(v.toString());
	}

	JsonObject toJson() {
		JsonObjectBuilder b = Json.createObjectBuilder();
		values.forEach((k, v) -> b.add(k, toJson(v)));
		return b.build();
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	/** The value of a key as text; throws when the key is missing. */
	public String getString(String key) throws MatrixException {
		if (!values.containsKey(key)) throw new MatrixException("JSONObject[" + key + "] not found");
		return String.valueOf(values.get(key));
	}

	/** The object under a key; throws when it is missing or not an object. */
	public JSONObject getJSONObject(String key) throws MatrixException {
		Object v = values.get(key);
		if (!(v instanceof JSONObject)) throw new MatrixException("JSONObject[" + key + "] is not a JSONObject");
		return (JSONObject) v;
	}

	public Object remove(String key) throws MatrixException {
		return values.remove(key);
	}

	public JSONObject put(String key, Object value) throws MatrixException {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
