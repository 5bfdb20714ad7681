/*
 * Adds objects to a folder under names chosen by the server. A GET calls
 * getUniqueTitleForNewFolder with the parent id and the requested title, and returns that title
 * together with the string the service gives back as "iteration". A POST follows the same path as
 * the plain contents POST, but sets "autonaming" to true and takes no "update" flag. Both handlers
 * authenticate first and return the authentication error response unchanged.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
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
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Class ENORestDriveV1ContentsAutoname. Used to handle Folder autoname operation
 *
 */
@Path("/bos/{physicalid}/contents/autoname")
public class ENORestDriveV1ContentsAutoname extends X3DDriveRestBase {

	/** Trace Logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1ContentsAutoname.class);

	/**
	 * Gets an unique title for a new Folder
	 * @param request
	 * @param physicalId
	 * @param title
	 * @throws FrameworkException 
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getUniqueTitle(
			@Context HttpServletRequest request, 
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@DefaultValue("") @QueryParam("title") String title) throws FrameworkException {

		matrix.db.Context context = null;
		try {
			context = doFullAuthentication(request, null, false);
		}catch (WebApplicationException e) {
			return e.getResponse();
		}

		// physicalId names the parent folder and title the wanted name; both default to empty
		// strings and are passed on without checks.
		String result = ENODriveServices.getUniqueTitleForNewFolder(context, physicalId, title);

		// A null from the service is answered as not found, with a null body rather than the empty
		// string the other error paths send.
		if(null == result) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, null, request);
		}

		// The response has the shape {"title": requested title, "iteration": service result}. For
		// example, title "Report" with result "2" gives {"title":"Report","iteration":"2"}. The
		// title is echoed exactly as it was sent.
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		jsonBuilder.add("title", title);
		jsonBuilder.add("iteration", result);

		JsonObject resultJson = jsonBuilder.build();

		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, resultJson.toString(), request);
	}

	/**
	 * Adds a new object in the folder identified by the physicalid parameter, with automatic naming.
	 * 
	 * @param request
	 * @param csrf
	 * @param physicalId
	 * @param withActions
	 * @param expand
	 * @param data
	 * @throws FrameworkException 
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addContent(
			@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrf, 
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			@DefaultValue("false") @QueryParam("expand") String expand,
			String data) throws FrameworkException {

		matrix.db.Context context = null;
		try {
			// The CSRF header value goes to authentication here, while the GET passes null.
			context = doFullAuthentication(request, csrf, false);

		}catch (WebApplicationException e) {
			return e.getResponse();
		}
		String mcsURL = getMCSUrl(request);

		_trace.debug("Data body : " + data);

		// The body must be a JSON object holding at least "type", and the reader is closed after
		// its one read.
		JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject input = jsonReader.readObject();
        jsonReader.close();

		if(!input.containsKey("type")) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request);
		}
        String type = input.getString("type");

		Map<String,String> inputParameters = new HashMap<>();
		inputParameters.put("realtype", type);

		// The object is created from "realtype" alone, before the body keys are merged in.
		X3DENOIBusinessObject businessObject = ENODriveObjectFactory.createBusinessObject(context, inputParameters);

		// Body values are read as JSON strings and stored under the keys they were sent with.
		input.forEach((key,value) -> {
			inputParameters.put(key, ((JsonString)value).getString());
		});

		// These are set after the merge, so they win over body keys with the same names.
		// "autonaming" is true for this endpoint, and no "update" key is set.
		inputParameters.put("parentid", physicalId);
		inputParameters.put("autonaming", "true");
		inputParameters.put("expand", expand);
		inputParameters.put("withactions", withActions);
		inputParameters.put("MCSurl", mcsURL);
		
		Response response = null;

		try {
			String result = businessObject.add(inputParameters);

			// A null from add is answered as an invalid parameter.
			if(null == result) {
				return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request);
			}

			JsonObject resultJson = businessObject.getJson().build();

			// A successful add always answers NO_ERROR, never CREATED, whatever non-null string
			// add returned.
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, resultJson.toString(), request);
			
		} catch (XDriveCADException xdriveCADex) {
			// Each drive exception sends its own toJson body, and the CAD case also traces the
			// failing files.
			_trace.debug("CAD Exception : " + xdriveCADex.getMessage() + " - " + xdriveCADex.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, xdriveCADex.toJson() , request);
		} catch (XDriveNamingException xdriveNamingex) {
			_trace.debug("Naming Exception : " + xdriveNamingex.getMessage());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, xdriveNamingex.toJson() , request);
		} catch (XDriveQuotaException xdriveQuotaEx) {
			_trace.debug("Quota Exception : " + xdriveQuotaEx.getMessage());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, xdriveQuotaEx.toJson() , request);
		} catch (Exception e) {
			// Other failures are logged with their stack trace, but the client gets only the fixed
			// text "Operation Failed", not the exception message.
			_trace.error("Exception in addContent",e);
			// ERROR
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
		}
		return response;
	}

}
