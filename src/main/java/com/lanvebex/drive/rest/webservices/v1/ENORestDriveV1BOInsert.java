/*
 * Creates a new DriveFile under a parent object from a file already uploaded to the file server.
 * The JSON body names the platform and the media, and ENO3DSwymFcsSupport.checkIn turns them into
 * a file name and a receipt. The object factory then creates the object and add stores it under
 * the parent from the path. The steps must run in that order, because add needs the receipt from
 * check-in. Input and check-in problems return early, while failures from add are mapped to HTTP
 * error types by exception class.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.share.swym.ENO3DSwymFcsSupport;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webservices pour la creation depuis un insert.
 */
@Path("/bos/{physicalid}/insert")
public class ENORestDriveV1BOInsert extends X3DDriveRestBase {


    /** logger. */
    private Logger _logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Cree un DriveFile sous le parent a partir d'un fichier recupere depuis FCS.
     * Le body contient "platformid" et "mediaid".
     * @param request {@link HttpServletRequest}
     * @param csrfToken {@link String}
     * @param parentId {@link String}
     * @param insertData {@link String}
     * @return {@link Response}
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response addDocument(@Context final HttpServletRequest request,
            @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") final String csrfToken,
            @DefaultValue("") @PathParam("physicalid") final String parentId, final String insertData) throws FrameworkException {

        matrix.db.Context ctx = null;
        // creation du contexte
        try {
            // POST requires the CSRF header; an authentication failure returns its own prepared
            // response.
            ctx = doFullAuthentication(request, csrfToken, false);
        } catch (final WebApplicationException e) {
            return e.getResponse();
        }
        
        String MCSurl = getMCSUrl(request);

        _logger.debug( "[Publish] Check inputs" );
        _logger.debug( " Data body : {}", insertData);
        final JsonReader jsonReader = Json.createReader(new StringReader(insertData));
        final JsonObject data = jsonReader.readObject();
        jsonReader.close();

        String strTitle = "";
        String strdescription = "";
        String strComment = "";
        String strVersionRevision = "";
        String platformId = "";
        String strMediaId = "";
        try {
            // Both keys are required strings. getString throws if either is missing or not a
            // string, so a body like {"platformid":"p"} with no mediaid is answered with
            // INVALID_PARAMETER and an empty body.
            platformId = data.getString( "platformid" );
            strMediaId = data.getString( "mediaid" );
        } catch (final Exception e) {
            _logger.error("Missing input information", e.getMessage() );
            return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
        }

        // Check Ra Presence
        final Map<?, ?> checkInfos = ENO3DSwymFcsSupport.checkIn(ctx, request.getSession(false), platformId, strMediaId);
        // si aucune info retourne, c'est None...
        if( checkInfos.size() == 0 ) {
            // An empty map from checkIn means no file was obtained. This is reported as a server
            // error, not as a bad parameter.
            _logger.error("checkIn issue a revoir");
            return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed" , request);
        }
        // The map returned by checkIn supplies the stored file name and the receipt that add uses
        // to attach the content.
        final String fileName = (String) checkInfos.get("file");
        final String fcsReceipt = (String) checkInfos.get("receipt");

        // Cree le type avec une caracteristique realtype
        final Map<String, Object> businessInfo = new HashMap<String, Object>();
        // realtype is the only key present when the object is created. The remaining keys are
        // added to the same map afterwards and passed to add.
        businessInfo.put("realtype", "DriveFile");
        final X3DENOIBusinessObject businessObject = ENODriveObjectFactory .createBusinessObject(ctx, businessInfo);

        _logger.debug("fileName      = {}", fileName);
        _logger.debug("fcsReceipt    = {}", fcsReceipt);

        // The checked-in file name serves as both title and file. parentid comes from the URL
        // path, so the new file is placed under the object named there.
        businessInfo.put("title", fileName);
        businessInfo.put("file", fileName);
        businessInfo.put("receipt", fcsReceipt);
        businessInfo.put("parentid", parentId);
        businessInfo.put("autonaming", "true");
        businessInfo.put("MCSurl", MCSurl);
        businessInfo.put("withactions", "false");
                
        Response response;
        try {
            // A null result from add means nothing was created, reported as INVALID_PARAMETER with
            // an empty body.
            if (null == businessObject.add(businessInfo)) {
                return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
            }
            // Formate en Json
            final JsonObjectBuilder jsonResult = businessObject.getJson();
            // The created object's JSON is the success body.
            response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, jsonResult.build().toString(), request);
            
        } catch (final XDriveCADException e) {
            _logger.debug("CAD Exception : " + e.getMessage() + " - " + e.getFailingFiles().toString());
            // CAD errors return the failing files through toJson with SERVER_ERROR.
            response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, e.toJson(), request);
            
        } catch (final XDriveNamingException nameException) {
            _logger.error("Naming Exception : " + nameException.getMessage());
            // Naming conflicts are logged at error level here, unlike the other Drive exceptions,
            // and return NAMING_ERROR.
            response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR, nameException.toJson(), request);
            
        } catch (final XDriveQuotaException e) {
            _logger.debug("Quota Exception : " + e.getMessage());
            // Quota errors share the NAMING_ERROR type.
            response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR, e.toJson(), request);
            
        } catch (final Exception e) {
            _logger.error("Exception in addContent", e);
            // Any other exception is logged and returned as a generic server error.
            response = ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed" , request);
        }

        return response;
    }
}
