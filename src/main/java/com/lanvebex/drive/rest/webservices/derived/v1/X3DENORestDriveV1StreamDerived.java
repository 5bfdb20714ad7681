/*
 * Serves a POST endpoint that returns stream information for documents identified by physical IDs,
 * following the same path as the download-ticket endpoint but with download set to false. After
 * authentication, the physicalids array and optional streamId from the JSON body go into an
 * argument map for X3DDriveDocumentStreams.get. A non-null result means the instance's getJson
 * output is returned, and a null result gives a no-content response. An XDriveCADException is
 * returned as its own JSON, and any other exception gives a generic failure message.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.rest.model.X3DDriveDocumentStreams;
import com.lanvebex.drive.rest.webservices.v1.X3DDriveRestBase;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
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
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used to declare RESTful Web services using JAX-RS
 */
@Path("/getStreamInfo")
public class X3DENORestDriveV1StreamDerived extends X3DDriveRestBase{
	
	static private XLogger _trace = XLoggerFactory.getXLogger(X3DENORestDriveV1StreamDerived.class);
	
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getStreamInfo(@Context HttpServletRequest httpServletRequest, String data) throws FrameworkException {
		
		_trace.debug("getStreamInfo - Enter");
		

		matrix.db.Context context = null;
				
		try {
			context = doFullAuthentication(httpServletRequest, null, false);
		}
		catch (WebApplicationException e ) {
			return e.getResponse();
		}
		
		_trace.debug("Data body : " + data);
		
		JsonReader reader = Json.createReader(new StringReader(data));
		JsonObject body = reader.readObject();
		reader.close();
		// A missing physicalids key leaves listIds null, and the getValuesAs call below then
		// throws outside the try block.
		JsonArray listIds = body.getJsonArray("physicalids");
		// When streamId is absent, "authoring" is used.
		String streamId = body.getString("streamId", "authoring");
		
		Map<String, Object> args = new HashMap<>();
		args.put("ids", listIds.getValuesAs(JsonString.class));
		args.put("streamId", streamId);
		// This flag is the only argument that differs from the download endpoint; false asks get
		// for stream information rather than download data.
		args.put("download", false);
		X3DDriveDocumentStreams dds = new X3DDriveDocumentStreams(context);

		Response response;
		try {
			// Only a null or non-null result matters here; getJson is read from the same instance
			// afterwards, so get must run first.
			if(null == dds.get(args)) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_CONTENT, "No Content to get" , httpServletRequest);
			} else {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, dds.getJson().build().toString() , httpServletRequest);
			}
		} catch (XDriveCADException e) {
			// The failing files are logged at debug level, and the exception's toJson text becomes
			// the error body.
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, e.toJson() , httpServletRequest);
		} 
		catch (Exception e) {
			_trace.error("Exception while getting stream info", e);
			// Other failures return a fixed message; the exception itself goes only to the error
			// log.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "GetStreamInfo Failed" , httpServletRequest);
		}
		return response;
	
	}

}
