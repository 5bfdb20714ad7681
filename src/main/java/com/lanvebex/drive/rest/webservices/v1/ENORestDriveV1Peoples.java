/*
 * Searches people by a filter string and returns the matches as a JSON array. After authentication
 * and role setup it requires a non-empty filter. It passes filter, limit, page, sort and withme as
 * strings to ENODrivePeopleList and returns only the "peoples" array from the list's JSON.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODrivePeopleList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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

		// The context stays null if authentication fails, and buildResponse receives it that way.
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
		// The filter defaults to "", so a request without it gets INVALID_PARAMETER; this check
		// runs only after the list object is created.
		if( "".equals(strFilter)) return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "",request);
		partsForObj.put("filter", strFilter);
		// limit, page, sort and withme are passed on unparsed, with defaults "0", "0", "a" and
		// "FALSE".
		partsForObj.put("limit", limit);
		partsForObj.put("page", page);
		partsForObj.put("sort", sort);
		partsForObj.put("withme", withme);
		
		// The reply is read from getJson after get has filled the same instance, so get must come
		// first.
		obj.get(partsForObj);
		JsonObject obj2 = obj.getJson().build();


		// Only the "peoples" array of the list JSON is sent, not the whole object.
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj2.getJsonArray("peoples").toString(),request);

	}

}
