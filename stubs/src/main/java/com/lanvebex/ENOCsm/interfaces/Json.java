// Stand-in for the host platform's JSON factory: it hands out the jakarta.json builders and readers.
package com.lanvebex.ENOCsm.interfaces;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.Reader;

/**
 * Static JSON factory of the platform, backed by jakarta.json.
 */
public final class Json {

	private Json() {
	}

	public static JsonObjectBuilder createObjectBuilder() {
		return jakarta.json.Json.createObjectBuilder();
	}

	public static JsonArrayBuilder createArrayBuilder() {
		return jakarta.json.Json.createArrayBuilder();
	}

	public static JsonReader createReader(Reader reader) {
		return jakarta.json.Json.createReader(reader);
	}
}
