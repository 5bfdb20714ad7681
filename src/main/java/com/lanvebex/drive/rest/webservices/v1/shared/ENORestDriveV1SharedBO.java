/*
 * Returns the JSON description of one shared drive object to a guest who holds a share token.
 * getBO authenticates the object id with the token and loads the object with accessright left out.
 * It then reads the shared root id from the token and asks
 * ENORestDriveSharedSecurityServices.getIdofSharedObject whether the requested object is that
 * root. The reply always reports read access and gives the root itself the parentid
 * "sharedwithme".
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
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

import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/shared/bos/{physicalid}")
public class ENORestDriveV1SharedBO extends X3DDriveSharedRestBase {
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedBO.class);
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBO(@Context HttpServletRequest requestMCS, @DefaultValue("") @PathParam("physicalid") String physicalid,
            @DefaultValue("false") @QueryParam("withactions") String withactions, @DefaultValue("") @QueryParam("tenant") String tenant,
            @DefaultValue("") @QueryParam("token") String token) throws FrameworkException {
        
        String[] ids = new String[]{physicalid};
        
        matrix.db.Context context = null;
        
        try {
            context = doFullAuthentication(requestMCS, tenant, physicalid, token);
                   
        }catch(WebApplicationException wae) {
            return wae.getResponse();
        }
        
        String MCSUrl = getMCSUrl(requestMCS);
        
        Map<String, String> parameters = new HashMap<>();
        
        parameters.put("MCSurl", MCSUrl);
        parameters.put("physicalid", physicalid);
        parameters.put("withactions", withactions);
        // accessright is kept out of the loaded fields, and the reply later gets a fixed
        // accessright of "read" instead.
        parameters.put("fields", "-accessright");
        X3DENOIBusinessObject bo = ENODriveObjectFactory.createBusinessObject(context, parameters);
        
        // get the bo Content
        
        X3DENOIJsonObj boJ = bo.get(parameters);
        
        // Read the Shared Object from MCS
        String shareObjectId = null;
        String idFromToken = null;
    	        

        // A token that cannot be read is only logged. idFromToken then stays null, and
        // getIdofSharedObject returns null for a null shared id, so the response is still built
        // but without the sharedwithme parent.
        try {
            idFromToken = ENORestDriveV1SharedContextUtil.getIdFromToken(requestMCS, context, token, tenant);
 
        } catch (Exception e) {
         
            _trace.error(e.toString());
        }
        shareObjectId = ENORestDriveSharedSecurityServices.getIdofSharedObject(requestMCS, context, idFromToken, tenant,
                physicalid);
        
        
        
        ENORestDriveV1SharedContextUtil.popContext(context);

        
        
        // A null object content gives RESOURCE_NOT_FOUND with an empty body. The context has
        // already been popped above.
        if(boJ == null) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",
                    requestMCS);
        }
        
        // build Json Response
        
        StringList fields = new StringList();
        fields.add("addtomydrive");
        fields.add("alias");
            
        
        JsonObjectBuilder jsonObject =  bo.getJson(fields, true);
        
        // getIdofSharedObject returns physicalid when it equals the token's id and returns the
        // token's id when that id is an ancestor, so this is true only for the shared root. For
        // token id A and a request for A, the parent becomes sharedwithme. For a child B of A,
        // shareObjectId is A, and parentid stays as getJson built it.
        if(physicalid.equals(shareObjectId)) {
        // value of parentid will set to sharedwithme
            jsonObject.add("parentid", "sharedwithme");
            
        } 
     // by default added access right as read
        jsonObject.add("accessright", "read");
        
        
        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, jsonObject.build().toString(),
                requestMCS);
    }
    

}
