/*
 * Takes a JSON body listing search result objects and builds two actions, download and openwith,
 * for each object whose source is drive. The result is returned as {actions:[{id, actions:[...]}],
 * status:"success"}. Objects from other sources are skipped, so the output can hold fewer entries
 * than the input. getActions walks the objects and leaves the shape of each action to addAction.
 * For document and DriveFile objects it also fetches the file extension, so openwith can match on
 * it.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/actions")
public class ENORestDriveV1SearchActions extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SearchActions.class);

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response getActions(@Context HttpServletRequest request,
	                           @Context HttpServletResponse response,
	                           String data) throws FrameworkException {
		_trace.debug("getActions - Get Actions Enter");

		matrix.db.Context _context;
		_context  = null;
		try {
			_context = this.doFullAuthentication(request ,null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		_trace.debug("Data body : " + data);
		JsonReader reader = Json.createReader(new StringReader(data));
		JsonObject jsonBody = reader.readObject();
		reader.close();

		Response res = null;
		try {
			JsonArrayBuilder actions = Json.createArrayBuilder();

			// Every entry needs a string source, and drive entries also need type and id. A
			// missing field or a missing objects array throws, and the catch below answers
			// SERVER_ERROR for the whole request.
			JsonArray objects = jsonBody.getJsonArray("objects");
			for (int i = 0; i < objects.size(); i++) {
				JsonObject jsonObj = objects.getJsonObject(i);
				String source = jsonObj.getString("source");
				// The source comparison ignores case, so Drive and DRIVE match too.
				if ("drive".equalsIgnoreCase(source)) {
					String type = jsonObj.getString("type");
					String id = jsonObj.getString("id");

					JsonObjectBuilder action = Json.createObjectBuilder();
					action.add("id", id);
					JsonArrayBuilder actionsjson = Json.createArrayBuilder();

					// Add download action
					addAction(_context, "download", null, null, actionsjson);

					// Add openwith action
					if ("document".equalsIgnoreCase(type) || "DriveFile".equalsIgnoreCase(type)){
						// Only document and DriveFile types, in any case, trigger the extension
						// lookup, which is made by object id.
						String ext = ENODriveServices.getDocumentExtension(_context, id);
						addAction(_context, "openwith",  type, ext, actionsjson);
					}
					else {
						addAction(_context, "openwith", type, null, actionsjson);
					}

					action.add("actions", actionsjson);
					actions.add(action);
				}
			}
			JsonObjectBuilder json = Json.createObjectBuilder();
			json.add("actions", actions);
			json.add("status", "success");

			// Build the response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.NO_ERROR, json.build().toString(), request);

		} catch (Exception e) {
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "Transaction Failed", request);
		}
		return res;
	}

	/**
	 * Appends one action object to actions. download gets an icon, a localized title and a script
	 * module, and openwith gets a fixed command id and a cmdInfo type list. Any other key appends
	 * an empty object.
	 */
	private void addAction(matrix.db.Context _context,
	                       String key,
	                       String type,
	                       String ext,
	                       JsonArrayBuilder actions) throws MatrixException {
		JsonObjectBuilder json = Json.createObjectBuilder();
		if ("download".equals(key)) {
			json.add("icon", "download");
			json.add("title", ENODriveServices.getNLSValue(_context, "emx3DDrive.Actions.download"));
			json.add("multisel", false);
			json.add("sourcejs", "DS/W3DDriveSearchActions/3DDrive");
			json.add("id",key);
		}
		else if ("openwith".equals(key)) {
			json.add("id", "3DCompass_#OpenWith");
			json.add("multisel", false);
			JsonObjectBuilder cmdinfo = Json.createObjectBuilder();
			JsonArrayBuilder types = Json.createArrayBuilder();
			// The extension is placed before the type, so ext pdf with type document gives
			// ["pdf","document"]. With no extension, the list holds only the type.
			if (ext != null) {
				types.add(ext);
			}
			types.add(type);
			cmdinfo.add("type", types);
			json.add("cmdInfo", cmdinfo);
		}
		actions.add(json);
	}
}
