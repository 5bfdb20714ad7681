/*
 * Serves the drive configuration to a share guest as JSON. getGuestAdminConfig authenticates the
 * request for the given tenant and reads every configuration property through
 * ENODriveConfigServices. It then pops the context and wraps the JSON in a NO_ERROR response.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.drive.rest.model.ENODriveConfigServices;
import com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1AdminConfig;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/shared/admin/config")
public class ENORestDriveV1SharedAdminConfig extends X3DDriveSharedRestBase {
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminConfig.class);
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGuestAdminConfig(@Context HttpServletRequest requestMCS, @DefaultValue("") @QueryParam("tenant") String tenant) throws FrameworkException {
        _trace.debug("getGuestAdminConfig - Enter");
        matrix.db.Context context = null;
        
        try {
        
            // An empty tenant is passed on as is, because the query parameter defaults to "". If
            // authentication fails, the WebApplicationException already carries the HTTP response,
            // so that response is returned unchanged and no context is popped.
            context = ENORestDriveV1SharedContextUtil.authenticateForUser(requestMCS, tenant);
        
        } catch(WebApplicationException wae) {
            return wae.getResponse();
        }
        JsonObjectBuilder result = ENODriveConfigServices.getJsonConfigProperties(context);
        
        
        // The context is popped as soon as the properties are read, and before the response is
        // built from the same context object.
        ENORestDriveV1SharedContextUtil.popContext(context);
        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.build().toString(), requestMCS);
    }
}
