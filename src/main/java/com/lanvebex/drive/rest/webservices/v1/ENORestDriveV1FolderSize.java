/*
 * Serves GET requests for the size of a folder, handing the work to XDriveFolderSizeComputer once
 * the base class has authenticated the caller. The physical id and the recurse flag go to the
 * computer in a parameter map, and its JSON result becomes the response body. Requests for dsroot
 * are serialized per HTTP session through a timestamp attribute, so a second root computation in
 * the same session is refused while the first is less than an hour old. Any failure produces a
 * SERVER_ERROR response.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.rest.model.XDriveFolderSizeComputer;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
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

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/size")
public class ENORestDriveV1FolderSize extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1FolderSize.class);

	// Represents the time out for the lock above which the lock is considered free
	private static int LOCK_TIMEOUT = 60 * 60 * 1000; // one hour

	// To compute the size of the root, the physical id dsroot is used
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response getSizeOfFolder(@Context HttpServletRequest request,
	                                @Context HttpServletResponse response,
	                                @DefaultValue("") @PathParam("physicalid") String physicalid,
	                                @DefaultValue("0") @QueryParam("recurse") String recurse) throws FrameworkException {
		_trace.debug("getSizeOfFolder - Get Size Enter");

		X3DENOIRest _restObject = null;
		X3DENOIJsonObj _restData = null;
		matrix.db.Context _context;
		_context  = null;
		try {
			// Authentication failures arrive as a WebApplicationException, and its prepared
			// response is returned unchanged, so no computation runs for an unauthenticated
			// caller.
			_context = this.doFullAuthentication(request ,null, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		// Create the folder size computer
		_restObject = (X3DENOIRest) new XDriveFolderSizeComputer(_context);
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("physicalid", physicalid);
		map.put("recurse", recurse);

		try {
			// Computing the size of the root is locked per session
			if (physicalid.equalsIgnoreCase("dsroot")) {
				// Get the current time in milliseconds

				long currentTimeMillis = System.currentTimeMillis();
				HttpSession session = request.getSession();
				// The attribute holds the epoch milliseconds at which a root computation started,
				// and its absence means no computation is running in this session.
				Long lastComputingTime = (Long)session.getAttribute("sizeComputingTimestamp");

				// The timeout is 60*60*1000 = 3,600,000 ms, so a timestamp set at t blocks
				// requests until t + 3,600,000. An older timestamp counts as stale, and the
				// computation goes ahead.
				if (lastComputingTime != null &&
				    currentTimeMillis - lastComputingTime < LOCK_TIMEOUT) {
					return ENOCommonWSServices.buildResponse(_context, ERROR_TYPE.LOCKED, "", request);
				}

				// The timestamp is written before get is called, so the lock is held for the whole
				// computation. If get throws, the removal below is skipped, and the session stays
				// locked for dsroot until the hour passes.
				session.setAttribute("sizeComputingTimestamp", currentTimeMillis);
				_restData = _restObject.get(map);

				// The attribute is removed only if the computation took less than an hour.
				// Otherwise it stays in place, but it is already stale, so the next request passes
				// the check above.
				if (System.currentTimeMillis() - currentTimeMillis < LOCK_TIMEOUT) {
					// Release the lock
					session.removeAttribute("sizeComputingTimestamp");
				}
			}
			else {
				_restData = _restObject.get(map);
			}

		} catch (MatrixException e) {
			Response res = null;
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "Transaction Failed", request);
		}

		// If get threw a MatrixException, _restData is still null, so this branch also produces
		// the SERVER_ERROR response.
		Response res = null;
		if (null != _restData) {// If the computation has succeeded,
			// Build the response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.NO_ERROR, _restData.getJson().build()
							.toString(), request);
		} else {
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "Transaction Failed", request);
		}
		return res;
	}


}
