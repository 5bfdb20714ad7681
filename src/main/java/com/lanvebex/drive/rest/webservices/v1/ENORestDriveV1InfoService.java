/*
 * Answers GET requests with build and quota information for the authenticated user, as a JSON
 * object shaped {media:{current_build, supported_build:[...]}, user:{quota, quotamax}}. The build
 * id comes from ENODriveServices.about() and the quota limit from the defaultquota configuration
 * property. Any exception while the object is assembled is logged and turned into a SERVER_ERROR
 * response.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveConfigServices;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/infoservice")
public class ENORestDriveV1InfoService extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1InfoService.class);


	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getInfos(@Context HttpServletRequest request,
	                         @Context HttpServletResponse response)
	throws FrameworkException {
		_trace.debug("getInfos - Get Infos Enter");

		matrix.db.Context _context;
		_context  = null;
		try {
			_context = this.doFullAuthentication(request ,null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		Response res = null;
		try {
			// Retrieve the build information
			Map<?, ?> services = ENODriveServices.about();

			String buildtransactionid = (String) services.get("BuildTransactionID");
			// A missing BuildTransactionID becomes an empty string, so both build fields are
			// always present in the response.
			if (buildtransactionid == null) {
				buildtransactionid = "";
			}

			JsonObjectBuilder json = Json.createObjectBuilder();
			JsonObjectBuilder media = Json.createObjectBuilder();
			media.add("current_build", buildtransactionid);
			JsonArrayBuilder supported_build = Json.createArrayBuilder();
			// The supported build list holds only the current build id.
			supported_build.add(buildtransactionid);
			media.add("supported_build", supported_build);
			json.add("media", media);
			JsonObjectBuilder user = Json.createObjectBuilder();

			String defaultquota = ENODriveConfigServices.getConfigProperty(_context, "defaultquota");

			// Used quota is always reported as "0"; only the maximum is computed.
			user.add("quota", "0");
			// defaultquota is parsed as a long and divided by 1000 as a double, so "5000000"
			// becomes "5000.0". A null or non-numeric property throws NumberFormatException, which
			// the catch below turns into SERVER_ERROR.
			user.add("quotamax", String.valueOf(Long.valueOf(defaultquota) / 1000d));
			json.add("user", user);

			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.NO_ERROR, json.build().toString(), request);

		} catch (Exception e) {
			_trace.error("FAIL TO GET INFO SERVICE",e);
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "Transaction Failed", request);
		}

		return res;
	}
}
