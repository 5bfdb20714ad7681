/*
 * Serves a GET on /versions that returns a fixed JSON list of API versions once the caller is
 * authenticated. The body holds a "current" object, a "supported" array from 1.14 down to 1.9 and
 * a "deprecated" array from 1.8 down to 1.0. Each entry comes from getVersionJson with the same
 * "/v1" uri. The JSON text is wrapped by ENOCommonWSServices.buildResponse as a success response,
 * or as a SERVER_ERROR "Transaction Failed" response if building it throws.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**This class Handle REST calls that return the supported API versions.*/
@Path("/versions")
public class ENORestDriveVersion extends X3DDriveRestBase
{
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveVersion.class);
	
	@GET
	@Produces("application/json")
	public Response getVersions(@Context final HttpServletRequest request,@Context final HttpServletResponse response) throws FrameworkException
	{
		_trace.debug("getVersions - Get Versions Enter");
		matrix.db.Context context		= null;
		Object response_obj = null;

		try 
		{
			// A null CSRF token makes checkCSRF skip the token check, and false means the role is
			// set on the context; a read-only listing needs no token.
			context = doFullAuthentication(request, null, false);
		}
		catch ( WebApplicationException waex ) 
		{
			// The base class has already built the error response inside the exception, so it is
			// returned as is instead of being rethrown to the container.
			return  waex.getResponse();
		}
		
		try
		{
			// Collects the three top-level keys; adding a JsonObjectBuilder or JsonArrayBuilder to
			// it builds that child at the moment of the add.
			final JsonObjectBuilder jsonOld = Json.createObjectBuilder();

			//Add current
			jsonOld.add("current", getVersionJson(1,14, "/v1"));
			
			//Max version first
			//Add supported
			final JsonArrayBuilder supportedVersionsArrayBuilder = Json.createArrayBuilder();
			// The "current" entry is repeated here as the first supported version, so a new
			// release needs its numbers changed in both places.
			supportedVersionsArrayBuilder.add(getVersionJson(1,14, "/v1"));
			supportedVersionsArrayBuilder.add(getVersionJson(1,13, "/v1"));
			supportedVersionsArrayBuilder.add(getVersionJson(1,12, "/v1"));
			supportedVersionsArrayBuilder.add(getVersionJson(1,11, "/v1"));
			supportedVersionsArrayBuilder.add(getVersionJson(1,10, "/v1"));
			supportedVersionsArrayBuilder.add(getVersionJson(1,9, "/v1"));
			jsonOld.add("supported", supportedVersionsArrayBuilder);
			
			//Add deprecated
			final JsonArrayBuilder deprecatedVersionsArrayBuilder = Json.createArrayBuilder();
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,8, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,7, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,6, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,5, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,4, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,3, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,2, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,1, "/v1"));
			deprecatedVersionsArrayBuilder.add(getVersionJson(1,0, "/v1"));
			jsonOld.add("deprecated", deprecatedVersionsArrayBuilder);
			
			// Context is non-null here because authentication succeeded; buildResponse receives
			// the serialized JSON text, not the object.
			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, jsonOld.build().toString(), request);
		}
		catch (Exception e)
		{
			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Transaction Failed", request);
		}
		
		// buildResponse is declared to give back an Object, so the cast assumes it always produces
		// a Response for both the success and the error branch.
		return (Response) response_obj;
	}
	
	/**
	 * Returns the builder unbuilt so the caller's add builds it; for example (1, 14, "/v1")
	 * becomes {"major":1,"minor":14,"uri":"/v1"}.
	 */
	private JsonObjectBuilder getVersionJson(final int major, final int minor, final String uri)
	{
		final JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("major", major);
		json.add("minor", minor);
		json.add("uri", uri);
		return json;
	}
}
