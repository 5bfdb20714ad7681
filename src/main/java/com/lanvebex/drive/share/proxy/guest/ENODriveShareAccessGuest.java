/*
 * Serves the guest read of access information for a shared item identified by its physical id,
 * within a tenant. It first tries normal authentication and falls back to guest authentication for
 * the tenant only when that attempt throws. The wrapper's JSON is then rebuilt field by field.
 * Every restriction gains an actions array, which holds remove only for callers who own or share
 * the item, and the url field is dropped for everyone else.
 */
package com.lanvebex.drive.share.proxy.guest;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.drive.share.proxy.ENODriveShareRestService;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/accesses/{physicalid}")
public class ENODriveShareAccessGuest extends ENODriveShareRestService
{
    /**
     * Property to allow logging
     */
    private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAccessGuest.class);

    public ENODriveShareAccessGuest()
    {
        //nothing to do
    }

    /**
     * Service method to get access
     * 
     * @param request
     * @param physicalId
     * @param tenant
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") String physicalId, @DefaultValue("") @QueryParam("tenant") String tenant)
    {
        matrix.db.Context context = null;
        try
        {
            // A null return here does not trigger the guest fallback; it leads straight to the
            // authentication failure below.
            context = getAuthenticatedContext(request, false);
        }
        catch (Exception e)
        {
            context = ENODriveShareGuestUtil.authenticateForUser(request, tenant);
        }
        if (null == context)
        {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
        }
        Response response = null;
        ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);
        try
        {
            response = wrapper.getAccess(physicalId);
        }
        catch (Exception e)
        {
            _logger.error("Raised exception", e);
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
        }
        // The entity is cast to a String; a null or empty body is passed back unchanged with the
        // wrapper's status and headers.
        String entity = (String) response.getEntity();
        boolean isBodyEmpty = null == entity || entity.isEmpty();
        if (isBodyEmpty)
        {
            return Response.fromResponse(response).build();
        }
        JsonReader jsonReader=Json.createReader(new StringReader(entity));
        JsonObject jsonObject = jsonReader.readObject();
        jsonReader.close();
        JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
        // Computed once, so every field handled in the lambda below sees the same decision.
        boolean isOwner = isOwnerOfData(context, physicalId) || hasShareAccessToData(context, physicalId);
        // Fields are copied into a new builder because JsonObject is immutable. For example, a
        // non-owner reading {"url":"u","restrictions":[{"mail":"m"}]} gets
        // {"restrictions":[{"mail":"m","actions":[]}]}.
        jsonObject.forEach((key, valueObject) -> {
            if ("restrictions".equals(key))
            {
                JsonArrayBuilder builderRestriction = Json.createArrayBuilder();
                ((JsonArray) valueObject).forEach(objectRestriction -> {
                    JsonArrayBuilder builder2 = Json.createArrayBuilder();
                    JsonObjectBuilder objectBuilder2 = Json.createObjectBuilder();
                    ((JsonObject) objectRestriction).forEach((keyRestriction, valueTerm) -> objectBuilder2.add(keyRestriction, valueTerm));
                    if (isOwner)
                    {
                        builder2.add("remove");
                    }
                    // Added after the copied fields, so it replaces any actions entry the
                    // restriction already carried.
                    objectBuilder2.add("actions", builder2);
                    JsonObject objectRestriction2 = objectBuilder2.build();
                    builderRestriction.add(objectRestriction2);
                });
                jsonObjectBuilder.add("restrictions", builderRestriction);
            }

            else if (isOwner || (!isOwner && !"url".equals(key)))
            {
                jsonObjectBuilder.add(key, valueObject);
            }
        });
        JsonObject jsonBody = jsonObjectBuilder.build();
        return Response.fromResponse(response).entity(jsonBody.toString()).build();
    }
    
}
