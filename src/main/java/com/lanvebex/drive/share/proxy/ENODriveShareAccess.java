/*
 * Serves one access identified by the path's physical id: read it, edit it or delete it. Each
 * handler resolves the authenticated context from the request, answers an authentication failure
 * when there is none, applies a permission check, then delegates to ENOShareContentWrapper and
 * turns any exception into a server error. Reading only needs the object to open in the caller's
 * context, while editing and removing also need a valid CSRF header and owner or sharer rights.
 * get rewrites the wrapper's JSON: each restriction gains an actions array, and url is dropped for
 * callers without owner or sharer rights.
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User service: get, edit or remove an access by its physicalId
 *
 */
@Path("/accesses/{physicalid}")
public class ENODriveShareAccess extends ENODriveShareRestService {

    private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAccess.class);

    /**
     * @param request  http request
     * @param physicalId access     physicalId
     * @return http answers
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") String physicalId) {

        // Get the context from the http object.
        matrix.db.Context context = getContext(request);
        ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);

        // Create and return the appropriate response depending on the context creation
        // result.
        if (null == context) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
        }

        // Read access here means the object named by the path id can be opened in the caller's
        // context; see hasReadAccessToData.
        if (!hasReadAccessToData(context, physicalId)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        Response res;
        try {
            // Wrapper exceptions are logged and answered with a generic server error, so the
            // caller never sees exception details.
            res = wrapper.getAccess(physicalId);
        } catch (Exception e) {
            _logger.error("Raised exception", e);
            return ENOCommonWSServices.buildResponse(context,  ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
        }

        // An absent or empty entity is passed through with its status and headers, since there is
        // no JSON to rewrite; a non-empty entity is cast to String, so it must be JSON text.
        if((null == res.getEntity() || ((String)res.getEntity()).isEmpty())) {
            return Response.fromResponse(res).build();
        }

        // The reader is closed right after parsing; the parsed object stays usable.
        JsonReader jsonReader = Json.createReader(new StringReader((String)res.getEntity()));
        JsonObject object = jsonReader.readObject();
        jsonReader.close();

        JsonObjectBuilder ret = Json.createObjectBuilder();
        // Computed once before the loop so the restriction actions and the url filter agree;
        // owning the object or holding a read_share or edit_share right both count.
        boolean hasOwnerRights = isOwnerOfData(context, physicalId) || hasShareAccessToData(context, physicalId);

        // Keys are rebuilt in source order. Example:
        // {"url":"u","restrictions":[{"id":"r1"}],"name":"n"} becomes
        // {"restrictions":[{"id":"r1","actions":[]}],"name":"n"} for a caller without rights, and
        // keeps url with actions ["remove"] for an owner or sharer.
        object.forEach((key,value) -> {
            // The casts below assume restrictions is an array of JSON objects.
            if("restrictions".equals(key)) {
                JsonArrayBuilder restrictionsBuilder = Json.createArrayBuilder();
                ((JsonArray)value).forEach((restriction) -> {
                    // A fresh actions array per restriction, left empty when the caller lacks
                    // rights, so every restriction carries an actions key.
                    JsonArrayBuilder actionsBuilder = Json.createArrayBuilder();
                    JsonObjectBuilder restrictionBuilder = Json.createObjectBuilder();

                    ((JsonObject)restriction).forEach((restrictionKey, restrictionValue) -> {
                        restrictionBuilder.add(restrictionKey, restrictionValue);
                    });
                    
                    // Only owners and sharers are offered the remove action
                    if (hasOwnerRights) {
                        actionsBuilder.add("remove");
                    }

                    // JsonObjectBuilder.add replaces an existing key, so any actions field already
                    // in the restriction is overwritten.
                    restrictionBuilder.add("actions", actionsBuilder);
                    restrictionsBuilder.add(restrictionBuilder);
                });
                ret.add("restrictions", restrictionsBuilder);
            } else if (hasOwnerRights || (!hasOwnerRights && ! "url".equals(key))) {
                // With owner rights every other key is copied; without them only url is left out.
                ret.add(key, value);
            }
        });
        
        JsonObject newResponseValue = ret.build();

        // fromResponse keeps the wrapper's status and headers; only the entity is replaced by the
        // rebuilt JSON text.
        return Response.fromResponse(res)
                .entity(newResponseValue.toString())
                .build();
    }
    
    /**
     * @param request http request
     * @param requestToken  request token security
     * @param physicalId access physicalId
     * @param body new body content
     * @return  http answers
     */
    @PUT
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response editAccess(@Context HttpServletRequest request, 
    		@HeaderParam("X-DS-CSRFTOKEN") String requestToken, 
    		@DefaultValue("") @PathParam("physicalid") String physicalId, String body) {

        // Get the context from the http object.
        matrix.db.Context context = getContext(request);
        ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);
        
        // Create and return the appropriate response depending on the context creation
        // result.
        if (null == context) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
        }

        // The CSRF check runs before the permission check, so a bad token is refused without
        // opening the object.
        if (!checkCSRF(request, requestToken)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        // The owner test runs first and short-circuits the sharer lookup, which may start and
        // abort a transaction.
        if (!isOwnerOfData(context, physicalId) && !hasShareAccessToData(context, physicalId)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        try {
            // The body is forwarded unparsed and the wrapper's response is returned as is.
            return wrapper.editAccess(physicalId, body);
        } catch (Exception e) {
            _logger.error("Raised exception", e);
            return ENOCommonWSServices.buildResponse(context,  ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
        }
    }

    /**
     * @param request http request
     * @param requestToken  request token security
     * @param physicalId access physicalId
     * @return  http answers
     */
    @DELETE
    public Response removeAccess(@Context HttpServletRequest request, 
    		@HeaderParam("X-DS-CSRFTOKEN") String requestToken, 
    		@DefaultValue("") @PathParam("physicalid") String physicalId) {

        // Get the context from the http object.
        matrix.db.Context context = getContext(request);
        ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);
        
        // Create and return the appropriate response depending on the context creation
        // result.
        if (null == context) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
        }

        if (!checkCSRF(request, requestToken)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        // Removal needs the same rights as editing: owner of the object, or holder of a share
        // right.
        if (!isOwnerOfData(context, physicalId) && !hasShareAccessToData(context, physicalId)) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        try {
            return wrapper.removeAccess(physicalId);
        } catch (Exception e) {
            _logger.error("Raised exception", e);
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
        }
    }
}
