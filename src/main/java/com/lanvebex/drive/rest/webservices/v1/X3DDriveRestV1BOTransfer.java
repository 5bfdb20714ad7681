/*
 * Handles a PUT that transfers ownership of one object. After authentication it parses the JSON
 * body and merges its fields with the path id, expand, withactions and the MCS URL into one map,
 * which X3DDriveBOTransferOwner.edit receives. When edit returns true, a thumbnail found through
 * ENODriveObjectFactory may be attached before the object's JSON is returned. A false edit gives a
 * server error; naming, CAD and quota exceptions are turned into their own JSON error bodies, and
 * any other exception gives a generic failure.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.lanvebex.drive.model.itf.XDriveQuotaException;
import com.lanvebex.drive.rest.model.ENODriveCAD;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.X3DDriveBOTransferOwner;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/{physicalid}/transfer")
public class X3DDriveRestV1BOTransfer extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1BOTransfer.class);
	
	@PUT 
	public Response transferOwnership( @Context HttpServletRequest requestJEE, 
			@DefaultValue("") @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam("physicalid") String physicalid,
			@DefaultValue("false") @QueryParam("withactions") String withActions,
			@DefaultValue("false") @QueryParam("expand") String expand, 
		      String dataBody) 
			  throws FrameworkException {
		Response retValue;
	    matrix.db.Context context = null;
	    try{
			// Unlike the GET endpoint, this one passes the X-DS-CSRFTOKEN header value to
			// authentication; on failure the response carried by the exception is returned.
			context = doFullAuthentication(requestJEE,csrfToken,false );
		} catch (WebApplicationException wae) {
			 return wae.getResponse();
		}
	    String mcsUrl = getMCSUrl(requestJEE);
		_trace.debug("Data body : " + dataBody);
		JsonReader jsonReader = Json.createReader(new StringReader(dataBody));
		// readObject runs outside the try blocks below, so a body that is not a JSON object fails
		// here, before any response is built by this method.
		JsonObject body = jsonReader.readObject();
		jsonReader.close();
		// The body fields are copied in after physicalid, expand, MCSurl and withactions are put,
		// so a body key with one of those names replaces the value taken from the path, query or
		// request.
		Map<String,Object> map = new HashMap<>() ;
		map.put("physicalid", physicalid);
		map.put("expand", expand);
		X3DDriveBOTransferOwner driveBO = new X3DDriveBOTransferOwner(context);
		map.put("MCSurl", mcsUrl);
		map.put("withactions", withActions);
		try {
			body.forEach((entryname, jsonVal)->{
				// String values are stored without quotes via getString; any other JSON value is
				// stored as its JSON text, e.g. true becomes "true" and 5 becomes "5".
				map.put(entryname, jsonVal.getValueType().equals(JsonValue.ValueType.STRING) ? ((JsonString)jsonVal).getString() : jsonVal.toString()) ;
			});
		} catch (Exception e) {
			_trace.error("FAILLLL",e);
		}
		_trace.debug( Arrays.toString(body.entrySet().toArray()));
		try{
			// edit receives the merged map and its boolean picks the branch; getType is read only
			// after edit has returned true.
			if ( ((X3DENOIBusinessObject) driveBO).edit(map)) {
				
			Map<String, Object> rawParams = new HashMap<>();
			rawParams.put("MCSurl", mcsUrl);
			rawParams.put("physicalid", physicalid);
			// This smaller map, separate from the edit map, is the only input to the thumbnail
			// lookup: the MCS URL, the path id and the type reported by the business object.
			rawParams.put("realtype",((X3DENOIBusinessObject) driveBO).getType());
			
			// Attach the thumbnail when one is available
			X3DENOIPreview thumbnail = ENODriveObjectFactory.createThumbnail(context, rawParams);
			// The thumbnail is attached only when the factory returned one, its get returned
			// non-null and its path is non-empty; otherwise the JSON is built without it.
			if (thumbnail!=null && thumbnail.get(rawParams) != null && thumbnail.getPath() != null && !"".equals(thumbnail.getPath())) {
				Map<String, Object> paramsThumbnail = new HashMap<>();
				paramsThumbnail.put("thumbnail",thumbnail);
				((X3DENOIBusinessObject) driveBO).setInformations(paramsThumbnail);
			}

			// getJson is called after the optional setInformations call.
			JsonObjectBuilder json = ((X3DENOIBusinessObject) driveBO).getJson();
			// Any expand value except "false" in any case adds expandDetails, and this relies on
			// the business object being an ENODriveCAD, which a transfer object is not, so the
			// cast fails here with a ClassCastException caught below, after the edit.
			if (!"FALSE".equalsIgnoreCase(expand)  ) {
				json.add("expandDetails",((ENODriveCAD)(X3DENOIBusinessObject) driveBO).getExpandDetailsJson() );
			}
			retValue = ENOCommonWSServices.buildResponse(context, 
					  ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, json.build().toString(),requestJEE);

			}else {
			// A false edit yields a server error with the text "Operation Failed".
			retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed",requestJEE);
			}		
		}catch (XDriveNamingException e) {
			_trace.debug("Naming Exception : "+e.getMessage());
			retValue= ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR, e.toJson(),requestJEE);				
		}catch (XDriveCADException e) {	
			_trace.debug("CAD Exception : "+e.getMessage()+" - "+e.getFailingFiles().toString());
			retValue= ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, e.toJson(),requestJEE);				
		}catch (XDriveQuotaException e) {		
			_trace.debug("Quota Exception : "+e.getMessage());
			// Quota failures use the NAMING_ERROR type, the same type as naming failures.
			retValue= ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NAMING_ERROR, e.toJson(),requestJEE);				
		
		} catch (Exception e) {
			// Any other exception is logged with its stack trace and answered with the generic
			// failure text.
			_trace.error("Exception in transferOwnership", e);
			retValue = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "Operation Failed",requestJEE);
		}
		return retValue;
	}

}
