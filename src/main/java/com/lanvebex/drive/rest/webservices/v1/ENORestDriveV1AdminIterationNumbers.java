/*
 * Admin endpoints that read and change the "iterationsnumber" drive configuration property, both
 * replying with {"iterationsnumber": value}. The GET fetches the stored string through
 * ENODriveConfigServices and returns it. The PUT reads the new value from the JSON body, writes it
 * inside a ContextUtil push/pop pair, and echoes it back on success. Both require an
 * administrator, and only the PUT passes the CSRF header.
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

@Path("/admin/iterationsnumber")
public class ENORestDriveV1AdminIterationNumbers extends X3DDriveRestBase{

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminIterationNumbers.class);

	@GET
    @Produces("application/json")
    public Response getIterationNumbers(@Context HttpServletRequest request,
			@Context HttpServletResponse response)
		throws FrameworkException{

		_trace.debug("getIterationNumbers - Enter");
		matrix.db.Context context = null;

		try {
			context = this.doFullAuthenticationAsAdmin(request,null);
		} catch(WebApplicationException e) {
			return e.getResponse();
		}

		// The stored string is returned unparsed, under the same "iterationsnumber" key the PUT
		// writes, so the two endpoints round-trip one value.
		String  iterationNumber = ENODriveConfigServices.getConfigProperty(context, "iterationsnumber");
		JsonObjectBuilder result = Json.createObjectBuilder();
		result.add("iterationsnumber", iterationNumber);

		return ENOCommonWSServices.buildResponse(context,
				ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
				result.build().toString(), request);
    }

	@PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response editIterationNumbers(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			String data)
		throws FrameworkException{

		_trace.debug("editIterationNumbers - Enter");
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
		// getString(name) with no default throws when the key is absent or holds a non-string, so
		// the body must send the value quoted, e.g. {"iterationsnumber": "5"}; such errors escape
		// before the try below.
		String iterationNumber = jsonObject.getString("iterationsnumber");
		// Staying null is the failure signal: it is set only after the property write returns, and
		// a caught MatrixException skips that assignment.
		JsonObjectBuilder result = null;

		try {
			ContextUtil.pushContext(context);
			ENODriveConfigServices.changeConfigProperty( context, "iterationsnumber", iterationNumber);
			result=Json.createObjectBuilder();
			result.add("iterationsnumber", iterationNumber);
		} catch (MatrixException e) {
			_trace.error("Exception while editing IterationNumbers", e);
		}finally {
			// Popping in finally keeps pushContext and popContext paired on both the success path
			// and the MatrixException path.
			ContextUtil.popContext(context);
		}

		if (null == result) {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
					"IterationNumbers Failed", request);
		} else {
			return ENOCommonWSServices.buildResponse(context,
					ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					result.build().toString(), request);
		}
    }

}
