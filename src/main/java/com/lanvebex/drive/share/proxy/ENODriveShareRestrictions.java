/*
 * Handles a JSON PUT that edits the restrictions on a shared item identified by its physical id.
 * The caller needs an authenticated context and a valid CSRF header token, and must own the item
 * or hold share access. The edit itself is delegated to the share wrapper. When the body also
 * holds a proxyinfos object and the edit succeeded, one mail built from that object is sent to
 * every address listed under items. A successful response then has its body replaced by an actions
 * list for the caller.
 */
package com.lanvebex.drive.share.proxy;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveNotificationServices;
import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WS handler to edit restrictions
 * 
 */
@Path("/accesses/{physicalid}/restrictions")
public class ENODriveShareRestrictions extends ENODriveShareRestService
{
    /**
     * Property to allow logging
     */
    private static Logger _logger = LoggerFactory.getLogger(ENODriveShareRestrictions.class);

    public ENODriveShareRestrictions()
    {
        //nothing to do
    }

    /**
     * Service method to edit access restrictions
     * 
     * @param request
     * @param physicalId
     * @param token
     * @param body
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response editAccess(@Context HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") String physicalId, @HeaderParam("X-DS-CSRFTOKEN") String token, String body)
    {
        Response response = null;
        matrix.db.Context context = getContext(request);
        ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);
        // Checks run in order: authentication, then CSRF, then ownership or share access. Each
        // failure returns an error response before any edit is attempted.
        if (null == context)
        {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
        }
        else if (!checkCSRF(request, token))
        {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }
        else if (!isOwnerOfData(context, physicalId) && !hasShareAccessToData(context, physicalId))
        {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }
        else
        {
            try
            {
                response = wrapper.editRestrictions(physicalId, body);
            }
            catch (Exception e)
            {
                // Any exception from the edit is logged and reported as a server error. The
                // notification and actions steps below therefore run only once the wrapper has
                // returned a response.
                _logger.error("Raised exception", e);
                return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
            }
        }
        // The request body is parsed here, apart from the wrapper, only to read the optional
        // notification data.
        JsonReader jsonReader=Json.createReader(new StringReader(body));
        JsonObject jsonObject = jsonReader.readObject();
        jsonReader.close();
        JsonObject proxyinfos = jsonObject.getJsonObject("proxyinfos");
        // Integer division keeps only the hundreds digit, so any 2xx status passes: 204 / 100 is
        // 2, while 403 / 100 is 4 and skips the mail.
        if (proxyinfos != null && response.getStatus() / 100 == 2) {
            List<JsonObject> items = jsonObject.getJsonArray("items").getValuesAs(JsonObject.class);
            JsonObject jsonBody;
            ArrayList<String> receivers = new ArrayList<>();
            // Each item must carry a mail string; all collected addresses become the receivers of
            // a single notification.
            for (JsonObject item : items) {
                String email = item.getString("mail");
                receivers.add(email);
            }
            String proxyToken = proxyinfos.getString("token");
            String title = proxyinfos.getString("title");
            String message = proxyinfos.getString("message");
            String date = proxyinfos.getString("expiration");
            jsonBody = ENODriveNotificationServices.createMail(context, proxyToken, title, message, receivers, date);
            ENODriveNotificationServices.sendSingleNotification(jsonBody.toString());
        }
        if (response.getStatus() / 100 == 2)
        {
            JsonArrayBuilder builder = Json.createArrayBuilder();
            // The wrapper's body is replaced: a caller who still owns or shares the item gets the
            // remove action, any other caller an empty actions array.
            if (isOwnerOfData(context, physicalId) || hasShareAccessToData(context, physicalId))
            {
                builder.add("remove");
            }
            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
            jsonObjectBuilder.add("actions", builder);
            JsonObject jsonBody = jsonObjectBuilder.build();
            // fromResponse keeps the wrapper's status and headers and swaps only the entity.
            response = Response.fromResponse(response).entity(jsonBody.toString()).build();
        }
        return response;
    }

}
