/*
 * Serves one GET under /bos/recents that authenticates the caller and returns the recents folder's
 * content as JSON. Authentication runs first, with no CSRF token. The query parameters are then
 * copied into a string map with the fixed physicalid "recents" and passed to the get of
 * ENODriveFolderRecentContent, viewed as a list adaptor. A null result becomes a not-found
 * response; any other result is returned as its built JSON with no error.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.rest.model.ENODriveFolderFavoriteContent;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/favorites")
public class X3DDriveRestV1Favorites extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(X3DDriveRestV1Favorites.class);

	/**
	 * Lists the content of the favorites folder.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getFavorites(@Context HttpServletRequest request, @DefaultValue("0") @QueryParam("limit") String limit,
			@DefaultValue("") @QueryParam("fields") String fields, @DefaultValue("0") @QueryParam("page") String page,
			@DefaultValue("a") @QueryParam("sort") String sort, @DefaultValue("false") @QueryParam("withactions") String withactions) throws MatrixException {
		// Initializations
		matrix.db.Context context = null;

		// Authentication service, if fails we have error reponse from ENOCommon lib
		try {
			// No CSRF token is passed here, while the session endpoints below that change data
			// pass the X-DS-CSRFTOKEN header.
			context = doFullAuthentication(request, null, false);
		} catch (WebApplicationException e) {
			// A failed authentication already carries a complete error response, which is returned
			// unchanged before any context exists.
			return e.getResponse();
		}

		Map<String, String> map = new HashMap<String, String>();
		// The physicalid entry is the literal "favorites", not a path value; limit and page
		// default to "0" and sort to "a", and all are passed on as unparsed strings.
		map.put("physicalid", "favorites");
		map.put("limit", limit);
		map.put("page", page);
		map.put("fields", fields);
		map.put("sort", sort);
		map.put("withactions", withactions);
		
		// Retrieve data
		X3DENOIJsonObj dataObj = ((X3DENORestListAdaptor) new ENODriveFolderFavoriteContent(context)).get(map);

		// Return Not Found if data is not found
		if (null == dataObj) {
			// The not-found response is sent with an empty body.
			return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.RESOURCE_NOT_FOUND, "", request);
		}

		// Else return OK with json object
		return ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, dataObj.getJson().build().toString(), request);
	}
	
	
	
}
