/*
 * Answers a GET for download information about several objects, named in one comma-separated "ids"
 * query value. The ids become a StringList in a map of objects, and that map goes both to the
 * factory and to the download object's get. A null result is answered as no content, and any
 * exception as a server error with a fixed text.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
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
 * The Class ENORestDriveV1DownloadMultiple. 
 */
@Path("/bos/download")
public class ENORestDriveV1DownloadMultiple extends X3DDriveRestBase {

	/** Trace Logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1DownloadMultiple.class);
	
	
	/**
	 * Provides download information for a collection of objects
	 * @param request
	 * @param ids comma-separated object ids
	 * @param expand
	 * @throws FrameworkException
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDownload(
			@Context HttpServletRequest request, 
			@DefaultValue("") @QueryParam("ids") String ids, 
			@DefaultValue("false") @QueryParam("expand") String expand) throws FrameworkException {

		_trace.debug("getDownload - Get Donwload Enter");

		matrix.db.Context context = null;
		try {
			context = doFullAuthentication(request, null, false);
		}catch (WebApplicationException e) {
			return e.getResponse();
		}

		// The values are Objects here because "ids" is a list while "expand" stays a string.
		Map<String,Object> inputParameters = new HashMap<>();
		// The value is split on commas with no trimming: "a,b" gives [a, b], "a, b" keeps the
		// space in " b", and the empty default gives one empty entry.
		inputParameters.put("ids", new StringList(ids.split(",")));
		inputParameters.put("expand", expand);

		X3DENOIDownload downloadInfo = ENODriveObjectFactory.createDownload(context, inputParameters);
		
		Response response; 

		try {
			X3DENOIJsonObj result = downloadInfo.get(inputParameters);

			// A null result becomes NO_CONTENT with a short text body, whereas the single-object
			// download answers RESOURCE_NOT_FOUND.
			if(null == result) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_CONTENT, "No Content to Download", request);
			}else {
				// The JSON comes from the no-argument getJson, so no field list is applied; expand
				// reaches the object only through the map given to get.
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, downloadInfo.getJson().build().toString(), request);
			}

		} catch (Exception e) {			
			// Every exception, CAD errors included, is logged and answered with "Download Failed".
			_trace.error("Exception while getting download",e);
			// ERROR
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Download Failed", request);
		}
		return response;
	}
}
