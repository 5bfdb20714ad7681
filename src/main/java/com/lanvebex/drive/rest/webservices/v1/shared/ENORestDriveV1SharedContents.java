/*
 * Lists the contents of a shared folder to a guest who holds a share token. getContents
 * authenticates the folder id with the token and rewrites the fields parameter around accessright.
 * It then loads a page of sorted contents through ENODriveFolderGuestContent. The JSON is built
 * from the caller's original fields, with addtomydrive and alias either added or removed.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.rest.model.ENODriveFolderGuestContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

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

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/shared/bos/{physicalid}/contents")
public class ENORestDriveV1SharedContents extends X3DDriveSharedRestBase {

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedContents.class);
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContents(@Context HttpServletRequest requestMCS, @DefaultValue("") @PathParam("physicalid") String physicalid,
            @DefaultValue("0") @QueryParam("limit") String limit, @DefaultValue("") @QueryParam("fields") String fields,
            @DefaultValue("0") @QueryParam("page") String page, @DefaultValue("a") @QueryParam("sort") String sort,
            @DefaultValue("false") @QueryParam("withactions") String withActions, @DefaultValue("") @QueryParam("tenant") String tenant,
            @DefaultValue("") @QueryParam("token") String token) throws MatrixException {
        
        
        
        matrix.db.Context context = null;
        
        try {
            context = doFullAuthentication(requestMCS, tenant, physicalid, token);
        }
        catch(WebApplicationException wae) {
            return wae.getResponse();
        }
        
        String MCSUrl = getMCSUrl(requestMCS);
        Map<String, String> parameters = new HashMap<>();
        // The field list sent to the lookup is rewritten around accessright. "" becomes
        // "-accessright", and "-size" becomes "-size,accessright". Any list naming accessright has
        // that text removed, so "title,accessright" becomes "title," and "-accessright" becomes
        // "-". A list such as "title" passes unchanged.
        String newFields = fields;
        if ("".equals(newFields)) {
            newFields = "-accessright";
        }
        else if(newFields.startsWith("-") && !newFields.contains("accessright")) {
            newFields = newFields+",accessright";
        } else if(newFields.contains("accessright")) {
            newFields = newFields.replaceAll("accessright", "");
        }
        
        parameters.put("physicalid", physicalid);
        parameters.put("limit", limit);
        parameters.put("page", page);
        parameters.put("fields", newFields);
        parameters.put("sort", sort);
        parameters.put("MCSurl", MCSUrl);
        parameters.put("withactions", withActions);
        
        X3DENORestListAdaptor adaptor = new ENODriveFolderGuestContent(context);
                
        X3DENOIJsonObj list = adaptor.get(parameters);
        ENORestDriveV1SharedContextUtil.popContext(context);
        // A null list gives RESOURCE_NOT_FOUND with an empty body. The context was already popped
        // just above.
        if(list == null) {
            
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.RESOURCE_NOT_FOUND, "",
                    requestMCS);
        }
        
        // Build the Json response
        String[] stringArray=new String[]{};
        // The JSON fields come from the caller's original fields, not from newFields. An empty
        // string is not split, because "".split(",") would give one empty field.
        if(!"".equals(fields)) {
            stringArray = fields.split(",");
        }
        StringList fieldList = new StringList(stringArray);
        // An empty or minus-prefixed fields value sets jsonOnly and adds addtomydrive and alias.
        // Any other list has them removed, so "title,alias" is reduced to "title".
        boolean jsonOnly = fields.startsWith("-") || "".equals(fields);
        if(jsonOnly) {
            fieldList.add("addtomydrive");
            fieldList.add("alias");
        }else {
            fieldList.remove("addtomydrive");
            fieldList.remove("alias");
        }
        
        JsonObject top = adaptor.getJson(fieldList, jsonOnly).build();
        
        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, top.toString(), requestMCS);
    }

}
