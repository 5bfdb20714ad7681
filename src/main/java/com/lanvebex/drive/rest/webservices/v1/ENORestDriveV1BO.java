/*
 * Exposes one Drive business object, addressed by its physical id, through GET, PUT and DELETE.
 * Each handler authenticates first and returns the authentication failure's own response. It then
 * fills a string-keyed information map with request values, has ENODriveObjectFactory build the
 * object from that map, and calls get, edit or add on it. Reads return the object's JSON. Edits
 * return the refreshed JSON with an optional thumbnail. Deletes re-parent the object under TRASH.
 * Results and Drive exceptions become HTTP responses through ENOCommonWSServices.buildResponse, so
 * the error type picked in each branch decides what the client sees.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveCAD;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.IX3DDriveCAD;
import com.lanvebex.drive.rest.model.X3DDriveAddedSharedContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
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
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * webservices restful de gestion des Business Objects.
 */
@Path("/bos/{physicalid}")
public class ENORestDriveV1BO extends X3DDriveRestBase {
	/** logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1BO.class);

	/**
	 * Retourne les caracteristiques d'un Business Object.
	 * 
	 * @param request  HttpServletRequest
	 * @param objectid {@link String}
	 * @param strFields {@link String}
	 * @param strDateFormat {@link String}
	 * @param strWithActions {@link String}
	 * @return {@link Response}
	 * @throws FrameworkException Exception
	 */
	@GET
	@Produces("application/json")
	public Response getBO(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String objectid,
			@DefaultValue("") @QueryParam("fields") String strFields,
			@DefaultValue("") @QueryParam("dateformat") String strDateFormat,
			@DefaultValue("false") @QueryParam("withactions") String strWithActions)
			throws FrameworkException {

		matrix.db.Context ctx = null;
		JsonObject result = null;
		Response response = null;

		// create context
		try {
			// Read requests pass no CSRF token. If authentication fails, the prepared response
			// carried by the exception is returned unchanged.
			ctx = doFullAuthentication(request, null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		
		String MCSurl = getMCSUrl(request);
		
		Map<String, Object> informations = new HashMap<String, Object>();
		String sFields[] = {};
		// A leading minus switches the list from include to exclude: "title,owner" keeps only
		// those fields, while "-title,owner" drops them. With an empty fields parameter sFields
		// stays an empty array, so no field list is built.
		boolean isMustExclude = strFields.startsWith("-");
		if (!"".equals(strFields)) {
			String toSplit = isMustExclude ? strFields.substring(1) : strFields;
			sFields = toSplit.split(",");
		}

		// Fill context
		informations.put("fields", strFields);
		informations.put("MCSurl", MCSurl);
		informations.put("physicalid", objectid);
		informations.put("withactions", strWithActions);
		informations.put("dateformat", strDateFormat);
		// create object
		X3DENOIBusinessObject businessObject = ENODriveObjectFactory.createBusinessObject(ctx, informations);

		// Get information
		if (null == businessObject.get(informations)) {
			// A null result from get means the physical id did not resolve to a readable object,
			// so the client receives RESOURCE_NOT_FOUND with an empty body.
			return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",
					request);
		}
		
		// Is object maturity "Trashed".
		if ("Trashed".equals(businessObject.getMaturity())) {
			// Objects whose maturity is Trashed get the same not-found answer, so a client cannot
			// tell them apart from ids that do not exist.
			return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",
					request);
		}
		
		// In include mode id is added if absent, so "title" becomes [title, id] and the client can
		// always identify the object. In exclude mode the list is passed unchanged, so "-id"
		// leaves id out.
		StringList toReturn = new StringList(sFields);
		if (!toReturn.isEmpty()) {
			if (!isMustExclude) {
				// Must have "id" field.
				if (!toReturn.contains("id")) {
					toReturn.add("id");
				}
			}
		}
		// The boolean tells getJson whether the list names fields to keep or fields to drop.
		JsonObjectBuilder jsonObject = businessObject.getJson(toReturn, isMustExclude);
		result = jsonObject.build();
		
		response = ENOCommonWSServices.buildResponse(ctx,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.toString(), request);
		
		return response;
	}
	
	
	/**
	 * Modifier les caracteristiques d'un content.
	 * 
	 * @param request  HttpServletRequest
	 * @param CSRF  {@link String}
	 * @param objectid  {@link String}
	 * @param strWithActions {@link String}
	 * @param strExpand {@link String}
	 * @param strNoHistory {@link String}
	 * @param strJsonBody {@link String}
	 * @return the modified object
	 * @throws FrameworkException Exception
	 */
	@PUT
	public Response editContent(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String CSRF,
			@DefaultValue("") @PathParam("physicalid") String objectid,
			@DefaultValue("false") @QueryParam("withactions") String strWithActions,
			@DefaultValue("false") @QueryParam("expand") String strExpand,
			@DefaultValue("false") @QueryParam("nohistory") String strNoHistory, String strJsonBody)
			throws FrameworkException {
		matrix.db.Context ctx = null;
		Response response = null;

		// create context
		try {
			// Unlike the GET handler, this state-changing call passes the CSRF header value to
			// authentication.
			ctx = doFullAuthentication(request, CSRF, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		
		String MCSurl = getMCSUrl(request);
		
		// transforme le jsonBody en format json
		_trace.debug("Data body : " + strJsonBody);
		// The body must parse as a JSON object; its entries are merged into the information map
		// further down.
		JsonReader jsonReader = Json.createReader(new StringReader(strJsonBody));
		JsonObject data = jsonReader.readObject();
		jsonReader.close();

		Map<String, Object> informations = new HashMap<String, Object>();
		informations.put("physicalid", objectid);
		informations.put("expand", strExpand);

		// Create Business Object
		String sConnection = null;
		// A non-empty alias marks content added from a share, which X3DDriveAddedSharedContent
		// handles instead of the factory-chosen type. A missing or empty alias falls back to the
		// factory.
		if (data.containsKey("alias")) {
			sConnection = data.getString("alias");
		}

		X3DENOIBusinessObject businessObject = null;
		if (null != sConnection && !sConnection.isEmpty()) {
			businessObject = new X3DDriveAddedSharedContent(ctx);
			businessObject.setInformations(informations);

		} else {
			businessObject = ENODriveObjectFactory.createBusinessObject(ctx, informations);
		}

		// ajout des parametres supplementaires
		informations.put("MCSurl", MCSurl);
		// These values go into the map only after the business object has been created, so they
		// are absent from it at creation time.
		informations.put("withactions", strWithActions);
		informations.put("nohistory", strNoHistory);
		
		// On met tous les données dans informations
		try {
			// Body entries are merged last, so a body key such as withactions overrides the query
			// value. String values are stored unwrapped and others as their JSON text:
			// {"title":"A","size":3} gives title="A" and size="3".
			data.forEach((key, value) -> informations.put(key, value.getValueType().equals(JsonValue.ValueType.STRING) ? ((JsonString) value).getString() : value.toString()));
		} catch (Exception ex) {
			_trace.error("FAILLLL", ex);
		}

		_trace.debug(Arrays.toString(data.entrySet().toArray()));

		// edit object
		JsonObjectBuilder jsonResult = null;
		try {
			// A false result from edit is a plain failure, answered with SERVER_ERROR and
			// "Operation Failed". The Drive exceptions caught below carry their own JSON payload
			// instead.
			if (businessObject.edit(informations)) {
				// Recuperation de l'icon du content
				Map<String, Object> previewInformations = new HashMap<String, Object>();
				previewInformations.put("MCSurl", MCSurl);
				previewInformations.put("physicalid", objectid);
				// The type is read from the edited object and passed to the thumbnail lookup with
				// the same id and MCS url.
				previewInformations.put("realtype", businessObject.getType());

				X3DENOIPreview preview = ENODriveObjectFactory.createThumbnail(ctx, previewInformations);

				// The thumbnail is attached only when a preview object exists, resolves through
				// get, and has a non-empty path. Otherwise the JSON is built without it.
				if (preview != null && preview.get(previewInformations) != null) {
					if (preview.getPath() != null && !"".equals(preview.getPath())) {
						Map<String, Object> thumbnailInformations = new HashMap<String, Object>();
						thumbnailInformations.put("thumbnail", preview);
						businessObject.setInformations(thumbnailInformations);
					}
				}

				jsonResult = businessObject.getJson();
				
				// Rajout de expandDetails in case of ENODriveCAD
				if (!"FALSE".equalsIgnoreCase(strExpand)) {
					jsonResult.add("expandDetails", ((ENODriveCAD) businessObject).getExpandDetailsJson());
				}

				response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
						jsonResult.build().toString(), request);
			} else {
				response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
						"Operation Failed", request);
			}
		} catch (XDriveNamingException e) { 
			_trace.debug("Naming Exception : " + e.getMessage());
			// Naming conflicts map to NAMING_ERROR, with the exception's JSON as the body.
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR,
					e.toJson(), request);
			
		} catch (XDriveCADException e) {
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			// CAD failures log the failing files and return them as a SERVER_ERROR through toJson.
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
			e.toJson(), request);
			
		} catch (XDriveQuotaException e) {
			_trace.debug("Quota Exception : " + e.getMessage());
			// Quota failures are also reported under NAMING_ERROR, carrying the quota exception's
			// JSON.
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR,
					e.toJson(), request);
			
		} catch (Exception e) { 
			// Any other exception, runtime ones included, becomes a generic server error. The
			// Drive-specific catches must stay above this one to be matched.
			_trace.error("Exception in editContent", e);
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"Operation Failed", request);
		}

		return response;
	}
	
	
	/**
	 * Delete Content
	 * 
	 * @param request
	 * @param CSRF
	 * @param objectId
	 * @param strLastModifier
	 * @param strExpand
	 * @param strJsonBody
	 * @return the deleted object
	 * @throws FrameworkException
	 */
	@DELETE
	public Response deleteContent(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String CSRF,
			@DefaultValue("") @PathParam("physicalid") String objectId,
			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String strLastModifier,
			@DefaultValue("false") @QueryParam("expand") String strExpand, String strJsonBody)
			throws FrameworkException {

		matrix.db.Context ctx = null;
		Response response = null;

		// Create Context
		try {
			// Deletion needs the CSRF header, like editing.
			ctx = doFullAuthentication(request, CSRF, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		
		Map<String, Object> informations = new HashMap<String, Object>();
		// Deletion is done by calling add with parentid TRASH rather than by a removal call, so
		// the object is re-parented instead of destroyed.
		informations.put("physicalid", objectId);
		informations.put("expand", strExpand);
		// Move to TRASH
		informations.put("parentid", "TRASH");

		X3DENOIBusinessObject businessObject = ENODriveObjectFactory.createBusinessObject(ctx, informations);

		// add information for edit
		informations.put("lastmodifier", strLastModifier);
		// lastmodifier defaults to WEBAPP when the query omits it, and is added after creation,
		// just before add.
		try {
			// delete object
			boolean deleted = null != businessObject.add(informations);

			// On success the body is an empty JSON object unless expand is requested; the object's
			// own JSON is not returned.
			JsonObjectBuilder jsonResult = Json.createObjectBuilder();
			if (deleted) {
				if (!"FALSE".equalsIgnoreCase(strExpand)) {
					// Here the object is cast to IX3DDriveCAD, not to ENODriveCAD as in
					// editContent.
					jsonResult.add("expandDetails", ((IX3DDriveCAD) businessObject).getExpandDetailsJson());
				}

				response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
						jsonResult.build().toString(), request);
			} else {
				response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
						"Operation Failed", request);
			}
		} catch (XDriveCADException e) {
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					e.toJson(), request);
			
		} catch (XDriveQuotaException e) {
			_trace.debug("Quota Exception : " + e.getMessage());
			// There is no naming handler in this method, so a naming exception falls through to
			// the generic catch.
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR,
					e.toJson(), request);
			
		} catch (Exception e) { 
			_trace.error("Exception in deleteContent", e);
			response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"Operation Failed", request);
		}
		return response;
	}
}
