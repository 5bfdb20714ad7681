/*
 * Admin endpoints for the default drive quota, which is stored as a whole number one thousand
 * times the value clients see. The GET reads the stored property, divides it by 1000.00 and
 * returns the decimal as a string. The PUT multiplies the client's decimal string by 1000.00,
 * truncates the product to a long and stores it inside a pushContext/popContext pair. It then
 * echoes the client's original string. Both require an administrator.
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

@Path("/admin/quota")
public class ENORestDriveV1AdminQuota extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminQuota.class);

	@GET
    @Produces("application/json")
    public Response getQuota(@Context HttpServletRequest request,
			@Context HttpServletResponse response)
		throws FrameworkException{

		_trace.debug("getQuota - Get Quota Enter");

		matrix.db.Context context=null;

		try {
			context = this.doFullAuthenticationAsAdmin(request,null);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		// Example: a stored "2500" becomes 2500 / 1000.00 = 2.5 and is sent as "2.5", and a stored
		// "5000" is sent as "5.0". A stored value that is not a whole number makes Long.valueOf
		// throw NumberFormatException, which is not caught here.
		String defaultQuota =  String.valueOf(Long.valueOf(ENODriveConfigServices.getConfigProperty(context, "defaultquota")) / 1000.00);

		JsonObjectBuilder result = Json.createObjectBuilder();
		result.add("defaultquota", defaultQuota);

		return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				result.build().toString(), request);
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response editAdminConfig(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			String data)
		throws FrameworkException{

		_trace.debug("getQuota - Get Quota Enter");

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
		String quota = jsonObject.getString("defaultquota");
		// The cast truncates toward zero: "2.5" stores 2500, while "0.0015" gives 1.5 and stores
		// 1; a non-numeric string throws NumberFormatException here.
		long defaultQuota = (long) (Double.valueOf(quota) * 1000.00);
		JsonObjectBuilder result=null;

		try {
			ContextUtil.pushContext( context );
			ENODriveConfigServices.changeConfigProperty( context, "defaultquota", String.valueOf(defaultQuota));
			result=Json.createObjectBuilder();
			// The reply echoes the client's string, not the stored long, so "0.0015" comes back as
			// "0.0015" although a later GET would return "0.001".
			result.add("defaultquota", quota);
		}catch (MatrixException e) {
			_trace.error("Exception while editing quota", e);
		}finally {
			ContextUtil.popContext(context);
		}

		// result is left null when a MatrixException is caught above, and that case becomes
		// SERVER_ERROR.
		if (null == result) {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"Quota Failed", request);
		} else {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					result.build().toString(), request);
		}
    }
}
