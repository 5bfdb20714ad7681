/*
 * Serves a POST endpoint that passes a JSON array about missing derived outputs to
 * ENODriveServices.notifyMissingBO and returns the array that the call builds. The flow is
 * authentication, then parsing of the body as an array, then lookup of the MCS URL, then the
 * service call. An authentication rejection returns its prepared response, an XDriveCADException
 * returns its own JSON, and any other exception gives a generic failure message. Unlike the commit
 * and check-in endpoints, this one does not start, commit or abort a transaction.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.drive.rest.webservices.v1.X3DDriveRestBase;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used to declare RESTful Web services using JAX-RS
 */
@Path("/notifyMissingDO")
public class X3DENORestDriveV1NotifyMissingDO extends X3DDriveRestBase{
	
	static private XLogger _trace = XLoggerFactory.getXLogger(X3DENORestDriveV1NotifyMissingDO.class);
	
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response notifyMissingDO(@Context HttpServletRequest httpServletRequest, String data)
			throws FrameworkException {
		
		_trace.debug("notifyMissingDO - Enter");
		

		matrix.db.Context context = null;
				
		try {
			context = doFullAuthentication(httpServletRequest, null, false);
		}
		catch (WebApplicationException e ) {
			return e.getResponse();
		}
		
		_trace.debug("Data body : " + data);
		
		JsonReader reader = Json.createReader(new StringReader(data));
		// The body must be a top-level JSON array, not an object; it is read outside the try
		// block, so a malformed body is not turned into the error response below.
		JsonArray body = reader.readArray();
		reader.close();
		// The MCS URL is taken from the incoming request and passed to the service together with
		// the parsed array.
		String mcsURL = getMCSUrl(httpServletRequest);

		Response response;
		try {
			// The returned builder is serialized as it stands and becomes the success payload with
			// no further wrapping.
			JsonArrayBuilder json = ENODriveServices.notifyMissingBO(context, body , mcsURL);
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, json.build().toString(), httpServletRequest);
		} 
		catch (XDriveCADException e) {
			// The failing files are logged at debug level only; the exception's toJson text is
			// sent back to the caller.
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, e.toJson() , httpServletRequest);
		} 
		catch (Exception e) {
			_trace.error("Exception while notifyMissing", e);
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "notifyMissing Failed", httpServletRequest);
		}
		return response;
	}

}
