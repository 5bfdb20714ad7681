/*
 * Answers a GET for one shared object: the caller is authenticated and authorized against the path
 * ID and token, a download object is created from an argument map, and its checkout size is
 * charged through ENOShareContentWrapper.addQuota in whole megabytes. The reply is picked in a
 * fixed order: no content first, then a 404 from addQuota as quota reached, then the download's
 * JSON; any exception inside that block becomes a server error.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class for retrieving a binary object
 */

@Path("/shared/bos/{physicalid}/download")
public class ENORestDriveV1SharedDownload extends X3DDriveSharedRestBase
{
	/**
	 * Logger
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedDownload.class);

	/**
	 * This method is used to pull out a binary object
	 * 
	 * @param request : HTTP request
	 * @param response : HTTP response
	 * @param physicalId : Object ID
	 * @param tenant : invoking tenant
	 * @param expand : Flag indicating whether to expand the output document content or not
	 * @param token : Security token.
	 * @return Current binary object metadata.
	 * @throws {@link FrameworkException}
	 */
	@GET
	@Produces({"application/json"})
	public Response getDownload(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@DefaultValue("") @PathParam("physicalid") String physicalId,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("false") @QueryParam("expand") String expand,
			@DefaultValue("") @QueryParam("token") String token) throws FrameworkException
	{
		_trace.debug("getContents - Get Versions Enter");

		matrix.db.Context context = null;

		try {
			// On failure the base class throws WebApplicationException holding a ready response,
			// which is returned unchanged: authentication failed, or invalid parameter when the
			// security check rejects the ID and token.
			context = doFullAuthentication(request, tenant, physicalId, token);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}
		ENOShareContentWrapper enoShareWrapper = new ENOShareContentWrapper(context, request, tenant);
		// The same map is handed to the factory and to get, so both see the ID, the expand flag
		// and the servlet request and response.
		Map<String,Object> mapArgs = new HashMap<>();
		mapArgs.put("physicalid", physicalId);
		mapArgs.put("expand", expand);
		mapArgs.put("request", request);
		mapArgs.put("response", response);
		// The download object is created outside the try block, so an exception from the factory
		// leaves the method instead of becoming a Download Failed reply.
		X3DENOIDownload x3DDownload = ENODriveObjectFactory.createDownload(context, mapArgs);

		Response resp = null;
		try {
			X3DENOIJsonObj iDownload = x3DDownload.get(mapArgs);
			// The size is charged rounded up to whole megabytes, so a size that converts to 2.3 MB
			// charges 3.
			int iMBCheckoutSize = (int)Math.ceil(ENOModelCommonServices.convertBytesToMB(x3DDownload.getCheckoutSize()));
			// addQuota runs before the null check, so it is called whether or not any content was
			// found.
			Response respQuota = enoShareWrapper.addQuota(iMBCheckoutSize);
			// If get or addQuota throws, this pop is skipped and control goes straight to the
			// catch block.
			ENORestDriveV1SharedContextUtil.popContext(context);
			if (null == iDownload) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_CONTENT ,"No Content to Download", request);
			}
			else if (respQuota.getStatus() == 404) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND,"Reached max quota", request);
			}else{
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, x3DDownload.getJson().build().toString(), request);
			}
		} catch (Exception e) {
			_trace.error("Exception while getting download", e);
			resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR ,"Download Failed", request );
		}

		return resp;
	}
}
