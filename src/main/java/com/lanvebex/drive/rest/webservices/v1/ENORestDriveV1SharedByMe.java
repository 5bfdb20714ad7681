/*
 * Serves GET requests for the items the authenticated user has shared, reusing
 * ENODriveBrowseContent with a sharedbyme flag set to "true". The paging, sorting, field selection
 * and date formatting query parameters are passed on unchanged as strings, together with the
 * physical id and the MCS URL. The model's JSON becomes the response body. Any exception is logged
 * and answered with SERVER_ERROR and an empty body.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.rest.model.ENODriveBrowseContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/sharedbyme")
public class ENORestDriveV1SharedByMe extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedByMe.class);

	/**
	 * When a parameter is absent, these defaults apply: limit "0", page "0", sort "a", fields
	 * empty and formatdate "true". Their meaning is decided by the browse model.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getSharedByMe(@Context HttpServletRequest request,
	                              @DefaultValue("") @PathParam("physicalid") String physicalid,
	                              @DefaultValue("0") @QueryParam("limit") String limit,
	                              @DefaultValue("") @QueryParam("fields") String fields,
	                              @DefaultValue("0") @QueryParam("page") String page,
	                              @DefaultValue("a") @QueryParam("sort") String sort,
	                              @DefaultValue("true") @QueryParam("formatdate") String formatdate)
	throws FrameworkException {
		X3DENOIRest _restObject;
		matrix.db.Context _context;
		_context  = null;
		try {
			_context = this.doFullAuthentication(request ,null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		String mcsurl = this.getMCSUrl(request);

		Map<String,Object> map = new HashMap<String,Object>();
		map.put("physicalid", physicalid);
		map.put("limit", limit);
		map.put("page", page);
		map.put("fields", fields);
		map.put("sort", sort);
		map.put("MCSurl", mcsurl);
		map.put("formatdate", formatdate);
		// Set unconditionally, so every request through this endpoint asks the browse model for
		// shared-by-me content.
		map.put("sharedbyme", "true");

		_restObject = new ENODriveBrowseContent(_context);

		Response res = null;
		try {
			// Get the content
			_restObject.get(map);
			// The result of get is not checked, and the JSON is read from the model even if get
			// returned null; only an exception leads to the error branch.
			JsonObject jsonObject = _restObject.getJson().build();

			// Build the response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.NO_ERROR, jsonObject.toString(), request);
		} catch (Exception e) {
			_trace.error("Fail to get sharedbyme", e);
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "", request);
		}

		return res;
	}
}
