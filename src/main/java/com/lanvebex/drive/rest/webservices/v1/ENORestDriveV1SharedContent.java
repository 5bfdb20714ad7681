/*
 * Two endpoints act on one shared content, addressed by its physical id: POST adds it to the
 * caller's My Drive and DELETE removes it. Both authenticate first. Each builds a map keyed by
 * "physicalid" and hands it to an X3DDriveAddedSharedContent. The outcome of add or remove becomes
 * a response through ENOCommonWSServices.buildResponse, with an ERROR_TYPE chosen from the result
 * or the exception.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.rest.model.X3DDriveAddedSharedContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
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

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST service for the shared contents of Drive
 *
 */
@Path("/sharedcontent/{physicalid}")
public class ENORestDriveV1SharedContent extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedContent.class);

	/**
	 * Add an object to My Drive
	 * POST /sharedcontent/{physicalid}
	 *
	 * @param request
	 * @param strCSRF
	 * @param targetid
	 * @return the added shared content in json format
	 * @throws FrameworkException
	 */
	@POST
	@Produces({
		MediaType.APPLICATION_JSON
	})
	@Consumes({
		MediaType.APPLICATION_JSON
	})
	public Response addToMyDrive(
			@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String strCSRF,
			@DefaultValue("") @PathParam("physicalid") String targetid,
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			String strData) throws FrameworkException {

		matrix.db.Context context = null;

		// Authentication also checks the CSRF header passed as the second argument. On failure the
		// WebApplicationException already carries the response to send, so it is returned
		// unchanged and nothing else runs.
		try {
			context = doFullAuthentication(request, strCSRF, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		String strMCSURL = getMCSUrl(request);

		_trace.debug("Data body : " + strData);

		// Object en JSon du corps de requete
		StringReader strreader = new StringReader(strData);

		// The body must be a JSON object. Parsing happens outside the try block, so a malformed or
		// empty body throws out of the method instead of becoming an error response built here.
		JsonReader jsonReader = Json.createReader(strreader);
		JsonObject jsonBodyObject = jsonReader.readObject();
		jsonReader.close();

		Map<String, String> mapInfos = new HashMap<>();
		// The path id goes in first, so a body field named physicalid, copied in below, overwrites
		// it.
		mapInfos.put("physicalid", targetid);

		X3DENOIBusinessObject currentObj = new X3DDriveAddedSharedContent(context);
		currentObj.setInformations(mapInfos);

		// Parcours des champs JSon pour mettre à jour les données communes
		jsonBodyObject.forEach((k, v) -> mapInfos.put(k, ((JsonString)v).getString()));

		// These keys are put after the body fields, so they win over body keys of the same name.
		// Each body value must be a JSON string, or the cast in the loop above throws
		// ClassCastException, which is also outside the try.
		mapInfos.put("withactions", withActions);
		mapInfos.put("MCSurl", strMCSURL);

		Response response;
		try {
			// A null from add means the input was rejected and is answered INVALID_PARAMETER with
			// an empty body. On success the JSON comes from currentObj.getJson(), not from the
			// returned object.
			Object addedObj = currentObj.add(mapInfos);

			if(null == addedObj) {
				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.INVALID_PARAMETER,
						"",
						request
				);
			} else {
				JsonObject jsonObj = currentObj.getJson().build();

				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.NO_ERROR,
						jsonObj.toString(),
						request
				);
			}
		} catch(XDriveNamingException e) {
			// Naming failures keep their own error type and the exception's JSON payload; this
			// catch must stay ahead of the generic one.
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.NAMING_ERROR,
					e.toJson(),
					request
			);
		} catch(Exception e) {
			// Any other failure is logged and answered SERVER_ERROR with the message wrapped in an
			// error object; for example, message x gives {"error":{"message":"x"}}.
			_trace.error("Exception in addToMyDrive", e);
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.SERVER_ERROR,
					"{\"error\":{\"message\":\"" + e.getMessage() + "\"}}",
					request
			);
		}

		return response;
	}

	/**
	 * remove a shared content from My Drive
	 * DELETE /sharedcontent/{physicalid}
	 *
	 * @param request
	 * @param targetid
	 * @param strCSRF
	 * @return an empty json object on success
	 * @throws FrameworkException
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@SuppressWarnings("unchecked")
	@Consumes({MediaType.APPLICATION_JSON})
	public Response removeFromMyDrive(
			@Context HttpServletRequest request,
			@DefaultValue("")  @PathParam("physicalid") String targetid,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String strCSRF,
			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String strLastModifier
	) throws FrameworkException {
		matrix.db.Context context = null;

		try {
			context = doFullAuthentication(request, strCSRF, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		// No body is read here. The map carries only the id and the last modifier, which defaults
		// to WEBAPP when the query omits it.
		Map<String, Object> mapInfos = new HashMap<>();
		mapInfos.put("physicalid", targetid);
		X3DENOIBusinessObject currentSharedContent = new X3DDriveAddedSharedContent(context);
		currentSharedContent.setInformations(mapInfos);

		// Suppression de l'object
		Response response;
		try {
			mapInfos.put("lastmodifier", strLastModifier);
			// A false from remove becomes SERVER_ERROR "Operation Failed". Success sends an empty
			// JSON object, {}. An exception gets the same failure body and is also logged.
			boolean bResult = currentSharedContent.remove(mapInfos);

			JsonObjectBuilder jsonOut = Json.createObjectBuilder();
			if (bResult) {
				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.NO_ERROR,
						jsonOut.build().toString(),
						request
				);
			} else {
				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.SERVER_ERROR,
						"Operation Failed",
						request
				);
			}
		} catch(Exception e) {
			_trace.error("Exception in removeFromMyDrive", e);
			
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.SERVER_ERROR,
					"Operation Failed",
					request
			);
		}

		return response;
	}
}
