/*
 * Serves a GET for the accesses an object inherits. It authenticates the caller, packs the path id
 * and the query options into one parameter map, and lets an X3DDriveInheritedAccessesList load
 * from that map. A null result from the list's get becomes a not-found response, and otherwise the
 * list's own JSON is sent with no error.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.drive.rest.model.X3DDriveInheritedAccessesList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/allaccesses/inherited")
public class X3DDriveRestV1AccessesInherited extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1AccessesInherited.class);
	
	/**
	 * Every parameter arrives as a string with a default, so a missing limit or page is passed on
	 * as "0" and a missing sort as "a"; nothing is parsed or range-checked in this method.
	 */
	@GET 
	@Produces({ MediaType.APPLICATION_JSON})
	public Response getInheritedAccesses(
			  @Context HttpServletRequest requestJEE,
			  @DefaultValue("") @PathParam("physicalid") String physicalid,
			  @DefaultValue("") @QueryParam("fields") String fields,
			  @DefaultValue("0") @QueryParam("limit") String limit,
			  @DefaultValue("0") @QueryParam("page") String page,
			  @DefaultValue("a") @QueryParam("sort") String sort,
			  @DefaultValue("") @QueryParam("type") String type,
	    	  @DefaultValue("") @QueryParam("title") String title,
	    	  @DefaultValue("") @QueryParam("accessright") String filter_accessRight)
			  throws MatrixException {
		
		_trace.debug("Get Inherited Access - Enter");
	    matrix.db.Context context = null;
	    try{
			// This GET passes null for the CSRF token; when authentication fails, the
			// WebApplicationException already carries the response to send, so it is returned
			// unchanged.
			context = doFullAuthentication(requestJEE,null,false );
		} catch (WebApplicationException wae) {
			 return wae.getResponse();
		}
		Map<String,Object> params = new HashMap<String,Object>();
		// The target object's id is stored under "bo.physicalid", the same key the batch accesses
		// endpoint uses for its path id.
		params.put("bo.physicalid", physicalid);
		params.put("fields", fields);
		params.put("limit", limit);
		params.put("page", page);			
		params.put("sort", sort);
		// The raw servlet request goes into the map alongside the plain string options.
		params.put("request", requestJEE);
		params.put("type", type);
		params.put("title", title);
		params.put("accessright", filter_accessRight);

		X3DENORestListAdaptor oLst = new X3DDriveInheritedAccessesList(context);
		Response retValue;
		// get is called once and its return is only tested for null; the loaded data stays inside
		// oLst and is read back through getJson, so getJson follows a non-null get.
		if (oLst.get(params) == null ) {
			// Nothing could be loaded for this object
			retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "Not Found",requestJEE);
		} else {
			retValue = ENOCommonWSServices.buildResponse(context,
					  ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					  oLst.getJson().build().toString(),requestJEE);
		}
		return retValue;

	}

}
