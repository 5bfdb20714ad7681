/*
 * Admin GET endpoint that lists drives: after an administrator check, the paging, sort, filter and
 * withactions query values are forwarded as raw strings to an X3DDriveDrives adaptor, whose JSON
 * becomes the response body.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.drive.rest.model.X3DDriveDrives;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;

import matrix.util.MatrixException;

@Path("/admin/drives")
public class ENORestDriveV1AdminDrives extends X3DDriveRestBase {

	@GET
    @Produces("application/json")
    public Response getDrives(@Context HttpServletRequest request,
			@DefaultValue("0") @QueryParam("limit") String limitStr,
			@DefaultValue("0") @QueryParam("page") String pageStr,
			@DefaultValue("a") @QueryParam("sort") String sortDirection,
			@DefaultValue("") @QueryParam("filter") String filter,
			@DefaultValue("") @QueryParam("filteron") String filterOn,
			@DefaultValue("false") @QueryParam("withactions") String withactions)
		throws MatrixException{

		matrix.db.Context context = null;

		try {
			// A failed admin check surfaces as a WebApplicationException whose own response is
			// returned, so the adaptor is never built without a context.
			context = this.doFullAuthenticationAsAdmin(request,null);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		HashMap<String,Object> mapArguments = new HashMap<String,Object>();

		mapArguments.put("limit", limitStr);
		mapArguments.put("page", pageStr);
		mapArguments.put("sort", sortDirection);
		mapArguments.put("withactions", withactions);
		// filter and filteron default to "" and are passed unchanged, so an unfiltered call still
		// carries both keys.
		mapArguments.put("filter", filter);
		mapArguments.put("filteron", filterOn);

		X3DENORestListAdaptor result =  new X3DDriveDrives(context);

		// Process this query!
		if (null == result.get(mapArguments))
		{
			// Unlike the drive shares listing, a null from get maps to RESOURCE_NOT_FOUND with an
			// empty message rather than to INVALID_PARAMETER.
			return ENOCommonWSServices.buildResponse(context,ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND,"", request);
		}
		else
		{
			JsonObject json=result.getJson().build();
			return ENOCommonWSServices.buildResponse(context,ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, json.toString(), request);
		}
	}

}
