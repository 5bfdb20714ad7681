/*
 * Publishes a business object to 3DSwym through POST /bos/{physicalid}/publish. The request is
 * authenticated first, then the JSON body is parsed for the target platform, community, tenant,
 * answer selection and three publish flags. The object itself is loaded through the drive model to
 * get its title, size, type and owner. ENOPublishServices receives those details together with the
 * session, and its JSON result is mapped to an authentication-failure, server-error or 200
 * response.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.share.swym.ENOPublishServices;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonSwymWrapper;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The publish resource of a business object
 * 
 */
@Path("/bos/{physicalid}/publish")
public class ENORestDriveV1BOPublish extends X3DDriveRestBase {

    /**
     * Each instance gets its own logger, named after the runtime class.
     */
    private Logger _logger = LoggerFactory.getLogger(this.getClass());

    public ENORestDriveV1BOPublish() {
        super();
    }

    /**
     * Create a new publish on 3DSwym from the BO
     * 
     *  
     * <p><b> POST /resources/v1/bos/{physicalid}/publish </b></p>
     * 
     * <h3>responses</h3>
     * <dl>
     * 	<dt> 200 </dt>
     * 	<dd> Content as JSON. </dd>
     *  <dt> 400 </dt>
     *  <dd> Invalid ID. </dd>
     * </dl>
     * @param X-DS-CSRFTOKEN
     *            Force sending of the CSRF token in the request header.
     * 	@param physicalid The non-empty id of a Business Object.
     			(Mandatory parameter)
     *  @param platformid The id of a platform publish
     * @return a JSON containing publish information
     * @throws FrameworkException
     *             thrown when accessing system
     */

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addMedia(@Context HttpServletRequest httpRequest, @DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
            @DefaultValue("") @PathParam("physicalid") String idDoc, String data ) throws FrameworkException {
    	JsonObject medias = null;
    	matrix.db.Context context;
        try {
            // A failed authentication or CSRF check surfaces as a WebApplicationException whose
            // prepared response is returned unchanged.
            context = doFullAuthentication(httpRequest, csrfToken, false);
        } catch (WebApplicationException wae) {
            return wae.getResponse();
        }

        _logger.debug("[Publish] Check inputs");
        _logger.debug(" Data body : {}",data);
        
        // Parsing happens before the guarded block below, so a body that is not a JSON object is
        // not turned into INVALID_PARAMETER here.
        JsonReader jsonReader = Json.createReader(new StringReader(data));
    	JsonObject content = jsonReader.readObject();
    	jsonReader.close();
    	
		String platformid = "";
		String illustration = "";
		String selectAnswer = "";
    	// communityId is only assigned inside the try, and every path that reaches its use has
    	// assigned it.
    	String communityId, tenantid = "";
    	boolean isillustration = false, ispublished = false, isDownloadable=false; 
    	
		try {
			// Any failure in this block, such as a missing communityid or a non-string
			// selectanswer, is answered with INVALID_PARAMETER.
			platformid = content.getString("platformid", "");
	    	communityId = content.getString("communityid");
	    	tenantid = content.getString("tenantid", "");
	    	// Each flag accepts a JSON boolean or a string compared case-insensitively with
	    	// "true". For example, "TRUE" gives true, while "yes", 1 or null leave the flag false.
	    	if (content.containsKey("ispublished")) {
	    		JsonValue.ValueType valueType = content.get("ispublished").getValueType();
	    		if (valueType.equals(JsonValue.ValueType.STRING)) {
	    			ispublished =  content.getString("ispublished").equalsIgnoreCase("true");
	    		} else if (valueType.equals(JsonValue.ValueType.TRUE) || valueType.equals(JsonValue.ValueType.FALSE) ) {
	    			ispublished =  content.getBoolean("ispublished");
	    		}
	    	}
	    	if (content.containsKey("isillustration")) {
	    		JsonValue.ValueType valueType = content.get("isillustration").getValueType();
	    		if (valueType.equals(JsonValue.ValueType.STRING)) {
	    			isillustration =  content.getString("isillustration").equalsIgnoreCase("true");
	    		} else if (valueType.equals(JsonValue.ValueType.TRUE) || valueType.equals(JsonValue.ValueType.FALSE) ) {
	    			isillustration =  content.getBoolean("isillustration");
	    		}
	    	}
	    	if (content.containsKey("isdownloadable")) {
	    		JsonValue.ValueType valueType = content.get("isdownloadable").getValueType();
	    		if (valueType.equals(JsonValue.ValueType.STRING)) {
	    			isDownloadable =  content.getString("isdownloadable").equalsIgnoreCase("true");
	    		} else if (valueType.equals(JsonValue.ValueType.TRUE) || valueType.equals(JsonValue.ValueType.FALSE) ) {
	    			isDownloadable =  content.getBoolean("isdownloadable");
	    		}
	    	}
	    	// When selectanswer is absent it defaults to "all".
	    	if (content.containsKey("selectanswer")) {
	    		selectAnswer = content.getString("selectanswer");
	    	} else {
	    		selectAnswer = "all";
	    	}

        } catch (Exception e) {
            _logger.error("Missing input information", e);
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", httpRequest);
        }

        String mcsURL = getMCSUrl(httpRequest);

        // Compute information of the physical BO
    	Map<String, Object> widget = new HashMap<>();
        widget.put("MCSurl" , mcsURL);
        widget.put("physicalid", idDoc);

		
    	// The factory result is looked up with the same map. A null entry means the id did not
    	// resolve, so the request is answered with INVALID_PARAMETER.
    	X3DENOIJsonObj driveJsonObj = ENODriveObjectFactory.createBusinessObject(context , widget).get(widget);
    	if ( null == driveJsonObj) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", httpRequest);
    	}

    	boolean isRelease = true;
    	StringList fields = new StringList();
    	fields.add("id");
    	// The object's properties are read from the built JSON below, so title, size, type and
    	// owner must be present in what getJson returns.
    	JsonObject infos = driveJsonObj.getJson( fields,  isRelease).build();
    	
    	String name = infos.getString("title");
    	int size = infos.getInt("size");
    	String title = infos.getString("title");
    	String type = infos.getString("type");
    	String owner = infos.getString("owner");

		// Swym part
		_logger.debug("[Publish] Create Media");
		// getSession(false) returns null when the caller has no session, and that value is passed
		// on as is.
		HttpSession session = httpRequest.getSession(false);
		String illustrationID = "";
		JsonObject illustrationInfos = Json.createObjectBuilder()
				.add("id", idDoc)
				.add("name", name)
				.add("size", size)
				.add("title", title)
				.add("type", type)
				.add("owner", owner)
				.build();

		// A non-empty tenantid replaces any platformid from the body with the URL the Swym wrapper
		// resolves for that tenant.
		if (!tenantid.isEmpty()) {
			ENOCommonSwymWrapper swymGateway = new ENOCommonSwymWrapper(context, tenantid);
			platformid = swymGateway.getURL();
		}

		medias = ENOPublishServices.uploadDocumentOn3DSwym(
						  context,
						  session, platformid, illustrationInfos, 
						  isillustration, ispublished, isDownloadable, communityId, selectAnswer);

      	// A null upload result is treated as a login failure on the target platform.
      	if (medias == null) {
      		_logger.debug("Login Error on {}", platformid);
      		return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", httpRequest);      		
		}  else {
			// A non-empty errorID in the upload result becomes a server error, with the whole
			// result echoed as the response body.
			if (medias.getString("errorID", "").length() != 0) {
				return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, medias.toString(), httpRequest);
			}
		}
        
      	 Response response;
         try {
	        // On success the upload result is returned as the 200 body exactly as received.
	        response = Response.ok(medias.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
      	  _logger.error("Server Error ", e);
            response = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", httpRequest);
        }

         return response;
    }
    

}
