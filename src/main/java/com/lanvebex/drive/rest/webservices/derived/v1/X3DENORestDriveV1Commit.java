/*
 * Serves a POST endpoint that commits uploaded derived output files by pairing each check-in
 * receipt with its file through a correlation ID. The JSON body carries a receipts array and a
 * derivedoutputfiles array. For each receipt, its first correlation ID is matched against each
 * doFile, and the matching entry's filename and referenced object ID are passed with the MCS URL
 * to ENODriveServices.commitThumbnail. The referencedObject entries that match are collected and
 * returned under "created" together with status 200. An exception inside the loop aborts the
 * context and yields a generic server-error response.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.drive.rest.webservices.v1.X3DDriveRestBase;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used to declare RESTful Web services using JAX-RS
 */

@Path("/commit")
public class X3DENORestDriveV1Commit extends X3DDriveRestBase{
	
	static private XLogger _trace = XLoggerFactory.getXLogger(X3DENORestDriveV1Commit.class);
	
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	
	public Response commit(@Context HttpServletRequest httpServletRequest,
			@Context HttpServletResponse response, String data)
			throws FrameworkException {
		
		_trace.debug("commit - Enter");
		

		matrix.db.Context context = null;
				
		try {
			context = doFullAuthentication(httpServletRequest, null, false);
		}
		catch (WebApplicationException e ) {
			return e.getResponse();
		}
		
		_trace.debug("Data body : " + data);
		// The body must be a JSON object; it is parsed before the try block, so a malformed body
		// propagates out of the method instead of producing the error response below.
		JsonReader reader = Json.createReader(new StringReader(data));
		JsonObject body = reader.readObject();
		reader.close();
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder createdObjArray = Json.createArrayBuilder();
		Response JSresponse; 
		String mcsURL = getMCSUrl(httpServletRequest);

		try {
			JsonArray receipts = body.getJsonArray("receipts");
			for (int x = 0; x < receipts.size(); x++) {
				String receipt = receipts.getJsonObject(x).getString("receipt");
	     	   	// Only the first entry of corelationIDs is used; an empty array makes get(0)
	     	   	// throw, which lands in the catch block.
	     	   	String corelationID = receipts.getJsonObject(x).getJsonArray("corelationIDs").getValuesAs(JsonString.class).get(0).getString();
	     	   	// These empty values are kept when no derived output file matches, and
	     	   	// commitThumbnail is still called with them.
	     	   	String objectId = "" ;
	     	   	String filename = "" ;
	     	   	// The file list is searched afresh for every receipt and the search stops at the
	     	   	// first match, so each receipt pairs with at most one file; receipts tagged A then
	     	   	// B against files tagged B then A pair with the second file and then the first.
	     	   	JsonArray derivedOutputFiles = body.getJsonArray("derivedoutputfiles");
	     	   	for (int i = 0 ; i < derivedOutputFiles.size() ; i ++) {
		     	   	JsonObject current = derivedOutputFiles.getJsonObject(i);
		     	   	if (corelationID.equals(current.getJsonObject("doFile").getString("corelationID"))) {
		     	   		filename =  current.getJsonObject("doFile").getString("filename") ;
		     	   	    objectId =  current.getJsonObject("referencedObject").getString("id") ;
		     	   	    createdObjArray.add(current.getJsonObject("referencedObject")) ;
		     	   	    break ; 
		     	       }
	     	   	} // second loop
	     	   	// Called once per receipt inside the loop, so an exception on a later receipt
	     	   	// skips the remaining ones and the catch block aborts the context, even when
	     	   	// earlier calls returned normally.
	     	   	ENODriveServices.commitThumbnail(context, objectId, filename, receipt, mcsURL);
			}
			// The 200 status is written into the JSON body itself, next to the referenced objects
			// of the matched files.
			json.add("status", 200);
			json.add("created", createdObjArray);
			JsonObject createdObject = json.build(); 
			JSresponse = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, createdObject.toString(), httpServletRequest);	
		}
		catch (Exception ex) {
			_trace.error("Fail to commit", ex);
			try {
				context.abort();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
			JSresponse = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Transaction Failed", httpServletRequest);
		}
		
		
		
		return JSresponse;
	}
	

}
