/*
 * Answers a GET for one shared object's content URL: after authentication and the security check,
 * a file-URL object is built from the object ID and the MCS URL taken from the request, and its
 * checkout size is charged through addQuota in whole megabytes. The JSON sent back comes from
 * getJson, not from the value get returns, which only decides the no-content case; a 404 from
 * addQuota is reported as quota reached.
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
 * Class for getting the URL for the content download
 */
@Path("/shared/bos/{physicalid}/fileurl")
public class ENORestDriveV1SharedFileURL extends X3DDriveSharedRestBase
{
	/**
	 * Logger
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedFileURL.class);

	/**
	 * Get object ID and return the URL for the content download
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param physicalId ID of the object
	 * @param tenant : invoking tenant
	 * @param token Security token
	 * @return the information about the MCS URLs.
	 * @throws {@link FrameworkException}
	 */
	@GET
	@Produces({"application/json"})
	public Response getFileURL(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@DefaultValue("") @PathParam("physicalid") String physicalId,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @QueryParam("token") String token) throws FrameworkException
	{
		_trace.debug("getFileURL - Get fileURL Enter");

		matrix.db.Context context = null;

		try {
			context = doFullAuthentication(request, tenant, physicalId, token);
		} catch (WebApplicationException e) {
			// The exception carries a prebuilt error response from the base class, which is
			// returned as it is.
			return e.getResponse();
		}
		String strMCSUrl = getMCSUrl(request);
		ENOShareContentWrapper enoShareWrapper = new ENOShareContentWrapper(context, request,tenant);
		Map<String,Object> mapArgs = new HashMap<>();
		// Unlike the download endpoints, no expand flag, request or response goes into the map, so
		// only the ID and the MCS URL reach createFileURL and get.
		mapArgs.put("physicalid", physicalId);
		mapArgs.put("MCSurl", strMCSUrl);
		X3DENOIDownload x3DGetFileURL = ENODriveObjectFactory.createFileURL(context, mapArgs);

		Response resp = null;
		try {
			X3DENOIJsonObj iFileUrl = x3DGetFileURL.get(mapArgs);
			// The quota is charged for the file size even though this call returns only a URL, and
			// the size is rounded up, so 0.4 MB charges 1.
			int iMBCheckoutSize = (int)Math.ceil(ENOModelCommonServices.convertBytesToMB(x3DGetFileURL.getCheckoutSize()));
			Response respQuota = enoShareWrapper.addQuota(iMBCheckoutSize);
			// This runs only when get and addQuota did not throw; an exception skips it and leads
			// to the Download Failed reply.
			ENORestDriveV1SharedContextUtil.popContext(context);
			if (null == iFileUrl) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_CONTENT ,"No Content to get", request);
			}
			else if (respQuota.getStatus() == 404) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND,"Reached max quota", request);
			}else {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, x3DGetFileURL.getJson().build().toString(), request);
			}
		} catch (Exception e) {
			// Any exception in the block, including one from building the success JSON, is logged
			// and answered with a server error.
			_trace.error("Exception while getting fileURL", e);
			resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR ,"Download Failed", request );
		}

		return resp;
	}
}
