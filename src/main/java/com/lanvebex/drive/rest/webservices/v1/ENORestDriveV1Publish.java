/*
 * Handles a POST to /publish/swym/createMedia that uploads an object's single attached file to
 * 3DSwym and returns the new media id. Control runs in fixed stages: authentication and role
 * setup, JSON parsing of the body, extraction of the four required fields, a check that the object
 * has exactly one file, and then the upload. Each stage that fails returns its own error response
 * at once, so later stages only run on good input. On success the reply is a JSON object with a
 * mediaid field.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.services.ENOCSWebServServices;
import com.lanvebex.ENOCsm.services.Trace;
import com.lanvebex.ENOCsm.share.swym.ENOCSDocumentServices;
import com.lanvebex.drive.rest.model.ENODriveWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Rest Publish service.
 */
@Path("/publish/swym")
public class ENORestDriveV1Publish extends RestService {

    /** Trace. */
    static private final Trace _trace = new Trace();

    /**
     * Create a media on SwYM
     * 
     * @param request
     * @param data
     *            JSON with platformid, communityid, objectid, contenttype
     * @return response holding the media id
     */
    @POST
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @Path("/createMedia")
    public Response createMedia(@Context HttpServletRequest request, String data) {
        matrix.db.Context mContext = null;
        String responseString = null;
        Response response = null;
        try {
            // Authentication and role setup come first; any failure here returns the
            // setRoleonContext error before the body is even parsed.
            mContext = getAuthenticatedContext(request, false);
            ENODriveWSServices.setRoleonContext(mContext);

        }
        catch (Exception ex) {
            _trace.exception("Exception in " + "createMedia", ex);
            return ENOCSWebServServices.getErrorResponse("setRoleonContext");
        }

        String platformId = null;
        String communityId = null;
        String objectId = null;
        String mediaId = "";
        String contentType = null;
        _trace.debug("## Check inputs");
        _trace.debug("Data body : " + data);

        JSONObject jsonInput = null;

        try {

            jsonInput = new JSONObject(data);
        }

        catch (Exception e) {
            String errorMsg = "Error while getting data";
            _trace.exception(errorMsg, e);
            return ENOCSWebServServices.getErrorResponse(errorMsg);
        }

        try {
            // getString throws when a key is absent, so a body missing any of the four keys ends
            // in the Missing input information error.
            platformId = jsonInput.getString("platformid");
            communityId = jsonInput.getString("communityid");
            objectId = jsonInput.getString("objectid");
            contentType = jsonInput.getString("contenttype");
        }
        catch (Exception e) {
            String errorMsg = "Missing input information";
            _trace.exception(errorMsg, e);
            e.printStackTrace();
            return ENOCSWebServServices.getErrorResponse(errorMsg);
        }

        // The object must carry exactly one file; for example, an object with 0 or 2 files returns
        // errInvalidDocNumber with that count in the message.
        int nbDoc = ENOCSDocumentServices.getDocumentFileNumber(mContext, objectId);
        if (nbDoc != 1) {
            _trace.debug("nb Documents = " + nbDoc);
            return ENOCSWebServServices.getErrorResponse("errInvalidDocNumber", "Invalid number of documents: " + nbDoc + " found instead of 1");
        }

        _trace.debug("## Create Media");
        // getSession(false) never creates a session, so httpSession is null when the request has
        // none.
        HttpSession httpSession = request.getSession(false);
        boolean isDocument = true;
        // Only the exact lowercase value media marks the upload as non-document; any other
        // contenttype, including Media, is uploaded as a document.
        if (contentType.compareTo("media") == 0) {
            isDocument = false;
        }
        JSONObject res = ENOCSDocumentServices.uploadDocumentOn3DSwym(mContext, httpSession, platformId, objectId, isDocument, communityId, "media");
        JSONObject jsonOutput = new JSONObject();
        if (res != null) {
            try {
                // A result without id_media is treated as a failure and answered with its errorID
                // and errorMessage fields.
                if (!res.contains("id_media")) {
                    String errorId = res.getString("errorID");
                    String errorMessage = res.getString("errorMessage");
                    response = ENOCSWebServServices.getErrorResponse(errorId, errorMessage);
                    _trace.debug("## End with error " + errorId);
                    return response;
                } 

                
                mediaId = res.getString("id_media");
            }
            catch (Exception e) {
                //nothing
            }

            _trace.debug("## End Successfully - id_media = " + mediaId);
            // If reading the result throws, the exception is swallowed and mediaId stays empty,
            // which leads to the Media not created error below.
            if (mediaId.length() > 0) {
                try {
                    jsonOutput.put("mediaid", mediaId);
                    responseString = jsonOutput.toString();
                    response = Response.ok(responseString, MediaType.APPLICATION_JSON_TYPE).build();

                }
                catch (Exception ex) {
                    response = ENOCSWebServServices.getErrorResponse(null);
                }

            }
            else {
                response = ENOCSWebServServices.getErrorResponse("Media not created");
            }
        }
        else {
            // A null upload result is reported as Login Error.
            response = ENOCSWebServServices.getErrorResponse("Login Error");
        }
        return response;

    }

}
