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
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class for retrieving a binary object
 */
@Path("/shared/bos/download")
public class ENORestDriveV1SharedDownloadMultiple extends X3DDriveSharedRestBase
{
	/**
	 * Logger
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedDownloadMultiple.class);

	/**
	 * This method is used to download several binary objects
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param strObjectIds comma separated IDs of the objects to be downloaded
	 * @param tenant : invoking tenant
	 * @param expand Flag indicating whether to expand the output document content or not
	 * @param token Security token.
	 * @return Current binary object metadata.
	 * @throws {@link FrameworkException}
	 */
	@GET
	@Produces({"application/json"})
	public Response getDownload(@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@DefaultValue("") @QueryParam("ids") String strObjectIds,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("false") @QueryParam("expand") String expand,
			@DefaultValue("") @QueryParam("token") String token) throws FrameworkException
	{
		_trace.debug("getDownload - Get Donwload Enter");

		matrix.db.Context context = null;
		// An empty ids parameter still yields a one-element list holding an empty string, not an
		// empty list. Ids are not trimmed, so "a, b" keeps the leading space on the second id.
		StringList listIds = new StringList(strObjectIds.split(","));
		try {
			// Authorization checks the whole id list together; if it fails, nothing is downloaded.
			context = doFullAuthentication(request, tenant, listIds,token);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		ENOShareContentWrapper enoShareWrapper = new ENOShareContentWrapper(context, request, tenant);
		Map<String,Object> mapArgs = new HashMap<>();
		mapArgs.put("ids", listIds);
		mapArgs.put("expand", expand);
		mapArgs.put("request", request);
		mapArgs.put("response", response);
		// The context is pushed only after authorization succeeds. The single-object download does
		// not push, but it still pops.
		ENORestDriveV1SharedContextUtil.pushContext(context);
		X3DENOIDownload x3DDownload = ENODriveObjectFactory.createDownload(context, mapArgs);

		Response resp = null;
		try {
			X3DENOIJsonObj iDownload = x3DDownload.get(mapArgs);
			// The whole size of the files is charged, rounded up to whole megabytes, as on the
			// single-object download.
			int iMBCheckoutSize = (int)Math.ceil(ENOModelCommonServices.convertBytesToMB(x3DDownload.getCheckoutSize()));
			Response respQuota = enoShareWrapper.addQuota(iMBCheckoutSize);
			// The context is popped after the quota call. If get or addQuota throws, the pop is
			// skipped and the context stays pushed.
			ENORestDriveV1SharedContextUtil.popContext(context);
			if (null == iDownload) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_CONTENT ,"No Content to Download", request);
			}
			else if (respQuota.getStatus() == 404) {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND,"Reached max quota", request);
			}
			else {
				resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, x3DDownload.getJson().build().toString(), request);
			}
		} catch (Exception e) {
			_trace.error("Exception while getting download", e);
			resp = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR ,"Download Failed", request );
		}

		return resp;
	}
}
