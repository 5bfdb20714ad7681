/*
 * Handles a POST that grants one access right on an object to several targets at once. The JSON
 * body is parsed and checked in two steps, and its values are copied into a parameter map together
 * with the path id and the query flags. X3DDriveAccessesList.addAllAccesses then applies the map
 * along with the ids string. The failedIds array in the object it returns decides between an
 * empty-object success and a MULTI_CONTENT response that carries that object.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.X3DDriveAccessesList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/allaccesses/batch/add")
public class X3DDriveRestV1BatchAccesses extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1BatchAccesses.class);
	
	    @POST 
	    @Consumes({ MediaType.APPLICATION_JSON})
	    @Produces({ MediaType.APPLICATION_JSON})
	    public Response addAccess( @Context HttpServletRequest requestJEE, 
	    		@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
	    		@DefaultValue("") @PathParam("physicalid") String physicalid,
	    		@DefaultValue("false") @QueryParam("expand") String expand, 
	    		@DefaultValue("false") @QueryParam("withactions") String withActions,
	    		  String dataBody) 
	    				  throws FrameworkException {
	    	Response retValue;
	    	matrix.db.Context context = null;
	    	try{
	    		context = doFullAuthentication(requestJEE,csrfToken,false );
	    	} catch (WebApplicationException wae) {
	    		return wae.getResponse();
	    	}
	    	_trace.debug("Data body : " + dataBody);
	    	// The reader and readObject run outside the try block, so a body that is not a JSON
	    	// object fails here rather than producing the SERVER_ERROR response below.
	    	JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
	    	JsonObject body = jsonReader.readObject();
	    	jsonReader.close();
	    	// The body must hold "accessright" and "ids", or "login" with "email"; otherwise
	    	// INVALID_PARAMETER is returned before any change.
	    	if (!body.containsKey("accessright") || ! (body.containsKey("ids") || body.containsKey("login") )) {
	    		return  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "",requestJEE);	    		
	    	}
	    	// accessright is read with no default; the first check guarantees the key exists, but
	    	// getString still throws if its value is not a JSON string.
	    	String accessright = body.getString("accessright");
	    	// The body's own "physicalid" (empty by default) is kept apart from the path id, which
	    	// is stored under "bo.physicalid".
	    	String p = body.getString("physicalid","");
	    	// "login" itself is never read here, so a body with neither "ids" nor "email" is refused.
	    	if (!body.containsKey("ids") && !body.containsKey("email")) {
	    		return  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "",requestJEE);
	    	}
	    	// ids stays one string and is passed to addAllAccesses as it is; this method does not
	    	// split it.
	    	String ids = body.getString("ids", "");
	    	String type = body.getString("type","");
	    	String email = body.getString("email","");
	    	String message = body.getString("message","");
	    	// lastmodifier defaults to null rather than empty, so the map can hold a null value
	    	// under that key.
	    	String lastModifier = body.getString("lastmodifier", null);
	    	Map<String,Object> params = new HashMap<String,Object>();
	    	params.put("bo.physicalid", physicalid);
	    	params.put("physicalid", p);
	    	params.put("type", type);
	    	params.put("email", email);
	    	params.put("accessright", accessright);
	    	params.put("message", message);
	    	params.put("expand", expand);
	    	params.put("withactions", withActions);
	    	params.put("request", requestJEE);
	    	params.put("lastmodifier", lastModifier);
	    	X3DDriveAccessesList driveAccesses = new X3DDriveAccessesList(context);
	    	try{
	    		_trace.debug("Sharing with "+ids);
	    		JsonObject failed =  driveAccesses.addAllAccesses(ids,params);
	    		// An empty failedIds array sends "{}" with NO_ERROR; when the array has one entry
	    		// or more, the whole returned object's text goes back as MULTI_CONTENT.
	    		if (failed.getJsonArray("failedIds").isEmpty()){
	    			retValue = ENOCommonWSServices.buildResponse(context, 
	    					ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, "{}",requestJEE);
	    		}else {
	    			retValue = ENOCommonWSServices.buildResponse(context, 
	    					ENOCSCollabSpaceConstant.ERROR_TYPE.MULTI_CONTENT, failed.toString(),requestJEE);
	    		}	
	    	} catch (Exception e) {
	    		// Every exception from the add step, checked or runtime, ends in a SERVER_ERROR
	    		// with "Operation Failed".
	    		_trace.error("Exception in editAccess", e);
	    		retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed",requestJEE);
	    	}
	    	return retValue;
	    }
}
