/*
 * Adds one object, named by the path id, to favorites or removes it from them. POST authenticates,
 * copies every body field into the parameter map and calls add on an X3DDriveFavoriteItem, then
 * returns that item's JSON or a not-found response. DELETE calls remove with the lastmodifier
 * query value and returns an empty JSON object or a server error.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.drive.rest.model.X3DDriveFavoriteItem;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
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

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/favorites/{physicalid}")
public class X3DDriveRestV1Favorite extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1Favorite.class);
	

	    @POST 
	    @Produces({ MediaType.APPLICATION_JSON})
	    @Consumes({ MediaType.APPLICATION_JSON})
	    public Response addToFavorite( @Context HttpServletRequest requestJEE, 
	    		@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
	    		@DefaultValue("") @PathParam("physicalid") String physicalid,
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
	    	params.put("physicalid", physicalid);			
			X3DENOIBusinessObject favoriteAdder =  new X3DDriveFavoriteItem(context);
			// Every body value must be a JSON string, because the cast to JsonString throws for a
			// number, boolean, array or object. The copy runs after the path id is put, so a body
			// key named "physicalid" replaces it.
			body.forEach((entryname,jsonVal)->{
				params.put(entryname,((JsonString)jsonVal).getString()) ;	
			});

	    	try{
				// A null from add and a MatrixException are both answered with RESOURCE_NOT_FOUND
				// and an empty body, so the client cannot tell the two cases apart.
				if (null == favoriteAdder.add(params)) {
				retValue =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",requestJEE);
				} else {
					// getJson is read only after add has returned non-null.
					retValue =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, favoriteAdder.getJson().build().toString(),requestJEE);
				}
			}catch (MatrixException moEx){
				retValue=  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",requestJEE);
			}
	    	return retValue;
		}
	        
	    @DELETE 
	    public Response removeFromFavorite( @Context HttpServletRequest requestJEE, 
	    		@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
	    		  @DefaultValue("") @PathParam("physicalid") String physicalid,
	    			@DefaultValue("WEBAPP") @QueryParam("lastmodifier") String strlastmodified) 
	    				  throws FrameworkException {
	    	Response retValue;
	    	matrix.db.Context context = null;
	    	try {
	        	context = doFullAuthentication(requestJEE,csrfToken,false );
		      	} catch (WebApplicationException wae) {
		      		return wae.getResponse();
		      	}
		  Map<String,Object> params = new HashMap<String,Object>();
		  params.put("physicalid", physicalid);					 	    	
		  X3DENOIBusinessObject favoriteRemover = new X3DDriveFavoriteItem(context);
		  params.put("lastmodifier",strlastmodified);

		     try{  
			  // remove returns a boolean: true sends the text of an object built with no entries,
			  // and false sends the generic failure text as a SERVER_ERROR.
			  if ( favoriteRemover.remove(params)){	    	
				  	JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
					retValue =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR , jsonBuilder.build().toString(),requestJEE);
			   }else {
				   retValue =  ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed",requestJEE);
			    }	    			
		      } catch (Exception e) {
	    			// This catch covers every exception, wider than the POST's MatrixException,
	    			// and each one gives the same SERVER_ERROR as a false remove.
	    			_trace.error("Exception in remove favorite", e);
	    			retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed",requestJEE);
		       }
	    	return retValue;	
	       }
	     	
	     	
	 }
