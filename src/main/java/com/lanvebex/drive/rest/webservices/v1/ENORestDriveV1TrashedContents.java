/*
 * Works on the Drive trash as a whole: GET lists the items of the virtual TRASH folder, and DELETE
 * empties it. Both authenticate first and return the authentication failure response unchanged.
 * The listing goes through an ENODriveFolderTrashContent list adaptor, with paging, sorting and
 * field options passed in a map. Emptying builds the object through ENODriveObjectFactory and
 * calls its remove method.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.drive.rest.model.ENODriveFolderTrashContent;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST service for the Drive trash
 *
 */
@Path("/trash/")
public class ENORestDriveV1TrashedContents extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1TrashedContents.class);

	/**
	 * List the content of the virtual folder TRASH
	 * GET /trash/
	 *
	 * @param request
	 * @param limit
	 * @param strFields
	 * @param strPage
	 * @param strSort
	 * @return the trash content in json format
	 * @throws MatrixException
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getTrashed(
			@Context HttpServletRequest request,
			@DefaultValue("0") @QueryParam("limit") String limit,
			@DefaultValue("") @QueryParam("fields") String strFields,
			@DefaultValue("0") @QueryParam("page") String strPage,
			@DefaultValue("a") @QueryParam("sort") String strSort,
			@DefaultValue("false") @QueryParam("withactions") String strWithActions
		) throws MatrixException {
			matrix.db.Context context = null;
			
			try {
				// Listing needs no CSRF token, so null is passed.
				context = doFullAuthentication(request, null, false);
			} catch (WebApplicationException waex) {
				return waex.getResponse();
			}
			
			String strMCSURL = getMCSUrl(request);
			
			//get trash list
			Map<String, Object> mapInfos = new HashMap<>();
			// The trash is addressed with the fixed id TRASH. limit and page stay strings,
			// defaulting to "0", and sort defaults to "a".
			mapInfos.put("physicalid", "TRASH");
			mapInfos.put("limit", limit);
			mapInfos.put("page", strPage);
			mapInfos.put("fields", strFields);
			mapInfos.put("sort", strSort);
			mapInfos.put("MCSurl", strMCSURL);
			mapInfos.put("withactions", strWithActions);		
			
			X3DENORestListAdaptor currentTrashedFolder = new ENODriveFolderTrashContent(context);
			
			// A null from get is answered RESOURCE_NOT_FOUND with an empty body. There is no try
			// here, so exceptions from get or getJson leave the method.
			if(null == currentTrashedFolder.get(mapInfos)) {
				return ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.RESOURCE_NOT_FOUND,
					"",
					request
				);
			}
			
			String[] tabParam = new String[0];
			// Unlike the single-item endpoint, the leading "-" is not stripped and id is not
			// added: fields "-title,size" is sent as [-title, size] with exclude true, and "title"
			// as [title].
			if("".equals(strFields) != true) {
				tabParam = strFields.split(",");
			}
			StringList slParam = new StringList(tabParam);
			JsonObject jsonObj = currentTrashedFolder.getJson(slParam, strFields.startsWith("-")).build();
			return ENOCommonWSServices.buildResponse(
					context,
					ERROR_TYPE.NO_ERROR,
					jsonObj.toString(),
					request
			);
	}
	
	/**
	 * remove all the content of the virtual folder Trash
	 * DELETE /trash/
	 * 
	 * @param request
	 * @param strCSRF
	 * @param strLastModifier
	 * @return an empty json object on success
	 * @throws FrameworkException
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@SuppressWarnings("unchecked") 
	@Consumes({MediaType.APPLICATION_JSON})
	public Response empty(
			@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String strCSRF,
			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String strLastModifier
	) throws FrameworkException {
		matrix.db.Context context = null;

		try {
			context = doFullAuthentication(request, strCSRF, false);
		} catch (WebApplicationException waex) {
			return waex.getResponse();
		}

		// Identifier de l'objet supprimé
		Map<String, Object> mapInfos = new HashMap<>();
		// Only parentid TRASH is set, with no physicalid, so the object is built from the parent
		// alone. lastmodifier, defaulting to WEBAPP, is added after creation.
		mapInfos.put("parentid", "TRASH");
		X3DENOIBusinessObject itemToDelete = ENODriveObjectFactory.createBusinessObject(context, mapInfos);

		// Suppression de l'object
		mapInfos.put("lastmodifier", strLastModifier);

		Response response;
		try {
			// A false from remove and any exception both answer SERVER_ERROR "Operation Failed",
			// and only the exception is logged. Success sends an empty JSON object, {}.
			boolean bValide = itemToDelete.remove(mapInfos);

			JsonObjectBuilder jsonOut = Json.createObjectBuilder();

			if (bValide) {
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
			_trace.error("Exception in empty trash", e);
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
