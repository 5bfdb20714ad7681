/*
 * Exposes the single blockactions drive setting under /admin/block. A GET reads the setting and a
 * PUT replaces it, and both reply with a JSON object of the form {"blockactions": value}. Each
 * handler first authenticates as an administrator and returns the prepared error response if that
 * fails. Only the PUT forwards the X-DS-CSRFTOKEN header. The write runs between
 * ContextUtil.pushContext and popContext, and a MatrixException during it becomes a SERVER_ERROR
 * reply instead of propagating.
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

@Path("/admin/block")
public class ENORestDriveV1AdminBlockActions extends X3DDriveRestBase
{

	/**
	 * Logging object for this class.
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminBlockActions.class);


    @GET
    @Produces({ "application/json"})
    public Response getBlockActions(@Context HttpServletRequest request, @Context HttpServletResponse response) throws FrameworkException {
    	_trace.debug("BlockActions - Get BlockActions Enter");
		matrix.db.Context ctx = null;
        try {
        	// The read passes a null token because only the PUT receives the CSRF header.
        	ctx = doFullAuthenticationAsAdmin(request, null);
        } catch (WebApplicationException ex) {
    		// Authentication failure arrives as an exception whose prepared response is returned
    		// unchanged. Nothing below therefore runs without a context.
    		return ex.getResponse();
    	}
    	// The stored value is returned under the same key it is stored under, so the GET and PUT
    	// replies have the same shape.
    	String blockActions = ENODriveConfigServices.getConfigProperty(ctx, "blockactions");
        JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
        resultBuilder.add("blockactions", blockActions);
        return  ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, resultBuilder.build().toString(), request);
    }

    @PUT
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public Response editBlockActions(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfTokenHeader, String data) throws FrameworkException {
    	_trace.debug("BlockActions - Edit BlockActions Enter");
		matrix.db.Context ctx = null;
        try {
            ctx = doFullAuthenticationAsAdmin(request, csrfTokenHeader);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }
        Response returnValue;
		JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject object = jsonReader.readObject();
        jsonReader.close();
    	_trace.debug("Data body : " + data);
        // The body must hold blockactions as a JSON string, because getString without a default
        // throws when the key is absent or holds another type.
        String blockActions = object.getString("blockactions");
    	// resultBuilder stays null unless the change completes. The check below uses that to tell
    	// success from a caught MatrixException.
    	JsonObjectBuilder resultBuilder = null;
    	try {
        	ContextUtil.pushContext(ctx);
    		ENODriveConfigServices.changeConfigProperty(ctx, "blockactions", blockActions);
    		resultBuilder = Json.createObjectBuilder();
            resultBuilder.add("blockactions", blockActions);
		} catch (MatrixException e) {
			_trace.error("Exception while editing editBlockActions", e);
		} finally {
        	// Popping in finally restores the context whether the change succeeded or threw.
        	ContextUtil.popContext(ctx);
    	}
        if(null == resultBuilder) {
            returnValue = ENOCommonWSServices.buildResponse(ctx,ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "editBlockActions Failed", request);
        }else {
            // On success the reply repeats the submitted value: a body {"blockactions":"x"} yields
            // {"blockactions":"x"}.
            returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, resultBuilder.build().toString(), request);
        }
        return returnValue;
	}

}
