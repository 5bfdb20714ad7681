/*
 * Serves GET /admin/usages, which redirects an authenticated administrator to a download URL for
 * the admin file. It authenticates the caller, rejects non-admins with SECURITY_FAILED and looks
 * up the admin file's id. It then asks ENODriveObjectFactory.createFileURL for a download object,
 * built from a map holding that id, a fixed real type, and the servlet request and response. The
 * result of the object's get decides between NO_CONTENT and a REDIRECT to the "url" field of its
 * JSON.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Map;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/usages")
public class ENORestDriveV1AdminUsages extends RestService {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminUsages.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDownloadAdmin(@Context HttpServletRequest request, @Context HttpServletResponse response, @DefaultValue("") @QueryParam("key") String key,
			@DefaultValue("") @QueryParam("tenant") String tenant) throws FrameworkException {
		_trace.debug( "DownloadAdmin - Get Usages Enter");
		matrix.db.Context context = null;
		try {
			// Only authentication happens here, and no role is set on this context.
			context = getAuthenticatedContext(request, false);

		} catch (Exception ex) {
			_trace.error("Exception in Usages", ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
		}
		// The admin check runs right after authentication and before any lookup, so a non-admin
		// never reaches the file id.
		if( !ENODriveServices.isUserAdmin(context,request)) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "",request);
		}

		String idOfAdminFile = ENODriveServices.getIDOfAdminFile(context);
		Map partsForObj = new HashMap();
		partsForObj.put("physicalid", idOfAdminFile);
		// The real type is fixed to DriveFile whatever the request asks for.
		partsForObj.put("realtype", "DriveFile");
		partsForObj.put("request", request);
		partsForObj.put("response", response);
		// createFileURL is called outside the try below, so an exception from it is not turned
		// into SERVER_ERROR by this method.
		X3DENOIDownload obj = ENODriveObjectFactory.createFileURL(context, partsForObj);
		
		Response returnVal = null;
		
		try {
			// If get returns non-null, the JSON must hold a "url" string, and a missing one makes
			// getString throw into the SERVER_ERROR catch.
			if( null == obj.get(partsForObj)) {
				returnVal = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_CONTENT, "No Content to Download",request);
			}			else {
				JsonObject obj2 = obj.getJson().build();
				String url = obj2.getString("url");
				returnVal = ENOCommonWSServices.buildResponse(context,ERROR_TYPE.REDIRECT, url,request);
			}
		} catch (Exception ex) {
			_trace.error("Exception while getting download", ex);
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Download Failed",request);
		}

		return returnVal;
	}

}
