/*
 * Lists accesses for administrators a page at a time, adding a readable object title and the
 * sharer's full name to each entry. After authentication and an admin check, the wrapper returns a
 * JSON page whose content array is filtered and rebuilt while other top-level keys are copied
 * unchanged. Entries whose object title cannot be read are dropped, so the page can hold fewer
 * items than the wrapper returned.
 */
package com.lanvebex.drive.share.proxy;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User service get: get the admin files information
 *
 */
@Path("/admin/accesses")
public class ENODriveShareAdminAccesses extends ENODriveShareRestService {
	private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAdminAccesses.class);
	
	/**
	 * @param request http request
	 * @param limit page limit
	 * @param page page index value
	 * @return  http answers
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get(
			@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("physicalid") String physicalId, 
			@QueryParam("limit") String limit, 
			@DefaultValue("0") @QueryParam("page") String page) {

		// Get the context from the http object.
		matrix.db.Context context = getContext(request);
		ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);

		// Create and return the appropriate response depending on the context creation
		// result.
		if (null == context) {
			return ENOCommonWSServices.buildResponse(context,  ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
		}

		if (!isUserAdmin(context, request)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }
		
		Response res;
		try {
			// limit and page are forwarded as raw strings; page defaults to "0" when absent, and
			// limit is null when absent.
			res =  wrapper.getAdminAccesses(limit, page);
		} catch (Exception e) {
			_logger.error("Raised exception", e);
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
		}
			
		// The entity is read without checks, so it must be a JSON object with a content array.
		String entity = (String)res.getEntity();
		
		JsonReader jsonReader = Json.createReader(new StringReader(entity));
		JsonObject object = jsonReader.readObject();
		jsonReader.close();

		JsonArray oldContent = object.getJsonArray("content");
		JsonArrayBuilder newContentBuilder = Json.createArrayBuilder();
		
		// Lives for this one request and is handed to every getPersonFullName call, so repeated
		// sharers can share lookups.
		HashMap<String, String> cachedNames = new HashMap<String, String>();
		
		// Keep only the accesses whose object title can be read
		for(int i = 0; i < oldContent.size(); i++) {
			JsonObject jsonObj = oldContent.getJsonObject(i);
			JsonObjectBuilder contentBuilder = Json.createObjectBuilder();
			
			// getFileNameById returns null when the object cannot be opened or its Title read,
			// which is how unreadable entries are detected.
			String objectName = getFileNameById(context, jsonObj.getString("objectid")); 

			if(objectName != null) {
				String sharerFullName = getPersonFullName(context, jsonObj.getString("sharer"), cachedNames);
				
				// Original fields are copied first, so objectName and sharerFullName replace any
				// same-named fields.
				jsonObj.forEach(contentBuilder::add);
				contentBuilder.add("objectName", objectName);
				contentBuilder.add("sharerFullName",sharerFullName);
				newContentBuilder.add(contentBuilder);
			}
		}
		
		JsonObjectBuilder ret = Json.createObjectBuilder();
		// Rebuilding in source key order keeps content at its position. Example:
		// {"total":3,"content":[a,b,c]} where b's title is unreadable becomes
		// {"total":3,"content":[a',c']}, with total untouched.
		object.forEach((key,value) -> {
			if("content".equals(key)) {
				ret.add("content", newContentBuilder);
			} else {
				ret.add(key, value);					
			}
		});
		
		JsonObject newResponseValue = ret.build();
		
		return Response.fromResponse(res)
				.entity(newResponseValue.toString())
				.build();
	}
}
