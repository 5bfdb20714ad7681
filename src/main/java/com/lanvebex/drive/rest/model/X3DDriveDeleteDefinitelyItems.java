/*
 * Permanently deletes a batch of Drive items by physical id. Each id gets its own adaptor from
 * ENODriveObjectFactory and is removed separately, so one failure does not stop the rest. Returns
 * a JSON array of the ids that could not be deleted; an empty input gives an empty array.
 */
package com.lanvebex.drive.rest.model;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class X3DDriveDeleteDefinitelyItems {

	/** The JSON object factory. */
	protected static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);
	
	/** Logger initialization. */
	protected static XLogger _log = XLoggerFactory.getXLogger(ENODriveBOAdaptor.class);
	
	/**
     * Delete list of items.
     *
     * @param context   : User Context Aknowledgement
     * @return JSONArray <br>
     * -- physical ids of the items that could not be deleted.
     */
	public static JsonArray deleteMultiple(Context context, String[] id, String sURl, String lastModifier) {
		JsonArrayBuilder arrayBuilder = X3DDriveDeleteDefinitelyItems.JSON_BUILDER_FACTORY.createArrayBuilder();

		boolean deleted = true;
		for (String key : id) {
			Map inputData = new HashMap<>();
			inputData.put("physicalid", key);
			inputData.put("lastmodifier",lastModifier);
			inputData.put("MCSurl", sURl);

			try {

				// Each item gets a fresh input map and adaptor, so state from one item cannot
				// affect the next.
				deleted = ENODriveObjectFactory.createBusinessObject(context, inputData).remove(inputData);
			} catch (Exception e) {
				deleted = false;
				_log.error("ENOCollabSpaceContentManagement::deleteDocument - Exception", e);
			} finally {
				// Runs for a false return and for an exception alike. For example, ids [a, b]
				// where b throws give [b].
				if (!deleted) {
					arrayBuilder.add(key);
				}
			}
		}
		
		return arrayBuilder.build();
	}
}
