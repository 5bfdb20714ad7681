/*
 * Permanently deletes several trashed items in one POST to /trash/batch/delete. After
 * authentication with the CSRF header, the JSON body supplies a comma-separated list of ids and a
 * last-modifier value, and both are handed to X3DDriveDeleteDefinitelyItems.deleteMultiple. An
 * empty array from that call yields NO_ERROR with "{}". Otherwise the array is wrapped under
 * failedIds and returned with MULTI_CONTENT.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.X3DDriveDeleteDefinitelyItems;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Trashed contents resource
 *
 */
@Path("/trash/batch/delete")
public class ENORestDriveV1BatchTrashedContents extends X3DDriveRestBase {

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1TrashedContents.class);

    public ENORestDriveV1BatchTrashedContents() {
        super();
    }

    /**
     * Delete definitely a list of files
     *
     * <p><b> POST /resources/v1/trash/batch/delete</b></p>
     *
     * @param X-DS-CSRFTOKEN
     *            Force sending of the CSRF token in the request header.
     * @return The definitive deletion status, with the failed ids if any
     * @throws FrameworkException
     *             thrown when accessing system
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response definitiveDelete(@Context HttpServletRequest httpRequest,
            @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken, String data) throws FrameworkException {
        matrix.db.Context context;
        try {
            // On a failed authentication or CSRF check, the response carried by the exception is
            // returned.
            context = doFullAuthentication(httpRequest, csrfToken, false);
        } catch (WebApplicationException wae) {
            return wae.getResponse();
        }
        _trace.debug("Data body : " + data);
        JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject content = jsonReader.readObject();
        jsonReader.close();
        // ids is a single string, not a JSON array. For example, "a,b,c" gives three ids, while an
        // empty string gives one empty id. Split drops trailing empty pieces, so "a,b," gives two.
        // A missing ids or lastmodifier key throws out of the method.
        String[] tabIds = content.getString("ids").split(",");
        String lastModifier = content.getString("lastmodifier");

        // Every split id is passed in, and the returned array holds whatever the batch could not
        // delete.
        JsonArray failedIds = X3DDriveDeleteDefinitelyItems.deleteMultiple(context, tabIds, getMCSUrl(httpRequest), lastModifier);

        Response response = null;
        if (failedIds.isEmpty()) {
            response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, "{}", httpRequest);
        } else {
            // For example, if one id of "a,b" fails, the body is {"failedIds":[...]} holding the
            // one entry deleteMultiple reported.
            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder().add("failedIds", failedIds);
            response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.MULTI_CONTENT, jsonObjectBuilder.build().toString(), httpRequest);
        }
        return response;
    }



}
