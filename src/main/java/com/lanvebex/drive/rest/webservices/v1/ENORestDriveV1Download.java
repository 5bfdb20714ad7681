/*
 * Answers a GET for the download information of a single object. After authentication it passes
 * the physical id and the expand flag to a download object from the factory, asks it to load, and
 * renders its JSON. When expand is true, "count" is the only named field. A missing download
 * object or an empty result becomes not found. CAD failures send their own JSON, and other errors
 * send a fixed message.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Class ENORestDriveV1Download. 
 */
@Path("/bos/{physicalid}/download")
public class ENORestDriveV1Download extends X3DDriveRestBase {

	/** Trace Logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Download.class);
	
	/**
	 * Gets the download info for a specific object
	 * @param request
	 * @param physicalid
	 * @param expand
	 * @throws FrameworkException
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDownload(
			@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String physicalid,
			@DefaultValue("false") @QueryParam("expand") String expand) throws FrameworkException {

		_trace.debug("getContents - Get Download Enter");

		matrix.db.Context context = null;
		try {
			context = doFullAuthentication(request, null, false);
		}catch (WebApplicationException e) {
			return e.getResponse();
		}

		// Both values are passed on as the raw strings taken from the path and the query.
		Map<String,String> inputParameters = new HashMap<>();
		inputParameters.put("physicalid", physicalid);
		inputParameters.put("expand", expand);

		X3DENOIDownload downloadInfo = ENODriveObjectFactory.createDownload(context, inputParameters);

		Response response;

		try {
			// A null from the factory is treated like a null result, so both end as
			// RESOURCE_NOT_FOUND with an empty body.
			X3DENOIJsonObj result = (null == downloadInfo) ? null : downloadInfo.get(inputParameters);

			if(null == result) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
			} else {
				StringList fields = new StringList();
				// Only "true", in any letter case, adds "count"; "false" or any other value leaves
				// the list empty. getJson always receives the flag true.
				if("TRUE".equalsIgnoreCase(expand)) {
					fields.add("count");
				}
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, downloadInfo.getJson(fields,true).build().toString(), request);
			}

		} catch (XDriveCADException xdriveCADex) {
			// CAD failures are traced with their failing files and answered with the exception's
			// own JSON.
			_trace.debug("CAD Exception : " + xdriveCADex.getMessage() + " - " + xdriveCADex.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, xdriveCADex.toJson() , request);
		} catch (Exception e) {			
			// Other errors are logged with their stack trace and answered with the fixed text
			// "Download Failed".
			_trace.error("Exception while getting download",e);
			// ERROR
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Download Failed", request);
		}
		return response;
	}

}
