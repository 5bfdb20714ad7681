// Stand-in for the host platform's audit log: it keeps the events it is sent.
package com.lanvebex.i3dx.log;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.util.MatrixException;

import stubs.server.DataFiles;

/**
 * Audit log: each event is kept as one JSON line (time, event, info) in the data folder
 * (audit.log).
 */
public class I3DXAuditLog {

	/**
	 * Logs an event with its details.
	 */
	public static void logEvent(String event, Map<String, ?> info) throws MatrixException {
		JsonObjectBuilder details = Json.createObjectBuilder();
		if (null != info) {
			info.forEach((key, value) -> details.add(key, String.valueOf(value)));
		}
		DataFiles.append("audit.log", Json.createObjectBuilder().add("time", System.currentTimeMillis()).add("event", event).add("info", details)
				.build().toString());
	}
}
