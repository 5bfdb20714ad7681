/*
 * Serves the contents of a folder over REST. A GET lists what the folder holds, and a POST adds an
 * object under it. Both handlers authenticate first and return any authentication error response
 * unchanged. The GET puts its query values into a string map for a list adaptor, then renders the
 * adaptor's JSON limited to the requested fields. The POST reads a JSON body, creates a business
 * object from its "type", merges the body with parameters set by the server, and calls add. It
 * then maps each known drive exception to its own error response.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveFolderContent;
import com.lanvebex.drive.rest.model.ENODriveFolderSWMContent;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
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

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Class ENORestDriveV1Contents. Used to handle Folder content.
 */
@Path("/bos/{physicalid}/contents")
public class ENORestDriveV1Contents extends X3DDriveRestBase {

	/** Trace Logger. */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Contents.class);
	
	/**
	 * Returns the folder(s) content.
	 * @param request
	 * @param physicalId
	 * @param maxResults
	 * @param fields
	 * @param offset
	 * @param sort
	 * @param withActions
	 * @throws MatrixException
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getContents(
			@Context HttpServletRequest request, 
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@DefaultValue("0") @QueryParam("limit") String maxResults, 
			@DefaultValue("") @QueryParam("fields") String fields,
			@DefaultValue("0") @QueryParam("page") String offset,
			@DefaultValue("a") @QueryParam("sort") String sort,
			@DefaultValue("false") @QueryParam("withactions") String withActions) throws MatrixException{

		matrix.db.Context context = null;
		// A failed authentication arrives as a WebApplicationException, and its response is sent
		// back as is; no parameter is read before this point.
		try {
			context = doFullAuthentication(request, null, false);

		}catch (WebApplicationException e) {
			return e.getResponse();
		}
		// The MCS URL is derived from the request and handed to the adaptor under the key
		// "MCSurl".
		String mcsURL = getMCSUrl(request);
		// Every query value stays a string here, defaults included ("0" for limit and page, "a"
		// for sort); none is parsed or checked in this method.
		Map<String,String> inputParameters = new HashMap<>();
		inputParameters.put("physicalid", physicalId);
		inputParameters.put("limit", maxResults);
		inputParameters.put("page", offset);
		inputParameters.put("fields", fields);
		inputParameters.put("sort", sort);
		inputParameters.put("MCSurl", mcsURL);
		inputParameters.put("withactions", withActions);

		// The literal path segment "sharedwithme", in any letter case, selects the shared-with-me
		// listing; any other value is taken as a folder's physical id.
		X3DENORestListAdaptor folder = ("sharedwithme".equalsIgnoreCase(physicalId)) ? new ENODriveFolderSWMContent(context) : new ENODriveFolderContent(context);

		// get loads the adaptor from the parameters, and getJson below is called on this same
		// instance only after get has returned non-null.
		X3DENOIJsonObj result = folder.get(inputParameters);

		// A null result is answered as RESOURCE_NOT_FOUND with an empty body, so getJson is never
		// reached.
		if(null == result) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
		}
		
		// Only the requested fields are returned; a leading "-" selects the fields to exclude
		String[] fieldsBuffer = new String[0];
		// With no fields parameter the list stays empty. For example, "name,title" becomes [name,
		// title] and "-owner" becomes [owner].
		if(!"".equals(fields)) {
			fieldsBuffer = fields.replaceFirst("^-", "").split(",");
		}
		StringList fieldsList = new StringList(fieldsBuffer);
		// With a leading "-" the list names fields to exclude; the "-" is left out of the names.
		boolean all = fields.startsWith("-");
		// In include mode "id" is added when absent, so "name,title" yields [name, title, id].
		// Exclude mode and an empty list are left as they are, and an "id" already present is not
		// added twice.
		if(!fieldsList.isEmpty() && !all && !fieldsList.contains("id")) {
			fieldsList.add("id");
		}
		
		// The field list and the exclude flag go to getJson, which builds the body from the state
		// that get left in the adaptor.
		JsonObject jsonResult = folder.getJson(fieldsList, all).build();
		
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, jsonResult.toString(), request);

	}

	/**
	 * Adds a new object in the folder identified by the physicalid parameter.
	 * 
	 * @param request
	 * @param csrf
	 * @param physicalId
	 * @param withActions
	 * @param expand
	 * @param update
	 * @param data
	 * @throws FrameworkException 
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addContent(@Context HttpServletRequest request,
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrf, 
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			@DefaultValue("false") @QueryParam("expand") String expand,
			@DefaultValue("false") @QueryParam("update") String update,
			String data) throws FrameworkException {

		matrix.db.Context context = null;
		try {
			// The POST passes the X-DS-CSRFTOKEN header value to authentication, where the GET
			// passes null.
			context = doFullAuthentication(request, csrf, false);

		}catch (WebApplicationException e) {
			return e.getResponse();
		}
		String mcsURL = getMCSUrl(request);

		_trace.debug("Data body : " + data);
		
		// The body must be a JSON object, and the reader is closed right after its single
		// readObject.
		JsonReader jsonReader = Json.createReader(new StringReader(data));
		JsonObject input = jsonReader.readObject();
		jsonReader.close();
		
		// Without a "type" key the request is rejected before any object is created.
		if(!input.containsKey("type")) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request);
		}
		String type = input.getString("type");

		Map<String,String> inputParameters = new HashMap<>();
		inputParameters.put("realtype", type);

		// The factory sees only "realtype" because the map holds nothing else yet; the body keys
		// are merged in after the object exists.
		X3DENOIBusinessObject businessObject = ENODriveObjectFactory.createBusinessObject(context, inputParameters);

		// Each body value is read as a JsonString and stored under its own key, so body fields
		// become add parameters alongside "realtype".
		input.forEach((key,value) -> {
			inputParameters.put(key, ((JsonString)value).getString());
		});

		// These puts come after the body merge, so they override any body key of the same name;
		// "autonaming" is fixed to false on this endpoint.
		inputParameters.put("parentid", physicalId);
		inputParameters.put("autonaming", "false");
		inputParameters.put("withactions", withActions);
		inputParameters.put("MCSurl", mcsURL);
		inputParameters.put("expand", expand);
		inputParameters.put("update", update);
		
		Response response = null;

		try {
			String result = businessObject.add(inputParameters);

			// A null from add is reported as an invalid parameter, with no JSON taken from the
			// object.
			if(null == result) {
				return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request);
			}

			// The response JSON is built from the business object after add, not from the result
			// string that add returns.
			JsonObject resultJson = businessObject.getJson().build();
			
			// An "UPDATE" result, in any letter case, answers NO_ERROR; any other non-null result
			// is treated as a creation and answers CREATED.
			if("UPDATE".equalsIgnoreCase(result)) {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, resultJson.toString(), request);
			}else {
				response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.CREATED, resultJson.toString(), request);
			}
		} catch (XDriveCADException xdriveCADex) {
			// The three drive exceptions are caught ahead of the general branch, and each sends
			// its own toJson body; the CAD case also traces the failing files.
			_trace.debug("CAD Exception : " + xdriveCADex.getMessage() + " - " + xdriveCADex.getFailingFiles().toString());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, xdriveCADex.toJson() , request);
		} catch (XDriveNamingException xdriveNamingex) {
			_trace.debug("Naming Exception : " + xdriveNamingex.getMessage());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, xdriveNamingex.toJson() , request);
		} catch (XDriveQuotaException xdriveQuotaEx) {
			_trace.debug("Quota Exception : " + xdriveQuotaEx.getMessage());
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NAMING_ERROR, xdriveQuotaEx.toJson() , request);
		} catch (Exception e) {			
			// Any other failure is logged with its stack trace and wrapped as
			// {"error":{"message":...}}. String.valueOf turns a null message into the text "null"
			// rather than passing null to the builder.
			_trace.error("Exception in addContent",e);
			// ERROR
			String errorJson = Json.createObjectBuilder()
					.add("error", Json.createObjectBuilder().add("message", String.valueOf(e.getMessage())))
					.build().toString();
			response = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, errorJson, request);
		}
		return response;
	}

}
