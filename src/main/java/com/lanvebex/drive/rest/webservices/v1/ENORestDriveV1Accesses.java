/*
 * Serves the collection of people accesses on the object named by physicalid: GET lists them
 * through ENODriveAccessesList and POST adds one through ENODriveAccess. Both methods start by
 * authenticating and setting the role on a context, returning AUTHENTIFICATION_FAILED if that
 * throws. Only POST checks the X-DS-CSRFTOKEN header and reads a JSON body, which needs
 * accessright and id and may carry email and message. Results map to ERROR_TYPE values through
 * ENOCommonWSServices.buildResponse: the model's JSON on success, INVALID_PARAMETER on a null list
 * result, an empty new id or a missing field, NAMING_ERROR for a duplicate-name exception, and
 * SERVER_ERROR for other exceptions in POST.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.rest.model.ENODriveAccess;
import com.lanvebex.drive.rest.model.ENODriveAccessesList;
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
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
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
 * Drive Rest webservice class to manage people accesses
 */
@Path("/bos/{physicalid}/accesses")
  
public class ENORestDriveV1Accesses extends RestService
{
	/** Logger for this class. */
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Accesses.class);
    
    
    /**
     * Get List of PeopleRights of a bo.
     * @see ENODriveAccessesList#get(Map)
    **/
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSharedWith(
    		@Context HttpServletRequest request,
    		@DefaultValue("") @PathParam("physicalid") String physicalid,
    		@DefaultValue("0")  @QueryParam("limit") String limit,
    		@DefaultValue("0")  @QueryParam("page") String page,
    		@DefaultValue("a")  @QueryParam("sort") String sort,
    		@DefaultValue("false")  @QueryParam("withactions") String withactions
    	) throws FrameworkException 
    {
    	matrix.db.Context context = null;
    	try{
        	 // Any exception from authentication or role setting returns AUTHENTIFICATION_FAILED,
        	 // possibly with a null context.
        	 context = getAuthenticatedContext(request,false);      
        	  // Set role on context
        	 ENOCommonWSServices.setRoleOnContext(context);
    	}    	
      	catch(Exception ex)
    	{
    		_trace.error("Exception in getSharedWith",ex);
    		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
    	}
    	
    	Response response = null;
    	
    	// Only physicalid and withactions reach the list model.
    	Map<String,String> params = new HashMap<String,String>();
    	params.put("physicalid", physicalid);
    	params.put("withactions", withactions);
    	    	
    	X3DENORestListAdaptor data = new ENODriveAccessesList(context);
    	// A null return from get is the failure signal; getJson is read from the same data
    	// instance only when get returned non-null.
    	if (null==data.get(params))
    		response =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter",request);
    	else 
    		response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, data.getJson().build().toString() ,request);
    	return response;
    }
    
    /**
     * This method is to add a access right on a bo 
    **/
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAccess(
    		@Context HttpServletRequest request,
    		@HeaderParam("X-DS-CSRFTOKEN") String xdscsrftoken_header,
    		@DefaultValue("") @PathParam("physicalid") String physicalid,
    		@DefaultValue("false") @QueryParam("expand") String expand,
    		@DefaultValue("false") @QueryParam("withactions") String withactions,
    		String data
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
    		_trace.error("Exception in addAccess",ex);
    		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "",request);
    	}
    	
    	_trace.debug("Data body : "+data);
    	// Body is a JSON
    	// create JsonObject
        JsonReader jr = Json.createReader(new StringReader(data));
        // The body must be one JSON object; readObject throws otherwise and the exception is not
        // caught here.
        JsonObject jo = jr.readObject();
        // Close JSON reader
        jr.close();
        
		// check csrf token
		try{
			// Only a MatrixException is mapped to SECURITY_FAILED; the check follows parsing and
			// comes before any body field is used.
			ENOCommonWSServices.checkSecurity(request, xdscsrftoken_header);
		}
	    catch(MatrixException ex)
		{
			_trace.error("Security Error",ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "", request);
		}
		
	    // Both accessright and id are required; id comes from the body here because this path has
	    // no peopleid segment.
	    if((!jo.containsKey("accessright")) || (!jo.containsKey("id")))
	    	return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
        
        String accessright = jo.getString("accessright");
        // getString throws for either field when it holds a non-string JSON value.
        String id = jo.getString("id");
        
        // email and message default to the empty string, so the model always finds both keys.
        String email = "";
        
        String message = "";
        
        if(jo.containsKey("email"))
        	email = jo.getString("email");
        
        if(jo.containsKey("message"))
        	message = jo.getString("message");
        
    	// A raw map is used because it mixes String values with the HttpServletRequest stored
    	// under key request.
    	Map params = new HashMap<>();
    	params.put("physicalid", physicalid);
    	params.put("id", id);
    	params.put("email", email);
    	params.put("accessright", accessright);
    	params.put("message", message);
    	params.put("expand", expand);
    	params.put("withactions", withactions);
    	params.put("request", request);
    	
    	X3DENOIPeople obj = new ENODriveAccess(context);
    	Response response = null;
        try{
        	// add returns the new entry's id; a null or empty value is treated as failure below.
        	String newid = obj.add(params);
        	_trace.debug("Share is done, ID is : "+newid);
        	
        	if (newid!=null && !newid.isEmpty()){
        		params.put("id", newid);
        		// On success the response body is getJson() of this same obj, read after add
        		// returned.
        		response =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, obj.getJson().build().toString(), request);
        	}
        	else{
        		// A null or empty id is reported as a client parameter error.
        		response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
        	}
        }
        catch (XDriveDuplicatedCADException e)
	    {
			_trace.debug("Duplication Exception while getting download : "
					+ e.getMessage() + " - " + e.getFileName());
			// Caught ahead of the general Exception so a duplicate-name failure keeps its
			// NAMING_ERROR response with the exception's JSON.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(),request);
		} 
	    catch (Exception e)
		{
		    _trace.error("Exception in editAccess",e);
			// Other failures are logged with their stack trace and reported to the caller only as
			// Operation Failed.
			response =  ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
		}
        
    	return response;
    }
}
