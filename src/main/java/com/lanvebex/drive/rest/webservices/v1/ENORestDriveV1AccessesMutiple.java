/*
 * Exposes a POST endpoint that gives one person, named by email in the path, an access right on
 * several objects at once. It follows the same order as the single-object share: authenticate and
 * set the role, parse the JSON body, then check the CSRF token. A map of ids, email, right,
 * message and request is then passed to ENODriveAccessMultiple. A non-empty id returned by add is
 * put back in the map, and get reloads the result whose JSON forms the reply.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.XDriveDuplicatedCADException;
import com.lanvebex.drive.rest.model.ENODriveAccessMultiple;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/people/{email}/accesses/{accessright}")
public class ENORestDriveV1AccessesMutiple extends RestService {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AccessesMutiple.class);

	
	

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addMultipleAccess(@Context HttpServletRequest request, @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("email") String email,
			@DefaultValue("") @PathParam("accessright") String accessRight,
			String bodyForm) throws FrameworkException {

		matrix.db.Context context = null;
		try {
			context = getAuthenticatedContext(request,false);
			ENOCommonWSServices.setRoleOnContext(context);

		}  catch (Exception ex) {
			_trace.error("Exception in addMultipleAccess",ex);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.AUTHENTIFICATION_FAILED,"",request);
		}

		_trace.debug("Data body : " + bodyForm);
		// Parsing comes before the CSRF check, so a body that is not a JSON object makes
		// readObject throw first.
		JsonReader jsonReader = Json.createReader(new StringReader(bodyForm));

		JsonObject data = jsonReader.readObject();
		jsonReader.close();
		try {
			ENOCommonWSServices.checkSecurity( request, csrfToken );
		} catch (MatrixException e1) {
			_trace.error("Security Error",e1);
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.SECURITY_FAILED,"",request);
		}
	
		
		

		// getJsonArray returns null when "ids" is absent and throws if the value is not an array,
		// and a null is stored in the map as it is.
		JsonArray arrayOfIds = data.getJsonArray("ids");

		// Message can be empty
		String strMsg = null;
		// When no message is given, null is stored under "message".
		if(data.containsKey("message"))	 strMsg = data.getString("message");
		
		Map partsForObj = new HashMap();
		partsForObj.put("ids", arrayOfIds);
		partsForObj.put("email", email);
		partsForObj.put("accessright", accessRight);
		partsForObj.put("message", strMsg);
		partsForObj.put("request", request);
		
		// add must run before get and getJson on this same instance, because the reply is read
		// from the state left by get.
		X3DENOIPeople obj = new ENODriveAccessMultiple(context);
		Response returnVal = null;
		try {
			String strID = obj.add(partsForObj);

			_trace.debug("Share is done, ID is : " + strID);
			// A null or empty id from add is answered with INVALID_PARAMETER and no share details.
			if (null == strID || strID.isEmpty())
				returnVal = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter",request);
			else {
				partsForObj.put("id", strID);
				obj.get(partsForObj);
				JsonObject obj2 = obj.getJson().build();
				returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, obj2.toString(),request);
			}
		}catch (XDriveDuplicatedCADException e) {
			// The duplicate-name case is answered with NAMING_ERROR and the exception's JSON, and
			// this catch must stay ahead of the general Exception catch.
			_trace.debug("Duplication Exception while getting download : " + e.getMessage() + " - " + e.getFileName());
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, e.toJson(), request);
		} catch (Exception ex) {
			_trace.error("Exception in editAccess",ex);
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed",request);
		}

		return returnVal;	
	}

	


}
