/*
 * Reads and replaces the whole drive configuration as one JSON object under /admin/config. The GET
 * builds its body from ENODriveConfigServices.getJsonConfigProperties. The PUT parses the request
 * body, passes the parsed object to changeJsonConfigProperties between pushContext and popContext,
 * and on success replies with the raw request text. A MatrixException during the write yields a
 * SERVER_ERROR reply with an empty body.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODriveConfigServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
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

/**
 * Rest exposure for the drive configuration
 *
 */
@Path("/admin/config")
public class ENORestDriveV1AdminConfig extends X3DDriveRestBase {

    /**
     * Logging object for this class.
     */
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminConfig.class);

    @GET
    @Produces({"application/json"})
    public Response getAdminConfig(@Context HttpServletRequest request) throws FrameworkException {
        _trace.debug("getAdminConfig - Enter");
        matrix.db.Context ctx = null;
        try {
            // Reading uses doFullAuthentication with no CSRF token, while the PUT below uses
            // doFullAuthenticationAsAdmin with the token header.
            ctx = doFullAuthentication(request, null, true);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }
        JsonObjectBuilder configBuilder = ENODriveConfigServices.getJsonConfigProperties(ctx);
        return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, configBuilder.build().toString(), request);

    }

    @PUT
    @Consumes({"application/json"})
    public Response editAdminConfig(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfTokenHeader, String data) throws FrameworkException {
        _trace.debug("editAdminConfig - Enter");
        matrix.db.Context ctx = null;
        try {
            ctx = doFullAuthenticationAsAdmin(request, csrfTokenHeader);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }

        // The body must be a JSON object, because readObject throws on malformed text or on any
        // other kind of JSON value.
        JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject config = jsonReader.readObject();
        jsonReader.close();

        _trace.debug("Data body : " + data);
        try {
            ContextUtil.pushContext(ctx);
            ENODriveConfigServices.changeJsonConfigProperties(ctx, config);
        } catch (MatrixException e) {
            _trace.error("Exception while editing editAdminConfig", e);
            // Java evaluates this return expression before the finally block runs, so the error
            // response is built while the pushed context is still in place.
            return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
        } finally {
            ContextUtil.popContext(ctx);
        }
        // The body is the request data, not the stored state.
        return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, data, request);
    }

}
