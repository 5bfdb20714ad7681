/*
 * Admin REST endpoints for a drive's shares: a GET lists the drive's accesses and a POST adds a
 * person share. Each handler first authenticates the caller as an administrator; if that check
 * throws, the handler returns the exception's own response. It then packs path, query and body
 * values into a string-keyed map for a model object. The model's result picks the reply status,
 * and each remaining reply is built by ENOCommonWSServices.buildResponse.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.X3DDriveAccess;
import com.lanvebex.drive.rest.model.X3DDriveAccessesList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/drives/{physicalid}/shares")
public class ENORestDriveV1AdminDriveShares extends X3DDriveRestBase{

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminDriveShares.class);

	@GET
    @Produces("application/json")
    public Response getDriveShares(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String physicalId,
			@DefaultValue("0") @QueryParam("limit") String limitStr,
			@DefaultValue("0") @QueryParam("page") String pageStr,
			@DefaultValue("a") @QueryParam("sort") String sortDirection,
			@DefaultValue("false") @QueryParam("withactions") String withactions)
		throws MatrixException{

		matrix.db.Context context = null;

		try {
			context = this.doFullAuthenticationAsAdmin(request,null);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		HashMap<String,Object> mapArguments = new HashMap<String,Object>();

		// Query values go into the map as raw strings, so a bare request sends limit "0", page
		// "0", sort "a" and withactions "false" from the defaults.
		mapArguments.put("bo.physicalid", physicalId);
		mapArguments.put("limit", limitStr);
		mapArguments.put("page", pageStr);
		mapArguments.put("sort", sortDirection);
		mapArguments.put("withactions", withactions);
		mapArguments.put("request", request);

		// get fills the adaptor from the map and must run before getJson; a null return becomes
		// INVALID_PARAMETER, and otherwise the adaptor's JSON is the body.
		X3DENORestListAdaptor result =  new X3DDriveAccessesList(context);

		// Process this query!
		if (null == result.get(mapArguments)) {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER,
					"Invalid Parameter", request);
		} else {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					result.getJson().build().toString(), request);
		}
	}

	@POST
    @Produces("application/json")
    @Consumes("application/json")
    public Response addDriveShare(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalId,
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			String data)
		throws FrameworkException{

		matrix.db.Context context = null;

		try {
			// The write forwards the X-DS-CSRFTOKEN header, which is "" when absent, where the GET
			// passes null.
			context = this.doFullAuthenticationAsAdmin(request, csrfToken);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}
		_trace.debug("Data body : " + data);
		// Parsing sits outside the try below, so malformed JSON is not mapped to the SERVER_ERROR
		// reply.
		JsonReader jsonReader = Json.createReader(new StringReader(data));
		JsonObject jsonObject = jsonReader.readObject();
		jsonReader.close();
		// Only the key's presence is checked, so {"id":5} passes and getString with a default then
		// yields an empty id.
		if(!jsonObject  .containsKey("id")) {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER,
					"", request);
		}
		// These values are fixed rather than read from the body, so each share made here is a
		// Person share with edit_share rights; email and message fall back to "" when absent.
		String type = "Person";
		String accessright = "edit_share";
		String id = jsonObject.getString("id","");
		String email = jsonObject.getString("email","");
		String message = jsonObject.getString("message","");

		HashMap<String,Object> mapArguments = new HashMap<String,Object>();
		mapArguments.put("bo.physicalid", physicalId);
		mapArguments.put("type", type);
		mapArguments.put("id", id);
		mapArguments.put("email", email);
		mapArguments.put("accessright", accessright);
		mapArguments.put("message", message);
		mapArguments.put("expand", "false");
		mapArguments.put("withactions", withActions);
		mapArguments.put("request", request);

		X3DDriveAccess result =  new X3DDriveAccess(context);
		String serviceResult = null;

		// Process this query!
		try {
			// A null or empty identifier from add counts as failure and yields INVALID_PARAMETER,
			// and any exception thrown in this block yields SERVER_ERROR.
			serviceResult = result.add(mapArguments);
			_trace.debug("Share is done, ID is : " + serviceResult);

			if((null != serviceResult)&&(!serviceResult.isEmpty())) {
				mapArguments.put("id", serviceResult);
				return ENOCommonWSServices.buildResponse(context,
						ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
						result.getJson().build().toString(), request);
			} else {
				return ENOCommonWSServices.buildResponse(context,
						ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER,
						"Invalid Parameter", request);
			}
		} catch (Exception e) {
			_trace.error("Exception in editAccess", e);
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"Operation Failed", request);
		}
	}
}
