package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.rest.model.ENODriveBrowseContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/browse")
public class ENORestDriveV1Browse extends X3DDriveRestBase {

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Browse.class);
    /**
     * The lock lifetime in milliseconds: 1000 * 3600 = 3,600,000, i.e. one hour.
     */
    private static int LOCK_TIMEOUT = 1000 * 3600;

    public ENORestDriveV1Browse() {
        super();
    }

    /**
     * Get the browse
     * 
     * 
     * <p>
     * <b> GET /resources/v1/bos/{physicalid}/browse </b>
     * </p>
     * 
     * <h3>responses</h3>
     * <dl>
     * <dt>200</dt>
     * <dd>Content as JSON.</dd>
     * <dt>400</dt>
     * <dd>Invalid ID.</dd>
     * <dt>404</dt>
     * <dd>Resource not found.</dd>
     * </dl>
     * 
     * @param physicalid The non-empty id of a Business Object. (Mandatory parameter)
     * @ queryparam limit. The limit of member of the result page.
     * @ queryparam fields. The fields expected of member of the result page.
     * @ queryparam page. The page requested of the result
     * @ queryparam recurciviteLevel. The recurciviteLevel of the result
     * @ queryparam withrights. If set return the rights
     * @ queryparam sort. The sort criteria
     * @return a JSON containing many information
     * @throws FrameworkException thrown when accessing system
     */

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBrowse(@Context HttpServletRequest httpRequest, @DefaultValue("") @PathParam("physicalid") String physicalId,
            @DefaultValue("0") @QueryParam("limit") String limit, @DefaultValue("") @QueryParam("fields") String fields,
            @DefaultValue("0") @QueryParam("page") String page, @DefaultValue("0") @QueryParam("recurselevel") String revisionLevel,
            @DefaultValue("true") @QueryParam("withrights") String withRights, @DefaultValue("a") @QueryParam("sort") String sort,
            @DefaultValue("true") @QueryParam("formatdate") String formatdate) throws FrameworkException {
        matrix.db.Context context;
        try {
            context = doFullAuthentication(httpRequest, null, false);
        } catch (WebApplicationException wae) {
            return wae.getResponse();
        }
        String mcsURL = getMCSUrl(httpRequest);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("physicalid", physicalId);
        parameters.put("limit", limit);
        parameters.put("page", page);
        parameters.put("recurselevel", revisionLevel);
        // Any value other than "true" (ignoring case) gives false.
        parameters.put("withrights", Boolean.parseBoolean(withRights));
        parameters.put("fields", fields);
        parameters.put("sort", sort);
        parameters.put("MCSurl", mcsURL);
        parameters.put("formatdate", formatdate);

        // Compute information of the physical BO
        X3DENOIRest browse = new ENODriveBrowseContent(context);
        JsonObject driveBrowse;
        Response response;
        try {
            final long start = System.currentTimeMillis();
            // getSession() creates a session when none exists, so the lock below always has
            // somewhere to live.
            HttpSession httpSession = httpRequest.getSession();
            Long timestamp = (Long) httpSession.getAttribute("browseComputingTimestamp");
            // This is a per-session lock. Only one browse computation may run per session. A
            // timestamp older than one hour counts as stale and is overwritten, so a lock left
            // behind by a run that outlasts the hour no longer blocks.
            if (timestamp != null && start - timestamp < LOCK_TIMEOUT) {
                // We cannot run an additional browse computation for this session
                return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.LOCKED, "", httpRequest);
            } else {
                // We set the semaphore for this session
                httpSession.setAttribute("browseComputingTimestamp", start);
            }
            X3DENOIJsonObj result;
            try {
                result = browse.get(parameters);
            } catch (Exception e) {
                httpSession.removeAttribute("browseComputingTimestamp");
                throw e;
            }

            final long end = System.currentTimeMillis();
            // The lock is removed only when the run finished within the hour. A longer run leaves
            // it in place, but it is already stale and so no longer blocks.
            if (end - start < LOCK_TIMEOUT) {
                // In case of success, we release the semaphore for next requests
                httpSession.removeAttribute("browseComputingTimestamp");
            }
            long a = end - start;
            _trace.debug("GET ->" + a + " ms");

            // A null result means the object was not found. The lock has already been handled at
            // this point.
            if (null == result) {
                return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "", httpRequest);
            } else {
                long startJson = System.currentTimeMillis();
                // The JSON is built from the browse object's state after get, not from the
                // returned result.
                driveBrowse = browse.getJson().build();
                a = System.currentTimeMillis() - startJson;
                _trace.debug("JSON ->" + a + " ms");
                response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, driveBrowse.toString(), httpRequest);
            }
        } catch (Exception e) {
            _trace.error("Fail to browse", e);
            response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", httpRequest);
        }

        return response;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBrowseWithExclude(@Context HttpServletRequest httpRequest, @DefaultValue("") @PathParam("physicalid") String physicalId,
            @DefaultValue("0") @QueryParam("limit") String limit, @DefaultValue("") @QueryParam("fields") String fields,
            @DefaultValue("0") @QueryParam("page") String page, @DefaultValue("0") @QueryParam("recurselevel") String recurselevel,
            @DefaultValue("a") @QueryParam("sort") String sort, @DefaultValue("true") @QueryParam("formatdate") String formatdate, String data)
            throws FrameworkException {
        matrix.db.Context context;

        try {
            context = doFullAuthentication(httpRequest, null, false);
        } catch (WebApplicationException wae) {
            return wae.getResponse();
        }
        String mcsURL = getMCSUrl(httpRequest);
        _trace.debug("Data body : " + data);
        JsonReader jsonReader = Json.createReader(new StringReader(data));
        JsonObject content = jsonReader.readObject();
        jsonReader.close();

        final Map<String, Object> parameters = new HashMap<>();
        String tabFilterIds = null;
        // The exclude array is joined into one comma-separated string, for example ["a","b"]
        // becomes "a,b". When the key is absent the parameter is null.
        if (content.containsKey("exclude")) {
            JsonArray filterIds = content.getJsonArray("exclude");
            StringList slIds = new StringList();
            for (int i = 0; i < filterIds.size(); i++) {
                // getString throws on non-string entries, and the generic catch is not reached
                // from here.
                slIds.add(filterIds.getString(i));
            }
            tabFilterIds = (String) slIds.stream().collect(Collectors.joining(","));
        }
        // The filter defaults to "DriveNode", and withrights defaults to true when absent from the
        // body.
        String type = content.getString("filter", "DriveNode");
        boolean withRights = content.getBoolean("withrights", true);

        _trace.debug("Filter is  : " + type);
        parameters.put("exclude", tabFilterIds);
        parameters.put("filter", type);
        parameters.put("withrights", withRights);
        parameters.put("physicalid", physicalId);
        parameters.put("limit", limit);
        parameters.put("page", page);
        parameters.put("recurselevel", recurselevel);
        parameters.put("fields", fields);
        parameters.put("sort", sort);
        parameters.put("MCSurl", mcsURL);
        parameters.put("formatdate", formatdate);

        // Compute information of the physical BO
        X3DENOIRest browse = new ENODriveBrowseContent(context);
        JsonObject driveBrowse;
        Response response;
        try {
            long start = System.currentTimeMillis();
            HttpSession httpSession = httpRequest.getSession();
            Long timestamp = (Long) httpSession.getAttribute("browseComputingTimestamp");
            // Uses the same session lock attribute as the GET browse, so a GET and a POST browse
            // block each other within one session.
            if (timestamp != null && start - timestamp < LOCK_TIMEOUT) {
                // We cannot run an additional browse computation for this session
                return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.LOCKED, "", httpRequest);
            } else {
                // We set the semaphore for this session
                httpSession.setAttribute("browseComputingTimestamp", start);
            }
            X3DENOIJsonObj result;
            try {
                result = browse.get(parameters);
            } catch (Exception e) {
                httpSession.removeAttribute("browseComputingTimestamp");
                throw e;
            }

            final long end = System.currentTimeMillis();
            // As in the GET browse, the lock is released only when the run took less than an hour.
            if (end - start < LOCK_TIMEOUT) {
                // In case of success, we release the semaphore for next requests
                httpSession.removeAttribute("browseComputingTimestamp");
            }
            long a = end - start;
            _trace.debug("GET ->" + a + " ms");

            if (null == result) {
                return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "", httpRequest);
            } else {
                long startJson = System.currentTimeMillis();
                driveBrowse = browse.getJson().build();
                a = System.currentTimeMillis() - startJson;
                _trace.debug("JSON ->" + a + " ms");
                response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, driveBrowse.toString(), httpRequest);
            }
        } catch (Exception e) {
            _trace.error("Fail to browse", e);
            response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", httpRequest);
        }

        return response;
    }

}
