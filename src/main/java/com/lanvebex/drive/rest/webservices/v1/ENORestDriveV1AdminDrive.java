/*
 * Serves a single drive, addressed by its physical id, to administrators under
 * /admin/drives/{physicalid}, with read, edit and delete operations. Each handler fills a
 * parameter map, creates an X3DDriveDrive on the authenticated context and passes it the map
 * through setInformations before calling get, edit or remove. GET and PUT reply with that object's
 * getJson output. DELETE replies with an empty JSON object. Outcomes map to INVALID_PARAMETER,
 * SERVER_ERROR or NO_ERROR as each method shows.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.rest.model.X3DDriveDrive;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/drives/{physicalid}")
public class ENORestDriveV1AdminDrive extends X3DDriveRestBase
{

	/**
	 * Logging object for this class.
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminDrive.class);

    @GET
    @Produces({ "application/json"})
    public Response getDrive(@Context HttpServletRequest  request, @DefaultValue("") @PathParam("physicalid") String physicalid, @DefaultValue("false") @QueryParam("withactions") String withactions) throws FrameworkException {
    	matrix.db.Context ctx = null;
        try {
        	ctx = doFullAuthenticationAsAdmin(request, null);
        } catch (WebApplicationException ex) {
    		return ex.getResponse();
    	}

        Map<String, Object> params = new HashMap<>();
        params.put("physicalid", physicalid);
        params.put("withactions", withactions);

    	X3DENOIRest rest = new X3DDriveDrive(ctx);
    	// The same map is handed to setInformations and then to get, so both calls see the same id
    	// and flag.
    	rest.setInformations(params);
    	try {
            // A null result from get is treated as a bad id or flag and answered with
            // INVALID_PARAMETER and an empty body, not as a server failure.
            if (null == rest.get(params)) {
                return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
            }
    	}
    	catch(MatrixException e){
    		_trace.error("Fail to get Unactive Drive", e);
            return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
    	}
    	// The reply body comes from the state that the successful get left in the X3DDriveDrive
    	// instance.
    	JsonObject result = rest.getJson().build();
        return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.toString(), request);
    }

    @PUT
    public Response editDrive(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfTokenHeader, @DefaultValue("") @PathParam("physicalid") String physicalid, @DefaultValue("false") @QueryParam("withactions") String withactions, String data) throws FrameworkException {
    	matrix.db.Context ctx = null;
        try {
            ctx = doFullAuthenticationAsAdmin(request, csrfTokenHeader);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }

        _trace.debug("Data body : "+data);
        Response returnValue;
        JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject object = jsonReader.readObject();
        jsonReader.close();

        Map<String, Object> params = new HashMap<>();
        params.put("physicalid", physicalid);
        params.put("withactions", withactions);

        X3DENOIRest rest = new X3DDriveDrive(ctx);
        rest.setInformations(params);
        String value = null;
        // getString with a null default returns null when title is absent or not a string, so only
        // a real string is added to the map.
        value =  object.getString("title", null);
        if(null != value) params.put("title", value);
        // quota is copied only when present, and getInt requires a JSON number there. A body
        // {"title":"Team","quota":10} leaves the map holding physicalid, withactions, title "Team"
        // and quota 10.
        if(object.containsKey("quota")) params.put("quota", object.getInt("quota"));

        try {
            // edit receives the map after title and quota have been added, so fields missing from
            // the body are simply not in the map.
            boolean reply = rest.edit(params);
            if (reply) {
            	JsonObject result = rest.getJson().build();
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.toString(), request);;
            }else {
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
            }
        } catch (Exception e) {
        	_trace.error("Exception in editUnactive", e);
            returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
        }
        return returnValue;
    }


    @DELETE
    public Response deleteDrive(@Context HttpServletRequest  request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfTokenHeader, @DefaultValue("") @PathParam("physicalid") String physicalid) throws FrameworkException {
    	matrix.db.Context ctx = null;
        try {
            ctx = doFullAuthenticationAsAdmin(request, csrfTokenHeader);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }

        Response returnValue;
        Map<String, Object> params = new HashMap<>();
        // Deletion needs only the drive id. withactions is neither accepted nor placed in the map
        // here.
        params.put("physicalid", physicalid);

        X3DENOIRest rest = new X3DDriveDrive(ctx);
        rest.setInformations(params);

        try {
            boolean reply = rest.remove(params);
            JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
            if (!reply) {
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
            }else {
                // Success returns an empty JSON object, "{}", and no drive data.
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, resultBuilder.build().toString(), request);
            }
        } catch (Exception e) {
        	_trace.error("Exception in deleteDrive", e);
            returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
        }
        return returnValue;
    }
}
