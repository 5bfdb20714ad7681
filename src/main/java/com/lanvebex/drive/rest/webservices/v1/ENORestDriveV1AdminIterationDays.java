/*
 * Admin endpoints that read and change the "iterationsdays" drive configuration property, both
 * answering with the one-field JSON object {"iterationsdays": value}. The GET reads the stored
 * string through ENODriveConfigServices and echoes it. The PUT takes the new value from the
 * request body, writes it between ContextUtil.pushContext and popContext, and echoes it back. Both
 * require an administrator, and only the PUT forwards the CSRF header.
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

@Path("/admin/iterationsdays")
public class ENORestDriveV1AdminIterationDays extends X3DDriveRestBase{

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminIterationDays.class);

	@GET
    @Produces("application/json")
    public Response getIterationDays(@Context HttpServletRequest request,
			@Context HttpServletResponse response)
		throws FrameworkException{

		_trace.debug("getIterationDays - Enter");
		matrix.db.Context context	= null;

		try {
			context = this.doFullAuthenticationAsAdmin(request,null);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		// The value is read and returned as a string with no parsing or range check, so whatever
		// the config service returns is echoed as is.
		String iterationDays = ENODriveConfigServices.getConfigProperty(context, "iterationsdays");
		JsonObjectBuilder result=Json.createObjectBuilder();
		result.add("iterationsdays", iterationDays);

		return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				result.build().toString(), request);
    }

	@PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response editIterationDays(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			String data)
		throws FrameworkException{

		_trace.debug("editIterationDays - Enter");
		matrix.db.Context context = null;

		try {
			context = this.doFullAuthenticationAsAdmin(request, csrfToken);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}
		JsonReader jsonReader = Json.createReader(new StringReader(data));
		JsonObject jsonObject = jsonReader.readObject();
		jsonReader.close();
		_trace.debug("Data body : " + data);
		// getString without a default throws if "iterationsdays" is missing or is not a JSON
		// string, so a numeric body such as {"iterationsdays": 30} fails here, outside the try,
		// rather than producing the SERVER_ERROR reply.
		String iterationDays = jsonObject.getString("iterationsdays");
		// result stays null unless changeConfigProperty returns normally, so the null check below
		// is how a caught MatrixException becomes SERVER_ERROR.
		JsonObjectBuilder result = null;

		try {
			ContextUtil.pushContext(context);
			ENODriveConfigServices.changeConfigProperty( context, "iterationsdays", iterationDays);
			result=Json.createObjectBuilder();
			result.add("iterationsdays", iterationDays);
		} catch (MatrixException e) {
			_trace.error("Exception while editing IterationDays", e);
		}finally {
			// popContext is in finally so the pushed context is popped whether the change succeeds
			// or throws.
			ContextUtil.popContext(context);
		}

		if (null == result) {
			return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
				"IterationDays Failed", request);
		} else {
			return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				result.build().toString(), request);
		}
    }
}
