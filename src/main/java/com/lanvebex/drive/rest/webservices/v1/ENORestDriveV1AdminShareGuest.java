/*
 * Endpoints for the "sharebylink" drive configuration property: a GET returns {"sharebylink":
 * value}, and a PUT stores a new value and echoes it. Reading goes through doFullAuthentication
 * with a true flag, whereas writing requires doFullAuthenticationAsAdmin with the CSRF header. The
 * write runs inside a ContextUtil push/pop pair, and a caught MatrixException yields a
 * SERVER_ERROR reply.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveConfigServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/sharebylink")
public class ENORestDriveV1AdminShareGuest extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminShareGuest.class);

	@GET
    @Produces("application/json")
    public Response getShareGuest(@Context HttpServletRequest request,
			@Context HttpServletResponse response)
		throws FrameworkException{

		_trace.debug("getShareGuest - Get ShareGuest Enter");

		matrix.db.Context context=null;

		try {
			// This read uses doFullAuthentication(request, null, true) rather than the admin check
			// used by the PUT and the other admin endpoints; any WebApplicationException it throws
			// is returned as the response.
			context = this.doFullAuthentication(request,null,true);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		// The property string is sent without conversion, exactly as the config service returns
		// it.
		String  shareByLink = ENODriveConfigServices.getConfigProperty(context, "sharebylink");
		JsonObjectBuilder result = Json.createObjectBuilder();
		result.add("sharebylink", shareByLink);

		return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				result.build().toString(), request);
    }

	@PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response editShareGuest(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			String data)
		throws FrameworkException{

		_trace.debug("editShareGuest - Edit Share Guest Enter");

		matrix.db.Context context=null;

		try {
			context = this.doFullAuthenticationAsAdmin(request, csrfToken);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}
		JsonReader jsonReader = Json.createReader(new StringReader(data));
		JsonObject jsonObject = jsonReader.readObject();
		jsonReader.close();
		_trace.debug("Data body : " + data);
		// The body must hold "sharebylink" as a JSON string; a missing key or a boolean such as
		// {"sharebylink": true} makes getString throw before the try.
		String shareByLink = jsonObject.getString("sharebylink");
		JsonObjectBuilder result=null;

		try {
			ContextUtil.pushContext( context );
			ENODriveConfigServices.changeConfigProperty( context, "sharebylink", shareByLink);
			result=Json.createObjectBuilder();
			result.add("sharebylink", shareByLink);
		}catch (MatrixException e) {
			_trace.error("Exception while editing share guest", e);
		}finally {
			// Popping in finally pairs this call with the push above even when
			// changeConfigProperty throws; result then stays null and the reply is SERVER_ERROR.
			ContextUtil.popContext(context);
		}

		if (null == result) {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"Share Guest Failed", request);
		} else {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					result.build().toString(), request);
		}
    }

}
