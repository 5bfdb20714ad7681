/*
 * Exposes the iteration history of a Drive document. GET lists the iterations through
 * ENODriveDocumentIterations, and POST restores the iteration named by the id in the JSON body,
 * through a business object from ENODriveObjectFactory. Both endpoints authenticate first, then
 * pass the physical id and the MCS URL from the request to the model in a parameter map. After a
 * successful restore, the document thumbnail is recomputed and attached before the object's JSON
 * is returned.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.rest.model.ENODriveDocumentIterations;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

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
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/iterations")
public class ENORestDriveV1Iterations extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Iterations.class);

	/**
	 * Lists the document's iterations. A null result from get is reported as RESOURCE_NOT_FOUND
	 * with an empty body, while a MatrixException from the model propagates to the caller instead
	 * of being converted.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getIterations(
	                              @Context HttpServletRequest request,
	                              @DefaultValue("") @PathParam("physicalid") String physicalid)
	throws MatrixException {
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
		map.put("MCSurl", mcsurl);

		// Create the iterations list of the document
		X3DENORestListAdaptor _restObject = new ENODriveDocumentIterations(_context);

		Response res = null;
		// Load the iterations
		if (null != _restObject.get(map)) {// If no error has occurred, we get the Json data of the list.
			// The JSON is read from the adaptor itself, not from the value get returned; that
			// value only signals success.
			JsonObject jsonObject = _restObject.getJson().build();
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.NO_ERROR, jsonObject.toString(), request);
		}
		else {
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
		}

		return res;

	}

	/**
	 * Restores an iteration. Unlike the GET, this passes the X-DS-CSRFTOKEN header value to
	 * authentication, defaulting to an empty string when the header is absent.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({  MediaType.APPLICATION_JSON })
	public Response restoreIteration(@Context HttpServletRequest request,
	                                 @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrf,
	                                 @DefaultValue("") @PathParam("physicalid") String physicalid,
	                                 String data) {

		matrix.db.Context _context;
		_context  = null;
		try {
			_context = this.doFullAuthentication(request ,csrf, false);
		} catch (WebApplicationException e) {
			return e.getResponse();
		}

		String mcsurl = this.getMCSUrl(request);
		Response res = null;

		_trace.debug("Data body : " + data);
		JsonReader reader = Json.createReader(new StringReader(data));
		JsonObject jsonBody = reader.readObject();
		reader.close();
		// The body must be a JSON object with a string field id; getString throws if the field is
		// missing or is not a string.
		String iterationId = jsonBody.getString("id");


		Map<String,Object> map = new HashMap<String,Object>();
		map.put("physicalid", physicalid);
		map.put("iterationid", iterationId);

		// Create the business object for the iteration
		X3DENOIBusinessObject _restObject = ENODriveObjectFactory.createBusinessObject(_context , map);

		X3DENOIPreview preview = null;
		// MCSurl is added only after the business object is created, so the factory sees just
		// physicalid and iterationid, while edit receives all three.
		map.put("MCSurl", mcsurl);

		// Restore the iteration
		try {
			if (_restObject.edit(map)) { // If the restore has succeeded,
				Map<String,Object> imap = new HashMap<String,Object>();
				imap.put("MCSurl", mcsurl);
				imap.put("physicalid", physicalid);
				// The thumbnail lookup uses the object's type, read after the restore, as
				// realtype.
				imap.put("realtype", _restObject.getType());
				preview = ENODriveObjectFactory.createThumbnail(_context, imap);
				// Refresh thumbnail
				if (null != preview &&
						null != preview.get(imap) &&
				    null != preview.getPath() &&
				    !"".equals(preview.getPath())) {
					// A fresh map holding only the thumbnail is passed to setInformations. The
					// preview is attached only when it loaded and has a non-empty path.
					imap = new HashMap<String,Object>();
					imap.put("thumbnail", preview);
					_restObject.setInformations(imap);
				}

				JsonObject jsonObject = _restObject.getJson().build();
				// Build the response
				res = ENOCommonWSServices.buildResponse(_context,
						ERROR_TYPE.NO_ERROR, jsonObject.toString(), request);
			} else {
				// Build an error response
				res = ENOCommonWSServices.buildResponse(_context,
						ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
			}
		} catch (Exception e) {
			// Any exception during the restore or the thumbnail refresh, including one from
			// getJson, is logged and reported as SERVER_ERROR with the same text as a failed edit.
			_trace.error("Exception in restoreIteration", e);
			// Build an error response
			res = ENOCommonWSServices.buildResponse(_context,
					ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
		}
		return res;
	}


}
