/*
 * Handles one item in the Drive trash, addressed by its physical id: GET reads it, PUT restores it
 * and DELETE deletes it for good. Each method authenticates first and returns the authentication
 * failure response unchanged. It then describes the item in a map that
 * ENODriveObjectFactory.createBusinessObject turns into a business object. Restore and delete both
 * go through that object's remove method, with different map contents, and each result or
 * exception is mapped to an ERROR_TYPE through ENOCommonWSServices.buildResponse.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveCAD;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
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

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST service for a single item of the Drive trash
 *
 */
@Path("/trash/{physicalid}")
public class ENORestDriveV1TrashedContent extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1TrashedContent.class);

	/**
	 * Get trashed item
	 * GET /trash/{physicalid}
	 *
	 * @param request
	 * @param strPhysicalId
	 * @param strFields
	 * @return the trashed item in json format
	 * @throws FrameworkException
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getTrashedItem(
			@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String strPhysicalId,
			@DefaultValue("") @QueryParam("fields") String strFields,
			@DefaultValue("false") @QueryParam("withactions") String strWithActions
	) throws FrameworkException {
		matrix.db.Context context = null;

		try {
			// Reading needs no CSRF token, so null is passed.
			context = doFullAuthentication(request, null, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		String strMCSURL = getMCSUrl(request);

		// Identifier de l'objet supprimé
		Map<String, Object> mapInfos = new HashMap<>();
		mapInfos.put("fields", strFields);
		// The item is described with TRASH as its parent, and the same map drives both the factory
		// and get.
		mapInfos.put("parentid", "TRASH");
		mapInfos.put("physicalid", strPhysicalId);
		mapInfos.put("MCSurl", strMCSURL);
		mapInfos.put("withactions", strWithActions);

		X3DENOIBusinessObject currentTrashedFolder = ENODriveObjectFactory.createBusinessObject(context, mapInfos);
		
		// A null from get is answered RESOURCE_NOT_FOUND with an empty body. This method has no
		// try, so exceptions from get or getJson leave the method.
		if(null == currentTrashedFolder.get(mapInfos)) {
			return ENOCommonWSServices.buildResponse(
				context,
				ERROR_TYPE.RESOURCE_NOT_FOUND,
				"",
				request
			);
		}
		
		// a leading "-" means the listed fields are excluded
		String[] tabParam = new String[0];
		// Example: fields "-title,size" gives exclude true and the list [title, size]; fields
		// "title" gives [title, id]; empty fields gives an empty list, and id is not added.
		boolean bExclude = strFields.startsWith("-");

		if("".equals(strFields) != true) {
			if(bExclude) {
				strFields = strFields.substring(1);
			}
			
			tabParam = strFields.split(",");
		}
				
		StringList slParam = new StringList(tabParam);
		// id is appended only to a non-empty include list, so a requested subset carries the item
		// id; an exclude list is left as given.
		if(!slParam.isEmpty() && !bExclude && !slParam.contains("id")) {
			slParam.add("id");
		}
		JsonObject jsonObj = currentTrashedFolder.getJson(slParam, bExclude).build();
		return ENOCommonWSServices.buildResponse(
				context,
				ERROR_TYPE.NO_ERROR,
				jsonObj.toString(),
				request
		);
	}

	/**
	 * Restore an item from the trash
	 * PUT /trash/{physicalid}
	 *
	 * @param request
	 * @param strCSRF
	 * @param targetid
	 * @return the restored item in json format
	 * @throws FrameworkException
	 */

	@PUT
	@Produces({
		MediaType.APPLICATION_JSON
	})
	@Consumes({
		MediaType.APPLICATION_JSON
	})
	public Response restore(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String strCSRF,
			@DefaultValue("") @PathParam("physicalid") String targetid,
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			@DefaultValue("false") @QueryParam("expand") String strExpand,
			String strData) throws FrameworkException {

		matrix.db.Context context = null;

		try {
			// Changing state, so the CSRF header is checked here.
			context = doFullAuthentication(request, strCSRF, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		String strMCSURL = getMCSUrl(request);

		_trace.debug("Data body : " + strData);

		// Object en JSon du corps de requete
		StringReader strreader = new StringReader(strData);

		// Parsing is outside the try, and each body value must be a JSON string or the cast in the
		// loop below throws ClassCastException.
		JsonReader jsonReader = Json.createReader(strreader);
		JsonObject jsonBodyObject = jsonReader.readObject();
		jsonReader.close();

		Map<String, String> mapInfos = new HashMap<>();
		mapInfos.put("parentid", "TRASH");
		mapInfos.put("physicalid", targetid);

		// The factory sees parentid TRASH, but that key is removed before remove is called, so
		// parentid reaches remove only if the body supplies it. The map sent to remove carries the
		// id, the body fields, withactions, MCSurl and expand.
		X3DENOIBusinessObject currentObj = ENODriveObjectFactory.createBusinessObject(context, mapInfos);

		mapInfos.remove("parentid");
		// Parcours des champs JSon pour mettre à jour les données communes
		jsonBodyObject.forEach((k, v) -> mapInfos.put(k, ((JsonString)v).getString()));

		mapInfos.put("withactions", withActions);
		mapInfos.put("MCSurl", strMCSURL);
		mapInfos.put("expand", strExpand);
		Response response;
		try {
			// Restoring goes through remove on the trashed object. A false result means the
			// request was rejected and is answered INVALID_PARAMETER with an empty body; true
			// returns the object's JSON.
			boolean bValide = currentObj.remove(mapInfos);
			if(!bValide) {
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
		} catch (XDriveCADException e) {
			// CAD failures log the failing files and return SERVER_ERROR with the exception's
			// JSON. The three Drive exception catches must stay ahead of the generic catch, which
			// would otherwise absorb them.
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.SERVER_ERROR,
					e.toJson(),
					request
			);
		} catch(XDriveNamingException e) {
			_trace.debug("Naming Exception : " + e.getMessage());
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.NAMING_ERROR,
					e.toJson(),
					request
			);
		} catch(XDriveQuotaException e) {
			_trace.debug("Quota Exception : " + e.getMessage());
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.NAMING_ERROR,
					e.toJson(),
					request
			);
		} catch(Exception e) {
			// Any other failure is logged and answered SERVER_ERROR with the message wrapped in an
			// error object.
			_trace.error("Exception in restore", e);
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
	 * Permanently deletes the trashed item: DELETE /trash/{physicalid}. The factory sees only the
	 * id and expand; lastmodifier (default WEBAPP) and MCSurl are added just before remove.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@SuppressWarnings("unchecked") 
	@Consumes({MediaType.APPLICATION_JSON})
	public Response definitiveDelete(
			@Context HttpServletRequest request,
			@DefaultValue("")  @PathParam("physicalid") String targetid,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String strCSRF,
			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String strLastModifier,
			@DefaultValue("false") @QueryParam("expand") String strExpand
	) throws FrameworkException {
		matrix.db.Context context = null;

		try {
			context = doFullAuthentication(request, strCSRF, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		// Identifier de l'objet supprimé
		Map<String, Object> mapInfos = new HashMap<>();
		mapInfos.put("physicalid", targetid);
		mapInfos.put("expand", strExpand);

		X3DENOIBusinessObject itemToDelete = ENODriveObjectFactory.createBusinessObject(context, mapInfos);

		// Suppression de l'object
		mapInfos.put("lastmodifier", strLastModifier);
		mapInfos.put("MCSurl", getMCSUrl(request));

		Response response;
		try {
			boolean bValide = itemToDelete.remove(mapInfos);

			JsonObjectBuilder jsonOut = Json.createObjectBuilder();

			if (bValide) {
				// When expand is anything but "false", in any letter case, the deleted object is
				// cast to ENODriveCAD and its expand details go under expandDetails. If the
				// factory built another type, the cast throws and the generic catch answers
				// "Operation Failed".
				if(!"FALSE".equalsIgnoreCase(strExpand)) {
					jsonOut.add("expandDetails", ((ENODriveCAD)itemToDelete).getExpandDetailsJson());
				}
				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.NO_ERROR,
						jsonOut.build().toString(),
						request
				);
			} else {
				// A false from remove gives the same SERVER_ERROR "Operation Failed" body as an
				// unexpected exception, though only the exception is logged.
				response = ENOCommonWSServices.buildResponse(
						context,
						ERROR_TYPE.SERVER_ERROR,
						"Operation Failed",
						request
				);
			}
		} catch (XDriveCADException e) {
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.SERVER_ERROR,
					e.toJson(),
					request
			);
		} catch(Exception e) {
			_trace.error("Exception in definitiveDelete", e);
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
