/*
 * Answers a GET for the file URL information of one object. It authenticates, then gathers the
 * physical id, the MCS URL derived from the request, and the expand and open flags into a string
 * map. The factory builds a file-URL object from that map, the object is loaded, and its JSON is
 * returned. An empty result is not found. CAD failures and other errors are handled as in the
 * single-object download.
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

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Serves file URL lookups for the object whose physical id is in the path.
 */
@Path("/bos/{physicalid}/fileurl")
public class ENORestDriveV1FileURL extends X3DDriveRestBase {

	/** Trace Logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1FileURL.class);
	
	/**
	 * The "open" query value is bound to withOpen and forwarded under the key "open"; like expand,
	 * it defaults to "false".
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getFileURL(
			@Context HttpServletRequest request, 
			@DefaultValue("") @PathParam("physicalid") String physicalid,
			@DefaultValue("false") @QueryParam("expand") String expand,
			@DefaultValue("false") @QueryParam("open") String withOpen) throws FrameworkException {

		_trace.debug("getFileURL - Get fileURL Enter");

		matrix.db.Context context = null;
		try {
			context = doFullAuthentication(request, null, false);
		}catch (WebApplicationException e) {
			return e.getResponse();
		}

		// Unlike the download endpoints, this one also passes the MCS URL derived from the
		// request.
		String mcsURL = getMCSUrl(request);

		Map<String,String> inputParameters = new HashMap<>();
		inputParameters.put("physicalid", physicalid);
		inputParameters.put("MCSurl", mcsURL);
		inputParameters.put("expand", expand);
		inputParameters.put("open", withOpen);

		// createFileURL returns the same download interface the download endpoints use, so get is
		// called before getJson in the same way.
		X3DENOIDownload downloadInfo = ENODriveObjectFactory.createFileURL(context, inputParameters);

		Response response;

		try {
			X3DENOIJsonObj result = downloadInfo.get(inputParameters);

			// A null result answers RESOURCE_NOT_FOUND with an empty body.
			if(null == result) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
			} else {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, downloadInfo.getJson().build().toString(), request);
			}

		} catch (XDriveCADException xdriveCADex) {
			// CAD failures are traced with their failing files and send the exception's own JSON.
			_trace.debug("CAD Exception : " + xdriveCADex.getMessage() + " - " + xdriveCADex.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, xdriveCADex.toJson() , request);
		} catch (Exception e) {			
			// Other failures are logged with their stack trace and answered with the fixed text
			// "Download Failed", the same text the download endpoints send.
			_trace.error("Exception while getting fileURL",e);
			// ERROR
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Download Failed", request);
		}
		return response;
	}

}
