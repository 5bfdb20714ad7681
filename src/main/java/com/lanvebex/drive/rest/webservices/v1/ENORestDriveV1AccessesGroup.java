/*
 * Exposes REST endpoints under a business object's physical id, one to read the group accesses on
 * it and one to add a group access. Both methods first authenticate the request and set a role on
 * the context, and any failure there returns AUTHENTIFICATION_FAILED at once. GET puts the path id
 * and the withactions flag in a map and hands it to X3DDriveAccessesGroupList, replying with its
 * JSON or with INVALID_PARAMETER. POST parses the JSON body and checks the CSRF token. It then
 * calls add on X3DDriveAccessGroup and, on success, calls get with the returned id so the reply is
 * the new access's JSON.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIGroup;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.rest.model.X3DDriveAccessGroup;
import com.lanvebex.drive.rest.model.X3DDriveAccessesGroupList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jakarta.json.Json;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/groupaccesses")
public class ENORestDriveV1AccessesGroup extends RestService {

	/**
	 * One static logger is shared by both endpoints of this class.
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AccessesGroup.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSharedWith(@Context HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") String physicalId,
			@DefaultValue("0") @QueryParam("limit") String limit, @DefaultValue("0") @QueryParam("page") String page,
			@DefaultValue("a") @QueryParam("sort") String sort, @DefaultValue("false") @QueryParam("withactions") String withactions)
			throws MatrixException {
		// The context stays null until authentication succeeds, so the failure path passes null to
		// buildResponse.
		matrix.db.Context context = null;
		try {
			context = getAuthenticatedContext(request,false);
			ENOCommonWSServices.setRoleOnContext(context);

		}  catch (Exception ex) {
			_trace.error("Exception in getSharedWith",ex);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.AUTHENTIFICATION_FAILED,"",request);
		}
		
		
		Map partsForObj = new HashMap();
		partsForObj.put("physicalid", physicalId);
		partsForObj.put("withactions", withactions);
		
		
		// get fills the adaptor from the map and getJson is then read from the same instance, so
		// the two calls must stay in that order.
		X3DENORestListAdaptor obj = new X3DDriveAccessesGroupList(context);
		
		Response returnVal = null;
		
		// A null result from get is answered with INVALID_PARAMETER and a fixed message, not with
		// an empty list.
		if( null == obj.get(partsForObj)) {
			returnVal = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter",request);
		}else {
			JsonObject obj2 = obj.getJson().build();
			returnVal = ENOCommonWSServices.buildResponse(context,ERROR_TYPE.NO_ERROR, obj2.toString(),request);
		}
		
		return returnVal;
		
	}
	
	
	

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addAccess(@Context HttpServletRequest request, @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalId, @DefaultValue("false") @QueryParam("expand") String expand,
			@DefaultValue("false") @QueryParam("withactions") String withactions, String bodyForm) throws FrameworkException {

		matrix.db.Context context = null;
		try {
			context = getAuthenticatedContext(request,false);
			ENOCommonWSServices.setRoleOnContext(context);
			
		}  catch (Exception ex) {
			_trace.error("Exception in addAccess",ex);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.AUTHENTIFICATION_FAILED,"",request);
		}
		_trace.debug("Data body : " + bodyForm);
		// The body is parsed before the token check, so a body that is not a JSON object makes
		// readObject throw before checkSecurity runs.
		JsonReader jsonReader = Json.createReader(new StringReader(bodyForm));

		JsonObject data = jsonReader.readObject();
		jsonReader.close();
		try {
			// checkSecurity is given the request and the X-DS-CSRFTOKEN header, and any
			// MatrixException it throws becomes a SECURITY_FAILED response with an empty body.
			ENOCommonWSServices.checkSecurity( request, csrfToken );
		} catch (MatrixException e1) {
			_trace.error("Security Error",e1);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.SECURITY_FAILED,"",request);
		}
	
		
		

		// Both keys are required: getString throws if a key is missing or its value is not a
		// string, and these lines sit outside any try.
		String strType = data.getString("accessright");
		String strUri = data.getString("uri");

		// Message can be empty
		String strMsg = null;
		// When the key is absent, null is stored under "message", so the adaptor still sees the
		// key.
		if(data.containsKey("message"))	 strMsg = data.getString("message");

		Map partsForObj = new HashMap();

		partsForObj.put("physicalid", physicalId);
		partsForObj.put("uri", strUri);
		partsForObj.put("accessright", strType);
		partsForObj.put("message", strMsg);
		partsForObj.put("expand", expand);
		partsForObj.put("withactions", withactions);
		// The raw servlet request travels in the same map as the share fields.
		partsForObj.put("request", request);

		X3DENOIGroup obj = new X3DDriveAccessGroup(context);
		Response returnVal = null;
		try {
			// add returns the id of the created access, and a null or empty id is answered as
			// invalid input.
			String strID = obj.add(partsForObj);

			_trace.debug("Share is done, ID is : " + strID);
			if (null == strID || strID.isEmpty())
				returnVal = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter",request);
			else {
				// The new id goes into the same map before get, so the object reloads the access
				// just created and the reply body is that access's JSON.
				partsForObj.put("id", strID);
				obj.get(partsForObj);
				JsonObject obj2 = obj.getJson().build();
				returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj2.toString(),request);
			}
		}catch (XDriveDuplicatedCADException e) {
			_trace.debug("Duplication Exception while getting download : " + e.getMessage() + " - " + e.getFileName());
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(), request);
		} catch (Exception ex) {
			// Any other failure, including one from get or getJson, becomes SERVER_ERROR with a
			// fixed message.
			_trace.error("Exception in editAccess",ex);
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
		}

		return returnVal;	
	}

}
