/*
 * Returns previews for several shared drive objects in one call. getPreviews splits the
 * comma-separated ids and authenticates the whole list with the token. ENODriveThumbnailList then
 * fetches the thumbnails, and its "previews" array is repackaged as items together with a total
 * count.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveThumbnailList;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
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

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/shared/bos/previews")
public class ENORestDriveV1SharedBOPreviews extends X3DDriveSharedRestBase {

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedBOPreviews.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreviews(@Context HttpServletRequest requestMCS, @DefaultValue("") @QueryParam("ids") String ids,
			@DefaultValue("") @QueryParam("tenant") String tenant, @DefaultValue("") @QueryParam("token") String token)
			throws MatrixException {

        
        _trace.debug("getPreviews - Get Previews Enter");
        // Ids are split on commas without trimming, so "a, b" gives "a" and " b". An empty ids
        // parameter gives a list holding one empty string.
        StringList physicalid = new StringList(ids.split(","));


        matrix.db.Context context = null;
        try {
            // The StringList overload of doFullAuthentication is used here, so it receives every
            // requested id in one call.
            context = doFullAuthentication(requestMCS, tenant, physicalid, token);
        }
        catch(WebApplicationException wae) {
            return wae.getResponse();
        }
        
        
        String MCSUrl = getMCSUrl(requestMCS);
        // return thumb nail
        X3DENORestListAdaptor adaptor = new ENODriveThumbnailList(context);
        Map<String, Object> parameters = new HashMap<>();
        
        // The adaptor gets the StringList itself rather than the raw comma string, which is why
        // the parameter map holds Object values here.
        parameters.put("ids", physicalid);
        parameters.put("MCSurl", MCSUrl);
        
        adaptor.get(parameters);
        
        ENORestDriveV1SharedContextUtil.popContext(context);
	   
        // JSON Builder
        
        JsonObjectBuilder result = Json.createObjectBuilder();
        JsonObject previews = adaptor.getJson().build();
        JsonArray previewsArray = previews.getJsonArray("previews");

        // total is the size of the adaptor's previews array. For ids "a,b" with two previews
        // returned, the reply is {"total":2,"items":[...]}.
        result.add("total", previewsArray.size());
        result.add("items", previewsArray);

        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, result.build().toString(), requestMCS);
    }
}
