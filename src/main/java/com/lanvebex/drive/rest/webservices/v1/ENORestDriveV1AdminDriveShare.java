/*
 * Removes one person's access to a drive for an administrator, via DELETE on
 * /admin/drives/{physicalid}/shares/{peoplephyid}. The drive id, the person id, the member type
 * and the servlet request are placed in one map and passed to X3DDriveAccess.remove. A true result
 * gives an empty JSON object. A false result gives INVALID_PARAMETER, and any exception gives
 * SERVER_ERROR.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.X3DDriveAccess;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/drives/{physicalid}/shares/{peoplephyid}")
public class ENORestDriveV1AdminDriveShare extends X3DDriveRestBase
{

	/**
	 * Logging object for this class.
	 */
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1AdminDriveShare.class);

    @DELETE
    public Response removeShare(@Context HttpServletRequest request, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfTokenHeader, @DefaultValue("") @PathParam("physicalid") String physicalid, @DefaultValue("") @PathParam("peoplephyid") String peoplephysicalid) throws FrameworkException {
        matrix.db.Context ctx = null;
        try {
            ctx = doFullAuthenticationAsAdmin(request, csrfTokenHeader);
        } catch (WebApplicationException ex) {
            return ex.getResponse();
        }
        Response returnValue;
        JsonObjectBuilder resultBuilder;

        // The member type is fixed, so this endpoint only removes shares whose member is a Person.
        String type = "Person";
        Map<String, Object> params = new HashMap<>();
        // The drive id goes under bo.physicalid, while the plain physicalid key carries the
        // person's id.
        params.put("bo.physicalid", physicalid);
        params.put("physicalid", peoplephysicalid);
        params.put("type", type);
        // The servlet request itself is placed in the map alongside the ids for X3DDriveAccess to
        // use.
        params.put("request", request);

        X3DDriveAccess rest = new X3DDriveAccess(ctx);
        try {
            boolean reply = rest.remove(params);
            resultBuilder = Json.createObjectBuilder();
            if (reply) {
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, resultBuilder.build().toString(), request);
            } else {
                // A false reply is answered as a bad drive or person id, unlike the drive DELETE,
                // which maps false to SERVER_ERROR.
                returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "Invalid Parameter", request);
            }
        } catch (Exception e) {
            _trace.error("Exception in deleteAccess", e);
            returnValue = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed", request);
        }

        return returnValue;
    }
}
