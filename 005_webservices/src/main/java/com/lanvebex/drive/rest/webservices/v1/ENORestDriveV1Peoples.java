package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODrivePeopleList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/peoples")
public class ENORestDriveV1Peoples extends RestService {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Peoples.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPeoples(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("filter") String strFilter,
			@DefaultValue("0") @QueryParam("limit") String limit, @DefaultValue("0") @QueryParam("page") String page,
			@DefaultValue("a") @QueryParam("sort") String sort, @DefaultValue("FALSE") @QueryParam("withme") String withme)
			throws FrameworkException {

		matrix.db.Context context = null;
		try {
			context = getAuthenticatedContext(request,false);
			ENOCommonWSServices.setRoleOnContext(context);

		} catch (Exception ex) {
			_trace.error("Exception in createCollaborativeSpace", ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
		}

		
		
		// Create Obj
		ENODrivePeopleList obj = new ENODrivePeopleList(context);
		// Get related Info in Var Map
		Map partsForObj = new HashMap();
		if( "".equals(strFilter)) return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
		partsForObj.put("filter", strFilter);
		partsForObj.put("limit", limit);
		partsForObj.put("page", page);
		partsForObj.put("sort", sort);
		partsForObj.put("withme", withme);
		
		obj.get(partsForObj);
		JsonObject obj2 = obj.getJson().build();


		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj2.getJsonArray("peoples").toString(),request);

	}

}
