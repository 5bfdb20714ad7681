/*
 * Resolves a person's login from an email address in the path and returns both in a small JSON
 * object. After authentication and role setup it runs a basic format check, calls
 * ENODriveServices.getPeopleIdFromEmail, and builds {"login": id, "email": email}.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/peoples/{email}")
public class ENORestDriveV1People extends RestService {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1People.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPeopleByEmail(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("email") String strEmail) throws FrameworkException {

		matrix.db.Context context = null;
		
		try {
			context = getAuthenticatedContext(request,false);
			ENOCommonWSServices.setRoleOnContext(context);

		}  catch (Exception ex) {
			_trace.error("Exception in getContent",ex);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.AUTHENTIFICATION_FAILED,"",request);
		}
		_trace.debug("Email to get is : " + strEmail  );
		
		
		// Only a non-empty value that contains "@" passes: "bob" is rejected with
		// INVALID_PARAMETER, while "a@" passes.
		if( null == strEmail || strEmail.isEmpty() || !strEmail.contains("@"))
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
		
		
		String strID = ENODriveServices.getPeopleIdFromEmail(context, strEmail);
		
		JsonObjectBuilder job = Json.createObjectBuilder(); 
		// JsonObjectBuilder.add throws NullPointerException for a null value, so a null id from
		// the lookup is not turned into an error response here.
		job.add("login", strID);
		job.add("email", strEmail);
		
		
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, job.build().toString(),request);
		
	}

}
