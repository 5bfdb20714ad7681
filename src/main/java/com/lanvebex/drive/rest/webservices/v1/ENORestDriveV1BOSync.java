package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.rest.model.ENODriveBrowseContent;
import com.lanvebex.drive.rest.model.ENODriveFolderModifiedContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Returns either a full listing or only the changes since a given time, depending on the modified
 * parameter.
 */
@Path("/bos/{physicalid}/sync")
public class ENORestDriveV1BOSync extends X3DDriveRestBase {

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1BOSync.class);

    public ENORestDriveV1BOSync() {
        super();
    }

    /**
     * Get the sync content
     * 
     *  
     * <p><b> GET /resources/v1/bos/{physicalid}/sync </b></p>
     * 
     * <h3>responses</h3>
     * <dl>
     * 	<dt> 200 </dt>
     * 	<dd> Content as JSON. </dd>
     * </dl>
     * 	@param physicalid The non-empty id of a Business Object.
     			(Mandatory parameter)
     *  @param modified for time for retrieves Modifications
     * @return a JSON containing many information
     * @throws FrameworkException
     *             thrown when accessing system
     */

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBOSync(@Context HttpServletRequest httpRequest,
            @DefaultValue("") @PathParam("physicalid") String physicalId, @DefaultValue("0") @QueryParam("modified") String modified,
            @DefaultValue("0") @QueryParam("limit") String limit,
            @DefaultValue("false") @QueryParam("withactions") String withActions) throws FrameworkException {
        matrix.db.Context context;
        try {
            // No CSRF token is passed because this is a read-only GET.
            context = doFullAuthentication(httpRequest, null, false);
        } catch (WebApplicationException wae) {
            return wae.getResponse();
        }
        Map<String, Object> parameters = new HashMap<>();

        String mcsURL = getMCSUrl(httpRequest);
        parameters.put("MCSurl", mcsURL);
        parameters.put("physicalid", physicalId);
        parameters.put("modified", modified);
        parameters.put("limit", limit);
        parameters.put("withactions", withActions);
        X3DENOIRest browse = null;

        // Compute information of the physical BO
        if ("0".equals(modified)) {
            // First sync
            browse = new ENODriveBrowseContent(context);
            parameters.put("formatdate", "true");
        } else {
            browse = new ENODriveFolderModifiedContent(context);
        }

        // A failure in get is printed and answered with a server error response.
        try {
            browse.get(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", httpRequest);
        }

        JsonObject sync = browse.getJson().build();
        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, sync.toString(), httpRequest);
    }

}
