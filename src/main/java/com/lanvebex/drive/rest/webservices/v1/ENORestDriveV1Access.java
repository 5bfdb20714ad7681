/*
 * Serves PUT and DELETE on one person's access entry for the object named by physicalid, and both
 * methods run the same sequence. They obtain an authenticated context and set its role, check the
 * X-DS-CSRFTOKEN header, pack path, query and body values into a string map, then hand that map to
 * an ENODriveAccess built on the context. Only PUT reads a body, a JSON object with a required
 * accessright and an optional message. Handled outcomes become responses through
 * ENOCommonWSServices.buildResponse: the model's JSON or an empty object on success,
 * INVALID_PARAMETER when the model returns false or accessright is absent, NAMING_ERROR for a
 * duplicate-name exception and SERVER_ERROR for any other exception.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.rest.model.ENODriveAccess;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Drive Rest webservice class to manage people access right
 */
@Path("/bos/{physicalid}/accesses/{peopleid}")
  
public class ENORestDriveV1Access extends RestService
{
	/** Logger for this class. */
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Access.class);

    /**
     * Edit PeopleRight 
    **/
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response editAccess(
    		@Context HttpServletRequest request,
    		@HeaderParam("X-DS-CSRFTOKEN") String xdscsrftoken_header,
    		@DefaultValue("") @PathParam("physicalid") String physicalid,
    		@DefaultValue("") @PathParam("peopleid") String id,
    		@DefaultValue("false") @QueryParam("expand") String expand,
    		@DefaultValue("false") @QueryParam("withactions") String withactions,
    		String data
    	) throws FrameworkException 
    {
    	// Declared before the try so the failure branch can still hand it to buildResponse; it is
    	// still null there when getAuthenticatedContext itself threw.
    	matrix.db.Context context = null;
    	try{
      	  // The role is set on this context before any model object is created from it; an
      	  // exception from either call ends the request as AUTHENTIFICATION_FAILED.
      	  context = getAuthenticatedContext(request,false);      
      	  // Set role on context
      	  ENOCommonWSServices.setRoleOnContext(context);
    	}
    	catch(Exception ex)
    	{
    		_trace.error("Exception in editAccess",ex);
    		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "",request);
    	}
    	
    	_trace.debug("Data body : "+data);
    	// Body is a JSON
    	// create JsonObject
        JsonReader jr = Json.createReader(new StringReader(data));
        
        // The body must be one JSON object; readObject throws otherwise and this method does not
        // catch that exception.
        JsonObject jo = jr.readObject();
        // Close JSON reader
        jr.close();
        
		// check csrf token
		try{
			// Only a MatrixException from this check is turned into SECURITY_FAILED; the check
			// runs after the body is parsed but before any field is read or any model call is
			// made.
			ENOCommonWSServices.checkSecurity(request, xdscsrftoken_header);
		}
	    catch(MatrixException ex)
		{
			_trace.error("Security Error",ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "", request);
		}
	    
	    // accessright is the one required body field, and it is checked before any model call.
	    if(!jo.containsKey("accessright"))
	    	return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
        
        // getString throws when the key holds a non-string value, so a body such as
        // {"accessright": 3} does not reach the error responses below.
        String accessright = jo.getString("accessright");
        // message is optional and defaults to the empty string, so the map always carries the key.
        String message = "";
        
        if(jo.containsKey("message"))
        	message = jo.getString("message");
        
    	// The model reads its inputs from this map by key; id carries the peopleid path segment,
    	// and expand and withactions pass through unparsed with "false" as their default.
    	Map<String,String> params = new HashMap<String,String>();
    	params.put("physicalid", physicalid);
    	params.put("id", id);
    	params.put("accessright", accessright);
    	params.put("message", message);
    	params.put("expand", expand);
    	params.put("withactions", withactions);
    	
    	X3DENOIPeople obj = new ENODriveAccess(context);
    	Response response = null;
    	try{
    		// On true the response body is getJson() of the same obj instance, read after edit
    		// returned.
    		if (obj.edit(params)){
        		
        		response =  ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj.getJson().build().toString(),request);
        	}
        	else{
        		// A false result from the model is reported as a client parameter error rather
        		// than a server failure.
        		response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
        	}
		}
	    catch (XDriveDuplicatedCADException e)
	    {
			_trace.debug("Duplication Exception while getting download : "
					+ e.getMessage() + " - " + e.getFileName());
			// This catch sits before the general Exception catch so a duplicate-name failure keeps
			// its own NAMING_ERROR response carrying the exception's JSON.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(),request);
		} 
		catch (Exception e)
		{
		    _trace.error("Exception in editAccess",e);
			// Any other model failure is logged with its stack trace, while the caller only sees
			// the fixed text Operation Failed.
			response =  ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
		}
        
    	return response;
    }
    
    
    /**
    * Delete People Right
     * @param physicalid
     * @param peopleid
     * @return
     * @throws FrameworkException
    **/
   @DELETE
   public Response deleteAccess(
   		@Context HttpServletRequest request,
 		@HeaderParam("X-DS-CSRFTOKEN") String xdscsrftoken_header,
 		@DefaultValue("") @PathParam("physicalid") String physicalid,
   		@DefaultValue("") @PathParam("peopleid") String peopleid,
		@DefaultValue("false") @QueryParam("expand") String expand
   	) throws FrameworkException 
   {
   	matrix.db.Context context = null;
   	try{
     	  // Same authentication and role step as in editAccess; any exception here yields
     	  // AUTHENTIFICATION_FAILED with a context that may be null.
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
	
	// No body is read for deletion, so only physicalid, the people id under key id, and expand are
	// passed.
	Map<String,String> params = new HashMap<String,String>();
	params.put("physicalid", physicalid);
	params.put("id",peopleid);
	params.put("expand", expand);
	
   	X3DENOIPeople obj = new ENODriveAccess(context);
   	Response response = null;
   	
   	try{
   		if (obj.remove(params))
   		{
   			// Success answers with an empty JSON object, {}, rather than the model's JSON.
   			JsonObject jo = Json.createObjectBuilder().build();
   			response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, jo.toString(),request);
   		}
   		else{
   			response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
   		}
   	}
   	catch (XDriveDuplicatedCADException e)
    {
		_trace.debug("Duplication Exception while getting download : "
				+ e.getMessage() + " - " + e.getFileName());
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
