/*
 * Exposes a session resource for each object under /bos/{physicalid}/odesession: GET reads the
 * session, POST opens it, PUT autosaves edited content and DELETE closes it. Each handler
 * authenticates first and returns the authentication error response directly on failure; GET sends
 * no CSRF token, and the others send the X-DS-CSRFTOKEN header. GET, POST and DELETE go through
 * X3DDriveODESession (get, add, remove) keyed by physicalid. PUT instead builds a DriveFile
 * business object through ENODriveObjectFactory, edits it with the posted JSON fields and attaches
 * a thumbnail when one is found.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.X3DDriveODESession;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/odesession")
public class X3DDriveRestV1ODESession extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1ODESession.class);

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getSession(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String physicalId) throws FrameworkException {

		// Initializations
		matrix.db.Context context = null;

		// Authentication service, if fails we have error reponse from ENOCommon lib
		try {
			context = doFullAuthentication(request, null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("physicalid", physicalId);

		// get returns null when there is no session data for this id, and that case is answered
		// with not found.
		X3DENOIJsonObj dataObj = new X3DDriveODESession(context).get(map);

		// Return Not Found if data is not found
		if (null == dataObj) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
		}

		// Else return OK with json object
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, dataObj.getJson().build().toString(), request);
	}

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response openSession(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalId, String data) throws FrameworkException {

		_trace.debug("Open Session start");

		// Initializations
		matrix.db.Context context = null;

		// Authentication service, if fails we have error reponse from ENOCommon lib
		try {
			context = doFullAuthentication(request, csrfToken, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("physicalid", physicalId);

		// One instance is kept across add and getJson, so the response serializes the session that
		// this same object just opened.
		X3DDriveODESession oES = new X3DDriveODESession(context);

		try {
			// The returned string is used only for a null check; a null result and a
			// MatrixException are both reported as not found, not as a server error.
			String cSession = oES.add(map);

			if (null == cSession) {
				return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
			}
		} catch (MatrixException e1) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
		}

		// Else return OK with json object
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, oES.getJson().build().toString(), request);
	}

	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@SuppressWarnings("unchecked")
	public Response doAutoSave(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalId, String data) throws FrameworkException {
		// Initializations
		matrix.db.Context context = null;
		Response response;

		// Authentication service, if fails we have error reponse from ENOCommon lib
		try {
			context = doFullAuthentication(request, csrfToken, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		// The MCS URL is used twice: to create the business object and, later, to build the
		// thumbnail map.
		String strMCSURL =  this.getMCSUrl(request);

		_trace.debug("Data body : " + data);

		// Parsing runs outside the try blocks below, so an exception from readObject leaves the
		// method instead of becoming an Operation Failed response.
		JsonReader jsonReader = Json.createReader(new StringReader(data));
		JsonObject postData = jsonReader.readObject();
		jsonReader.close();

		// The map first holds physicalid, type and MCSurl for object creation; the posted fields
		// are then added to the same map, and a posted key with one of those names overwrites the
		// value.
		Map<String, String> map = new HashMap<String, String>();
		map.put("physicalid", physicalId);
		map.put("type", "DriveFile");
		map.put("MCSurl", strMCSURL);

		// Create the business object to update
		X3DENOIBusinessObject dataBO = ENODriveObjectFactory.createBusinessObject(context, map);
		
		try {
			// Build parameters map from posted data
			postData.forEach((key, value) -> map.put(key,
					value.getValueType().equals(JsonValue.ValueType.STRING) ? ((JsonString) value).getString() : value.toString()));
		} catch (Exception e) {
			_trace.error("FAILLLL", e);
		}
		// This is set after the posted fields, so it overrides any posted withiteration value.
		map.put("withiteration", "false");

		try {
			// A false result from edit gives a server error with the body "Operation Failed".
			if (dataBO.edit(map)) {
				// A separate map is built for the thumbnail; realtype comes from the type reported
				// by the business object after the edit.
				Map<String, String> thumbMap = new HashMap<String, String>();
				thumbMap.put("MCSurl", strMCSURL);
				thumbMap.put("physicalid", physicalId);
				thumbMap.put("realtype", dataBO.getType());
				// Call preview creation service
				X3DENOIPreview thumbNail = ENODriveObjectFactory.createThumbnail(context, thumbMap);
				// Retrieve preview
				if (thumbNail != null && thumbNail.get(thumbMap) != null && thumbNail.getPath() != null && !"".equals(thumbNail.getPath())) {
					Map<String, Object> thumbMapInfo = new HashMap<String, Object>();
					thumbMapInfo.put("thumbnail", thumbNail);
					dataBO.setInformations(thumbMapInfo);
				}
				// Return OK with json object
				JsonObjectBuilder job = dataBO.getJson();
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, job.build().toString(), request);
			} else {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
			}
		} catch (XDriveNamingException e) {
			_trace.debug("Naming Exception : " + e.getMessage());
			// The exception's own JSON becomes the response body, so the client receives the error
			// details.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(), request);
		} catch (XDriveQuotaException e) {
			_trace.debug("Quota Exception : " + e.getMessage());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(), request);
		} catch (Exception e) {
			// Any other failure, including one thrown while building the thumbnail or the JSON, is
			// logged and reported as Operation Failed.
			_trace.error("Exception in autosave", e);
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
		}

		return response;
	}
	
	@DELETE
	public Response closeSession(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String lastModifier,
			@DefaultValue("") @QueryParam("connectedusers") String connectedUsers) throws FrameworkException {
		Response response;

		matrix.db.Context context = null;
		// Authentication service, if fails we have error reponse from ENOCommon lib

		try {
			context = doFullAuthentication(request, csrfToken, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("physicalid", physicalId);

		X3DDriveODESession oES = new X3DDriveODESession(context);

		// lastmodifier defaults to "WEBAPP" and connectedusers to an empty string when the query
		// leaves them out.
		map.put("lastmodifier", lastModifier);
		map.put("connectedusers", connectedUsers);
		try {
			// A true result is answered with the empty JSON object "{}" and no error; a false
			// result or any exception gives a server error with the body "Operation Failed".
			boolean bodCloseSession = oES.remove(map);

			// Return OK with an empty json object
			JsonObjectBuilder job = Json.createObjectBuilder();
			if (bodCloseSession) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, job.build().toString(), request);
			} else {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
			}
		} catch (Exception e) {
			_trace.error("Exception in close session", e);
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
		}

		return response;
	}
}
