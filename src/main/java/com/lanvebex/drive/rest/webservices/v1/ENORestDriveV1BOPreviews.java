/*
 * Returns previews for several objects in one call. The ids query parameter is split on commas and
 * passed, with the MCS url, to an ENODriveThumbnailList. Its get call fills the list, and the
 * previews array from its JSON is rewrapped as items with a total count.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveThumbnailList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Representation ENOBO.
 */
@Path("/bos/previews")
public class ENORestDriveV1BOPreviews extends X3DDriveRestBase {
	/** logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1BOPreviews.class);

	/**
	 * Retourne un ensmble de somnail d'objet
	 * 
	 * @param request {@link HttpServletRequest}
	 * @param objectids {@link String}
	 * @return {@link Response}
	 * @throws MatrixException Exception
	 */
	@GET
	@Produces("application/json")
	public Response getPreviews(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("ids") String objectids) throws MatrixException {
		_trace.debug("getPreviews - Get Previews Enter");
		matrix.db.Context ctx = null;
		
		// Creation du contexte
		try {
			// No CSRF token is needed for this read.
			ctx = doFullAuthentication(request, null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		
		String MCSurl = getMCSUrl(request);
		
		X3DENORestListAdaptor businessObject = new ENODriveThumbnailList(ctx);

		// Run Get information
		Map<String, Object> informationMap = new HashMap<String, Object>();
		// ids=a,b gives the list [a, b]. An empty parameter gives a one-element list holding an
		// empty string, because splitting an empty string yields one element.
		informationMap.put("ids", new StringList(objectids.split(",")));
		informationMap.put("MCSurl", MCSurl);
		
		// The return value of get is ignored; the results are read back through getJson.
		businessObject.get(informationMap);

		JsonObjectBuilder jsonResult = Json.createObjectBuilder();
		
		JsonArray thumbnails = businessObject.getJson().build().getJsonArray("previews");
		
		// total counts the entries in the previews array, not the ids that were sent.
		jsonResult.add("total", thumbnails.size());
		jsonResult.add("items", thumbnails);

		Response response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				jsonResult.build().toString(), request);

		return response;
	}
}
