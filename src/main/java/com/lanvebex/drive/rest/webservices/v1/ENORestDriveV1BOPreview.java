/*
 * Returns the preview description of one object as JSON. The object factory builds a preview
 * object from the physical id and MCS url. A null preview, a null result from get, or any
 * exception thrown by get all produce RESOURCE_NOT_FOUND with a null body. Only a preview that
 * resolved successfully is serialised.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Representation ENOBO.
 */
@Path("/bos/{physicalid}/preview")
public class ENORestDriveV1BOPreview extends X3DDriveRestBase {

	/** logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1BOPreview.class);

	/**
	 * Retourne la preview d'un objet.
	 * 
	 * @param request  HttpServletRequest
	 * @param objectid {@link String}
	 * @return {@link Response}
	 * @throws FrameworkException Exception
	 */
	@GET
	@Produces("application/json")
	public Response getPreview(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String objectid) throws FrameworkException {

		matrix.db.Context ctx = null;
		Response response = null;

		// create context
		try {
			// This is a read, so no CSRF token is passed.
			ctx = doFullAuthentication(request, null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		
		String MCSurl = getMCSUrl(request);

		Map<String, Object> informations = new HashMap<String, Object>();
		informations.put("physicalid", objectid);
		informations.put("MCSurl", MCSurl);
		
		// createThumbnail may return null, which is checked before get is called.
		X3DENOIPreview businessObject = ENODriveObjectFactory.createThumbnail(ctx, informations);

		try {
			if (null != businessObject) {
				// Get information
				if (null == businessObject.get(informations)) {
					return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND,
							null, request);
				}
			}
			else {
				return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND,
						null, request);
			}
		} catch (Exception e) {
			// Errors while resolving are logged but reported as not found rather than as a server
			// error.
			_trace.error("Exception while getting Preview", e);
			return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND,
					null, request);
		}
		// getJson runs outside the try block, and only after get has returned a non-null result.
		response = ENOCommonWSServices.buildResponse(ctx,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, businessObject.getJson().build().toString(), request);

		return response;
	}
}
