/*
 * Exposes two batch POST endpoints under /bos/favorites/batch that add or remove favorites for a
 * list of objects. Both authenticate with the CSRF header, parse the JSON body and pass its "ids"
 * string as "physicalid", plus "lastmodifier", to an X3DDriveFavoriteItems. Adding reports any
 * non-empty result map as MULTI_CONTENT with its "failed" entry. Removing reports only the first
 * entry of the failed list. A MatrixException in either endpoint gives a server error with an
 * empty body.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.X3DDriveFavoriteItems;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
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

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/favorites/batch")
public class X3DDriveRestV1BatchFavorites extends X3DDriveRestBase{
	    private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1Favorites.class);
	    

	    @POST 
	    @Produces({ MediaType.APPLICATION_JSON})
	    @Consumes({ MediaType.APPLICATION_JSON})
	    @Path("/add")
	    public Response addToFavorite( @Context HttpServletRequest requestJEE, 
	    		@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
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
	    	JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
	    	JsonObject body = jsonReader.readObject();
	    	jsonReader.close();
	    	Map<String,Object> params = new HashMap<String,Object>();
	    	// This empty map is replaced by the map addAll returns, so its initial contents are
	    	// never sent.
	    	Map<String,Object> result = new HashMap<String,Object>();

	    	
	    	String ld = body.getString("ids") ;
	    	
	    	// The whole ids string goes under "physicalid", the same key the single-object
	    	// favorite endpoint uses for one id.
	    	params.put("physicalid", ld);
	    	params.put("lastmodifier", body.getString("lastmodifier"));
	    	X3DDriveFavoriteItems driveFavoriteRemover= new X3DDriveFavoriteItems(context);
	    	try{
		    	result = driveFavoriteRemover.addAll(params);	    	
		    	// Success means addAll returned an empty map, and the body then sent is that empty
		    	// map's toString, "{}"; any entry at all makes the call count as a partial
		    	// failure.
		    	if (!result.isEmpty()){
		    		retValue = ENOCommonWSServices.buildResponse(context, 
							  ENOCSCollabSpaceConstant.ERROR_TYPE.MULTI_CONTENT, result.get("failed").toString(),requestJEE);
		    	}else {
		    		retValue = ENOCommonWSServices.buildResponse(context, 
							  ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.toString(),requestJEE);
		    	}
		    	
			}catch (MatrixException moEx){
				// Only MatrixException is caught here, and it becomes a SERVER_ERROR with an empty
				// body.
				retValue=  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "",requestJEE);
		
			}

	    	return retValue;

	    }
	    
	    
	    /**
	     * Unlike the add endpoint, this one declares no consumed or produced media types.
	     */
	    @POST
	    @Path("/delete")
	    public Response removeFromFavorite(@Context HttpServletRequest requestJEE, 
	    		@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
	    		String dataBody) 
	    				throws FrameworkException {
	    	Response retValue=null;
	    	matrix.db.Context context = null;
	    	try{
	    		context = doFullAuthentication(requestJEE,csrfToken,false );
	    	} catch (WebApplicationException wae) {
	    		return wae.getResponse();
	    	}
	    	_trace.debug("Data body : " + dataBody);
	    	JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
	    	JsonObject body = jsonReader.readObject();
	    	jsonReader.close();
	    	// On a normal return from removeAll, successReturnValue is set when the failed list is
	    	// empty, and failedReturnValue is set otherwise.
	    	String successReturnValue=null;
	    	String failedReturnValue=null;
	    		
	    	Map<String,Object> params = new HashMap<String,Object>();

	    	params.put("physicalid", body.getString("ids"));
	    	X3DDriveFavoriteItems favoriteRemover = new X3DDriveFavoriteItems(context);
	    	// As in the add endpoint, lastmodifier is required in the body because getString has
	    	// no default here.
	    	params.put("lastmodifier", body.getString("lastmodifier"));

	    	try{
	    		StringList failed = favoriteRemover.removeAll(params);
	    		if (failed.isEmpty()){
	    			JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
	    			// On success the body is the text of a JSON object built with no entries.
	    			successReturnValue=jsonBuilder.build().toString();
	    		}else{
	    			// Only the first failed entry is reported: with three entries, just the first
	    			// is sent. The cast expects that entry to be a String.
	    			failedReturnValue=(String) failed.get(0);
	    		}
	    			
	    	}catch (MatrixException moEx) {
	    			_trace.error("Exception in remove favorite", moEx);
	    			// This server error response is returned at once, so the block below does
	    			// not replace it.
	    			retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "",requestJEE);
	    			return retValue;
	    		}
	    	
	    	// A null success value, after a failure, yields MULTI_CONTENT
	    	// with a possibly null body.
	    	if ( successReturnValue !=null ){
	    	retValue = ENOCommonWSServices.buildResponse(context, 
							  ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, successReturnValue,requestJEE);
	    	}else {
	    		retValue = ENOCommonWSServices.buildResponse(context, 
							  ENOCSCollabSpaceConstant.ERROR_TYPE.MULTI_CONTENT, failedReturnValue,requestJEE);
	    	}
	    	
	    	return retValue;
	    }
}
