/*
 * Serves GET /admin/download without a user session: it logs in as a tenant-scoped cloud user,
 * checks a key, and redirects to the admin file's download URL. The tenant query parameter picks
 * the user name, and an empty tenant is refused before any connection. Once connected,
 * checkKeyForAdmin gates the lookup of the admin file id, and ENODriveObjectFactory.createDownload
 * builds the object whose get and getJson choose between NO_CONTENT and REDIRECT. The finally
 * block shuts the context down on every path after a successful connect, including the key
 * rejection.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.drive.rest.model.ENODriveObjectFactory;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin/download")
public class ENORestDriveV1DownloadAdminFile extends RestService {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1DownloadAdminFile.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDownloadAdmin(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("key") String key,
			@DefaultValue("") @QueryParam("tenant") String tenant) throws FrameworkException {
		_trace.debug( "DownloadAdmin - Get DownloadAdmin Enter");

		matrix.db.Context context = null;
		// tenant defaults to "", so a request without it stops here while context is still null.
		if( null == tenant || "".equals(tenant)) {
			return ENOCommonWSServices.buildResponse(context,ERROR_TYPE.AUTHENTIFICATION_FAILED,"",request);
		}
		
		// Connect as the tenant's cloud admin user
		try {
			  // setUser, setRole, setPassword and setLocale all configure the new context and must
			  // run before connect.
			  context = new matrix.db.Context("");
			  // The company name read from the schema property is placed in the role string,
			  // giving ctx::VPLMAdmin.<company>.Default.
			  String strCompanyName = PropertyUtil.getSchemaProperty(context,"role_CompanyName");
		  
			 // The user name is a fixed prefix joined to the tenant with "@@"; for tenant "t1" it
			 // is ENOVIA_CLOUD@@t1.
			 String strUser = "ENOVIA_CLOUD@@" + tenant;
			 String strPWD = "PASSWORD_PLACEHOLDER";
			 context.setUser(strUser);
			 context.setRole("ctx::VPLMAdmin."+ strCompanyName +".Default");
			 context.setPassword(strPWD);
			 context.setLocale(new Locale("en-US"));
			 context.connect();
		
		}  catch (Exception ex) {
			// A failure here returns before the try that owns the finally below, so no shutdown is
			// attempted for it.
			_trace.error("Exception in getDownloadAdmin", ex);
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request);
		}
		// This try exists for its finally: every return after a successful connect, the key
		// rejection included, is followed by shutdown.
		try {
		// The key query parameter is checked against this connected context, and a false result
		// returns SECURITY_FAILED with an empty body.
		if( !ENODriveServices.checkKeyForAdmin(context,key)) {
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SECURITY_FAILED, "",request);
		}

		String idOfAdminFile = ENODriveServices.getIDOfAdminFile(context);
		Map partsForObj = new HashMap();
		partsForObj.put("physicalid", idOfAdminFile);
		// Only the physical id is put in the map for createDownload; the request and response are
		// not added here.
		X3DENOIDownload obj = ENODriveObjectFactory.createDownload(context, partsForObj);
		
		Response returnVal = null;
		
		
		try {
			if( null == obj.get(partsForObj)) {
				returnVal = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_CONTENT, "No Content to Download",request);
			}			else {
				JsonObject obj2 = obj.getJson().build();
				// The URL string itself becomes the payload of the REDIRECT response.
				String url = obj2.getString("url");
				returnVal = ENOCommonWSServices.buildResponse(context,ERROR_TYPE.REDIRECT, url,request);
			}
		} catch (Exception ex) {
			_trace.error("Exception while getting download", ex);
			returnVal = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Download Failed",request);
		}

		return returnVal;
		} finally {
			try {
				// Shutdown errors are logged and swallowed, so they cannot replace the response
				// already chosen.
				context.shutdown();
			} catch (Exception ex) {
				_trace.error("Exception while disconnecting context", ex);
			}
		}
	}

}
