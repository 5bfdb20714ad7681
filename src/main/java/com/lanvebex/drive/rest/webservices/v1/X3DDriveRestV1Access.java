/*
 * REST resource for one person's access to one business object: PUT changes that access and DELETE
 * removes it. Both handlers authenticate with the X-DS-CSRFTOKEN header, copy path, query and body
 * values into an untyped map under fixed keys, and pass the map to an X3DDriveAccess built on the
 * authenticated context. A true result gives a success response and false gives INVALID_PARAMETER
 * "Invalid Parameter". An XDriveCADException gives SERVER_ERROR with the exception's own JSON, and
 * any other exception gives SERVER_ERROR "Operation Failed".
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.rest.model.X3DDriveAccess;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/allaccesses/{peopleid}")
public class X3DDriveRestV1Access extends X3DDriveRestBase 
{
	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1Access.class);
	public X3DDriveRestV1Access(){}
	
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public Response editAccess(@Context final HttpServletRequest request,
									@DefaultValue("")  @HeaderParam("X-DS-CSRFTOKEN")		final String CSRFToken,
									@DefaultValue("")  @PathParam("physicalid")				String document_physicalid,
									@DefaultValue("") @PathParam("peopleid") 				final String people_physicalid, 
									@DefaultValue("false") @QueryParam("expand")		    final String expand,
									@DefaultValue("false") @QueryParam("withactions") 	final String withactions,
									final String dataBody ) throws FrameworkException 
	{
		Object response_obj 		= null;
		matrix.db.Context context 			= null;		

		try 
		{
			// The header defaults to "", which is never null, so the CSRF check always runs for
			// this method.
			context = doFullAuthentication(request,CSRFToken, false);
		}
		catch ( WebApplicationException waex ) 
		{
			return  waex.getResponse();
		}
		
		_trace.debug("Data body : " + dataBody);

	 	// Parsing happens before any try, so a malformed or non-object body throws out of the
	 	// method instead of becoming a buildResponse error.
	 	JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
	 	JsonObject object     = jsonReader.readObject();
	    jsonReader.close();
	    
		// "accessright" is the only mandatory body key; without it the reply is INVALID_PARAMETER
		// with an empty message.
		if( !object.containsKey("accessright"))
		{
			return (Response) ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
		}	
		      
		// getString without a default throws if the value is not a JSON string, and this line is
		// also outside the try below.
		String accessright 	= object.getString("accessright");
		String message 		= "";
		if( object.containsKey("message") )
		{
			message = object.getString("message"); 
		}
		
		// The two-argument getString returns null both when the key is absent and when its value
		// is not a string.
		String lastmodifier			= object.getString("lastmodifier", null);
	 	
	 	Map map = new HashMap<>();
	
	 	// "bo.physicalid" holds the business object from the path and "physicalid" holds the
	 	// person, the same key meanings that addAccess and getSharedWith use.
	 	map.put("bo.physicalid", document_physicalid);
	 	map.put("physicalid", people_physicalid);
	 	map.put("accessright", accessright);
	 	map.put("message", message);	
	 	map.put("expand", expand);
	 	map.put("withactions", withactions);
	 	// The raw request travels in the map alongside the string values, so the map is typed
	 	// loosely.
	 	map.put("request", request);
	 	map.put("lastmodifier", lastmodifier);
	 	
	 	X3DDriveAccess remover = new X3DDriveAccess(context);

	 	boolean success = false;
	 	try
	 	{
	 		// X3DDriveAccess decides success from the map; a false result is reported as a
	 		// parameter problem, not a server error.
	 		success = remover.edit(map);
	 		if(success)
	 		{
	 			// The response body is read from the same instance that ran edit.
	 			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, remover.getJson().build().toString(), request);	
	 		}
	 		else
	 		{
	 			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
	 		}
	 	}
	 	catch(XDriveCADException e)
	 	{
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());

	 		// The CAD exception supplies its own JSON body, so the client receives structured
	 		// failure details instead of a fixed message.
	 		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, e.toJson(), request);
	 	}
	 	catch (Exception e)
	 	{
	 		_trace.error("Exception in editAccess", e);
	 		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
	 	}
		return (Response) response_obj;
	}	
	
	/**
	 * DELETE takes no body, so lastmodifier comes from the query string and no accessright,
	 * message or withactions keys are set.
	 */
	@DELETE
	public Response deleteAccess(@Context final HttpServletRequest request,
								@DefaultValue("")  @HeaderParam("X-DS-CSRFTOKEN")		final String CSRFToken,
								@DefaultValue("")  @PathParam("physicalid")				String document_physicalid,
								@DefaultValue("") @PathParam("peopleid") 				final String people_physicalid,
								@DefaultValue("") @QueryParam("lastmodifier")			String lastmodifier,
								@DefaultValue("false") @QueryParam("expand")		    final String expand) throws FrameworkException 
	{
		Object response_obj 		= null;
		matrix.db.Context context 			= null;		

		try 
		{
			context = doFullAuthentication(request,CSRFToken, false);
		}
		catch ( WebApplicationException waex ) 
		{
			return  waex.getResponse();
		}

		Map map = new HashMap<>();
	
		map.put("bo.physicalid", document_physicalid);
		map.put("physicalid", people_physicalid);
		map.put("expand", expand);
		map.put("request", request);
		// Turns an empty or missing query value into null, matching the null that PUT stores when
		// the body has no "lastmodifier".
		map.put("lastmodifier", lastmodifier.isEmpty() ? null : lastmodifier);
	 	
	 	X3DDriveAccess remover = new X3DDriveAccess(context);
	 	boolean success = false;
	 	try
	 	{
	 		success = remover.remove(map);
	 		// On success the body is always the empty JSON object "{}".
	 		JsonObject output = Json.createObjectBuilder().build();
	 		if(success)
	 		{
	
	 			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, output.toString(), request);	
	 		}
	 		else
	 		{
	 			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
	 		}
	 	}
	 	catch(XDriveCADException e)
	 	{
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());

	 		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, e.toJson(), request);
	 	}
	 	catch (Exception e)
	 	{
	 		_trace.error("Exception in deleteAccess", e);
	 		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
	 	}
		return (Response) response_obj;
	
	}	

}
