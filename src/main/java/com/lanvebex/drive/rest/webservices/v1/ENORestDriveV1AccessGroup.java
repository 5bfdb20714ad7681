/*
 * Serves PUT and DELETE on one group's access entry for the object named by physicalid, using the
 * jakarta JSON, servlet and JAX-RS types. Each method authenticates and sets the role on a
 * context, then checks the X-DS-CSRFTOKEN header. It next fills a raw map with path and query
 * values plus the HttpServletRequest itself, and passes it to an X3DDriveAccessGroup built on that
 * context. PUT also needs a JSON body with accessright and has no message field. Handled outcomes
 * map to ERROR_TYPE values through ENOCommonWSServices.buildResponse: the model's JSON or an empty
 * object on success, INVALID_PARAMETER for a false result or a missing accessright, NAMING_ERROR
 * for a duplicate-name exception and SERVER_ERROR otherwise.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIGroup;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.rest.model.X3DDriveAccessGroup;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Drive Rest webservice class to manage access group right
 */
@Path("/bos/{physicalid}/groupaccesses/{groupid}")
  
public class ENORestDriveV1AccessGroup extends RestService
{
	/** Logger for this class. */
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AccessGroup.class);

    /**
     * Edit GroupRight 
    **/
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response editAccess(
    		@Context HttpServletRequest request,
    		@HeaderParam("X-DS-CSRFTOKEN") String xdscsrftoken_header,
    		@DefaultValue("") @PathParam("physicalid") String physicalid,
    		@DefaultValue("") @PathParam("groupid") String id,
    		@DefaultValue("false") @QueryParam("expand") String expand,
    		@DefaultValue("false") @QueryParam("withactions") String withactions,
    		String data
    	) throws FrameworkException 
    {
    	// Kept outside the try so the failure branch can pass it on; it is null there if
    	// authentication threw.
    	matrix.db.Context context = null;
    	try{
        	 // The context is authenticated and given its role before the group model is built
        	 // from it; any exception from these two calls becomes AUTHENTIFICATION_FAILED.
        	 context = getAuthenticatedContext(request,false);      
        	  // Set role on context
        	 ENOCommonWSServices.setRoleOnContext(context);
    	}    	
      	catch(Exception ex)
    	{
    		_trace.error("Exception in editAccess",ex);
    		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "",request);
    	}
    	
    	// Body is a JSON
    	// create JsonObject
        JsonReader jr = Json.createReader(new StringReader(data));
        // The body must parse as one JSON object; a parse failure is not caught by this method.
        JsonObject jo = jr.readObject();
        // Close JSON reader
        jr.close();
        
		// check csrf token
		try{
			// Only a MatrixException counts as a refused token; the check runs after parsing but
			// before the body fields are used.
			ENOCommonWSServices.checkSecurity(request, xdscsrftoken_header);
		}
	    catch(MatrixException ex)
		{
			_trace.error("Security Error",ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "", request);
		}
		
	    // Without accessright the request is rejected before the model sees it.
	    if(!jo.containsKey("accessright"))
	    	return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
		
        // getString throws when accessright holds a non-string JSON value.
        String accessright = jo.getString("accessright");
        
    	// A raw map is used because the values mix Strings with the HttpServletRequest put below.
    	Map params = new HashMap<>();
    	params.put("physicalid", physicalid);
    	params.put("id", id);
    	params.put("accessright", accessright);
    	params.put("expand", expand);
    	params.put("withactions", withactions);
    	// Unlike the people edit endpoint, the group model receives the request object itself
    	// under key request.
    	params.put("request", request);
    	
    	X3DENOIGroup obj = new X3DDriveAccessGroup(context);
    	Response response = null;
    	try{    	
    		// On true the response body is getJson() of this same obj, read after edit returned.
    		if (obj.edit(params)){
        		response =  ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj.getJson().build().toString(),request);
        	}
        	else{
        		// A false result is a client parameter error, not a server failure.
        		response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
        	}
    	}
		catch (XDriveDuplicatedCADException e)
    	{
			_trace.debug("Duplication Exception while getting download : "+ e.getMessage() + " - " + e.getFileName());
			// Caught ahead of the general Exception so a duplicate-name failure keeps its
			// NAMING_ERROR response with the exception's JSON.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(),request);
    	}
        catch (Exception e)
    	{
		    _trace.error("Exception in editAccess",e);
			// Other failures are logged with their stack trace; the caller receives only Operation
			// Failed.
			response =  ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
    	}
    	
    	return response;
    }
    
    /**
     * Delete GroupRight
     * @param physicalid
     * @param groupid
     * @return
    **/
   @DELETE
   public Response deleteAccess(
   		@Context HttpServletRequest request,
   		@HeaderParam("X-DS-CSRFTOKEN") String xdscsrftoken_header,
   		@DefaultValue("") @PathParam("physicalid") String physicalid,
   		@DefaultValue("") @PathParam("groupid") String groupid,
		@DefaultValue("false") @QueryParam("expand") String expand
   	) throws FrameworkException 
   {
   	matrix.db.Context context = null;
   	try{
     	  context = getAuthenticatedContext(request,false);      
     	  // Set role on context
     	 ENOCommonWSServices.setRoleOnContext(context);
   	}   	
   	catch(Exception ex)
   	{
   		_trace.error("Exception in delete access",ex);
   		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "",request);
   	}
   	
   	// check csrf token
	try{
		ENOCommonWSServices.checkSecurity(request, xdscsrftoken_header);
	}
    catch(MatrixException ex)
	{
		_trace.error("Security Error",ex);
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "", request);
	}
	
	// Deletion reads no body: physicalid, the group id under key id, expand and the request are
	// all the model gets.
	Map params = new HashMap<>();
	params.put("physicalid", physicalid);
	params.put("id",groupid);
	params.put("expand", expand);
	params.put("request", request);
	
   	X3DENOIGroup obj = new X3DDriveAccessGroup(context);
   	Response response = null;
   	try{
   		if (obj.remove(params))
   		{
   			// Success answers with an empty JSON object, {}.
   			JsonObject jo = Json.createObjectBuilder().build();
   			response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, jo.toString(),request);
   		}
   		else{
   			response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
   		}
   	}
   	catch (XDriveDuplicatedCADException e)
   	{
		_trace.debug("Duplication Exception while getting download : " + e.getMessage() + " - " + e.getFileName());
		response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(),request);
   	}
    catch (Exception e)
	{
       _trace.error("Exception in deleteAccess",e);
       response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
	}
   	
   	return response;
   }
}
