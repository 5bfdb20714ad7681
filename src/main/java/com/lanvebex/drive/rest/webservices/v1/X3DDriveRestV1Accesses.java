/*
 * REST resource for all accesses on one business object: GET lists who it is shared with, POST
 * adds an access, and DELETE removes the caller's own access. GET authenticates with a null CSRF
 * token, so no token is checked, while POST and DELETE pass the X-DS-CSRFTOKEN header value. Each
 * handler copies its inputs into an untyped map keyed by fixed names. Listing goes through
 * X3DDriveAccessesList seen as an X3DENORestListAdaptor, and adding or removing goes through
 * X3DDriveAccess. Results are wrapped by ENOCommonWSServices.buildResponse: a null or false result
 * gives INVALID_PARAMETER, and exceptions inside the try blocks give SERVER_ERROR.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.rest.model.X3DDriveAccess;
import com.lanvebex.drive.rest.model.X3DDriveAccessesList;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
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

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/allaccesses")
public class X3DDriveRestV1Accesses extends X3DDriveRestBase
{
	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1Accesses.class);

	public X3DDriveRestV1Accesses(){}

	/**
	 * limit and page default to "0" and sort defaults to "a", all as strings, while filteron and
	 * filter have no default and are null when absent.
	 */
	@GET
	@Produces("application/json")
	public Response getSharedWith(@Context final HttpServletRequest request ,
										@DefaultValue("") @PathParam("physicalid") final String document_physicalid,
										@DefaultValue("") @QueryParam("fields") final String fields,
										@DefaultValue("0") @QueryParam("limit") final String limit,
										@DefaultValue("0") @QueryParam("page") final String page,	
										@DefaultValue("a") @QueryParam("sort") final String sort,
										@QueryParam("filteron") final String filteron,
										@QueryParam("filter") final String filter,
										@DefaultValue("false") @QueryParam("withactions") 	final String withactions) throws MatrixException
	{
		matrix.db.Context context = null;
		Object response_obj = null;


		try
		{
			// A null token skips the CSRF check, so this read-only listing needs no X-DS-CSRFTOKEN
			// header.
			context = doFullAuthentication(request, null, false);
		}
		catch(WebApplicationException waex)
		{
			return waex.getResponse();
		}
		
		// Every paging and filter value goes into the map unparsed, so their meaning and
		// validation rest with the list adaptor.
		Map map = new HashMap<>();

		map.put("bo.physicalid", document_physicalid);
		map.put("fields", fields);
		map.put("limit", limit);
		map.put("page", page);
		map.put("sort", sort);
		map.put("filteron", filteron);
		map.put("filter", filter);
		map.put("withactions", withactions);
		map.put("request", request);
	
		final X3DENORestListAdaptor adaptor = new X3DDriveAccessesList(context);

		// get runs outside any try, so its exceptions leave the method (which declares
		// MatrixException) rather than becoming a buildResponse error.
		Object result = adaptor.get(map);

		// The returned value serves only as a signal: null gives INVALID_PARAMETER, and any other
		// value leads to a body taken from adaptor.getJson().
		if(null == result)
		{
			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
		}
		else
		{	
			response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, adaptor.getJson().build().toString(), request);
		}

		return (Response) response_obj;
	}

	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response addAccess(@Context HttpServletRequest request, 
				@DefaultValue("")  @HeaderParam("X-DS-CSRFTOKEN")		final String CSRFToken,
			    @DefaultValue("") @PathParam("physicalid") 				final String document_physicalid,
				@DefaultValue("false") @QueryParam("expand")		    final String expand,
				@DefaultValue("false") @QueryParam("withactions") 	final String withactions,
			    final String dataBody) throws FrameworkException 
	{
		matrix.db.Context context = null;		
		Object response_obj = null;
		
		try 
		{
			// The header defaults to "", never null, so the CSRF token is always checked here.
			context = doFullAuthentication(request,CSRFToken, false);
		}
		catch ( WebApplicationException waex ) 
		{
			return  waex.getResponse();
		}
			
		_trace.debug("Data body : " + dataBody);

        // Read the json structure
	 	JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
	 	// Like the PUT handler, parsing happens outside the try, so a malformed body is not mapped
	 	// to an error response.
	 	JsonObject object     = jsonReader.readObject();
	    jsonReader.close();

	    // The body must hold "accessright" plus at least one of "id" or "login"; for example
	    // {"accessright":"x"} alone is rejected with an empty INVALID_PARAMETER message.
	    if(!(object.containsKey("accessright") &&
	    		(
		    			object.containsKey("id") ||
		    			object.containsKey("login") 						
	    		)
	    	))
	    {
	    	return (Response) ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
	    }
	    
	    String accessright 	= object.getString("accessright");
	    // The body's "physicalid" is stored under map key "physicalid", while the path id is
	    // stored under "bo.physicalid".
	    String document_physicalid1 	= object.getString("physicalid", "");
	    String id		 	= object.getString("id", "");
	    String type		 = object.getString("type", "");
		String email	 	= object.getString("email", "");
	    String message 		= object.getString("message", "");
	    // A missing "lastmodifier" stays null, while the other optional fields default to "".
	    String lastmodifier	= object.getString("lastmodifier", null);
	    
		Map map = new HashMap<>();

		map.put("bo.physicalid", document_physicalid);
		map.put("physicalid", document_physicalid1);
		map.put("type", type);
		map.put("id", id);
		map.put("email", email);
		map.put("accessright", accessright);
		map.put("message", message);	
		map.put("expand", expand);
		map.put("withactions", withactions);
		map.put("request", request);
		map.put("lastmodifier", lastmodifier);
        
        final X3DDriveAccess adder = new X3DDriveAccess(context);
        String shareId = null;
        try
        {
        	// add returns the new share id; null or an empty string is treated as a parameter
        	// failure and not as a server error.
        	shareId = adder.add(map);
		   _trace.debug("Share is done, ID is : " + shareId);
        	if(null != shareId && !shareId.isEmpty())
        	{
        		map.put("id", shareId);
        		// The success body comes from the same X3DDriveAccess instance that performed add.
        		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, adder.getJson().build().toString(), request);	
        	}
        	else
        	{
        		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
        	}
        }
        catch(XDriveCADException e)
        {
			_trace.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());

        	// CAD failures return the exception's JSON so the client can see the failing files
        	// instead of a fixed message.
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
	 * Unlike deleteAccess on the per-person path, no "physicalid" key is put in the map, which is
	 * the only difference in what remove receives.
	 */
	@DELETE
	public Response deleteMyAccess(@Context final HttpServletRequest request,
								@DefaultValue("")  @HeaderParam("X-DS-CSRFTOKEN")		final String CSRFToken,
								@DefaultValue("")  @PathParam("physicalid")				String document_physicalid,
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
		map.put("expand", expand);
		map.put("request", request);
		// An empty or missing query value becomes null, so remove sees the same null in both
		// cases.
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
	 		_trace.error("Exception in deleteMyAccess", e);
	 		response_obj = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
	 	}
		return (Response) response_obj;
	
	}	
}
