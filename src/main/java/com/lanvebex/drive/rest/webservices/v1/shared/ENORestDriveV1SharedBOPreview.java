/*
 * Returns the preview data of one shared drive object as JSON. getPreview authenticates the object
 * id with the token and builds a preview object from the id and the MCS URL. It answers
 * RESOURCE_NOT_FOUND when no preview comes back or the lookup throws, and otherwise returns the
 * preview's JSON.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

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

@Path("/shared/bos/{physicalid}/preview")
public class ENORestDriveV1SharedBOPreview extends X3DDriveSharedRestBase {
    
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedBOPreview.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreview(@Context HttpServletRequest requestMCS, @DefaultValue("") @PathParam("physicalid") String physicalid, @DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @QueryParam("token") String token) throws FrameworkException {

    	
    	_trace.debug("getPreview - Get Preview Enter");
    	matrix.db.Context context = null;
    	try {
            context = doFullAuthentication(requestMCS, tenant, physicalid, token);
        }catch(WebApplicationException wae) {
            return wae.getResponse();
        }
		
    	
		
        String MCSUrl = getMCSUrl(requestMCS);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("physicalid", physicalid);
        parameters.put("MCSurl", MCSUrl);
        
        // get the bo Preview 
        X3DENOIPreview fileSummaries = ENODriveObjectFactory.createThumbnail(context, parameters);
        try {
        	// get is called only to test for a result, and its return value is not kept; the reply
        	// is built later from fileSummaries.getJson(). If fileSummaries is null, short-circuit
        	// evaluation skips the second test.
        	if(fileSummaries == null || fileSummaries.get(parameters) == null ){
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, null, requestMCS);
        	}    
        	
        }
        catch (Exception exception) {
        	// Any failure while fetching the preview is logged with its stack trace and reported
        	// as RESOURCE_NOT_FOUND, not as a server error.
        	_trace.error("Exception while getting Preview",exception);
        	return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, null, requestMCS);
        }
        finally {
        	// The finally block pops the context on every exit after authentication: on both
        	// not-found returns and on the normal path.
        	ENORestDriveV1SharedContextUtil.popContext(context);
        }
	   
        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, fileSummaries.getJson().build().toString(),
                requestMCS);
    }
}
