package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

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
		
		
		if( null == strEmail || strEmail.isEmpty() || !strEmail.contains("@"))
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
		
		
		String strID = ENODriveServices.getPeopleIdFromEmail(context, strEmail);
		
		JsonObjectBuilder job = Json.createObjectBuilder(); 
		job.add("login", strID);
		job.add("email", strEmail);
		
		
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, job.build().toString(),request);
		
	}

}
