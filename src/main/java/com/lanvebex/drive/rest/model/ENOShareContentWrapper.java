/*
 * Calls the "scdatamgt" share service over HTTP for drive accesses, guest lookups, quota and admin
 * listings. Each method sets the HTTP method, path, content type and body, and builds signed
 * headers with buildSecurityHeaders using the class's authorization secret. It then passes the
 * same method, content type and body to callApi. createAccess and removeAccess first update the
 * local guest-access record through ENODriveServices, and call the service only if that update
 * succeeds. getAccess removes the local record when the service answers 204.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonAPIWrapper;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.rest.client.ENO3DResponseWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Share Content API wrapper
 */
public class ENOShareContentWrapper extends ENOCommonAPIWrapper {
	
	/**
	 * Service identifier given to the parent constructor.
	 */
	private static final String SCDATAMGT_SERVICE_ID = "scdatamgt";

	/**
	 * Administration secret for using the enterprise keys for API request
	 */
	private static final String SCDATAMGT_AUTHORIZATION_SECRET = "<SCDATAMGT_AUTHORIZATION_SECRET>";

	/**
	 * Default constructor
	 * @param jContext
	 * @param httpServletRequest
	 * @param contextUserAccessToken
	 */
	public ENOShareContentWrapper(Context jContext, HttpServletRequest httpServletRequest,
			String contextUserAccessToken) {
		super(jContext, httpServletRequest, contextUserAccessToken, SCDATAMGT_SERVICE_ID);
	}

	public Response getGuestAccess(String guestId) throws Exception {
		
		String method = "GET";
		String body = "";
		String contentType = null;
		String path = "/share/v1/guest/" + guestId;
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);
		return callApi(method, path, contentType, body, headers);
		
	}
	
	public Response getAccess(String accessId) throws Exception {
		
		String method = "GET";
		String body = "";
		String contentType = null;
		String path = "/share/v1/services/drive/accesses/" + accessId;
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);
		Response response = callApi(method, path, contentType, body, headers);
		
		// On 204 No Content, the local guest-access record for this ID is removed; the service
		// response is returned either way.
		if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
			ENODriveServices.removeAccessToUserGuest(context, accessId);
		}
		return response;		
	}
	
	public Response editAccess(String accessId, String json) throws Exception {
		
		String method = "PUT"; 
		String contentType = "application/json";
		String path = "/share/v1/services/drive/accesses/" + accessId;
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, json);
		return callApi(method, path, contentType, json, headers);
	}
	
	public Response createAccess(String accessId, String json) throws Exception {
		
		String method = "POST";
		String contentType = "application/json";
		String path = "/share/v1/services/drive/accesses";
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, json);
		// Headers are built before the local update, but the service is called only if
		// addAccessToUserGuest returns true. Otherwise a SERVER_ERROR response with an empty
		// message is returned. accessId is used only locally; the path carries no ID.
		if (ENODriveServices.addAccessToUserGuest(context, accessId)) {
			return callApi(method, path, contentType, json, headers);
		}
		return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,"",request);			
	}
	
	public Response removeAccess(String accessId) throws Exception {
		
		String method = "DELETE";
		String contentType = null;
		String body = "";
		String path = "/share/v1/services/drive/accesses/" + accessId;
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);
		// The local record is removed before the remote DELETE is sent, so a later failure in
		// callApi leaves the local record already gone.
		if (ENODriveServices.removeAccessToUserGuest(context, accessId)) {
			return callApi(method, path, contentType, body, headers);
		}
		return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,"",request);
		
	}
	
	public Response editRestrictions(String accessId, String json) throws Exception {
		
		String method = "PUT";
		String contentType = "application/json";
		String path = "/share/v1/services/drive/accesses/" + accessId + "/restrictions";
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, json);
		return callApi(method, path, contentType, json, headers);		
	}
	
	public Response getQuota() throws Exception {
		
		String method = "GET";
		String body = "";
		String contentType = null;		
		String path = "/share/v1/services/drive/quota";
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);		
		return callApi(method, path, contentType, body, headers);
	}

	public Response addQuota(int quota) throws Exception {
		
		String method = "PUT";
		String contentType = "application/json";
		String path = "/share/v1/services/drive/quota";
		// The body is the bare integer sent as application/json; for example, a quota of 500 is
		// sent as the body "500".
		String body = Integer.toString(quota);
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);
		return callApi(method, path, contentType, body, headers);
	}
	
	public Response getAdminAccesses(String limit, String page) throws Exception {
		
		String method = "GET";
		String contentType = null;
		String path = "/share/v1/services/drive/accesses";
		String queryString = null;
		// Paging is added only when limit is non-null; for example, limit "20" and page "2" give
		// "?limit=20&page=2".
		if (limit == null) {
			queryString = "";
		} else {
			queryString = "?limit=" + limit + "&page=" + page;
		}
		String body = null;
		// The headers are built over the path without the query string, which is appended only for
		// the call itself.
		Map<String, String> headers = buildSecurityHeaders(method, path, contentType, body);
		return callApi(method, path + queryString, contentType, body, headers);
	}	
	
	/**
	 * Supplies the class's authorization secret to the parent's five-argument overload.
	 */
	private Map<String, String> buildSecurityHeaders(String method, String path, String contentType, String body) throws Exception {			
			return buildSecurityHeaders(SCDATAMGT_AUTHORIZATION_SECRET, method, path, contentType, body);
	}
	
	/**
	 * Replaces any headers on the response wrapper with a new map holding the current request's
	 * CSRF token. It also lists that header in Access-Control-Expose-Headers so cross-origin
	 * clients can read it.
	 */
	protected void customizeResponse(ENO3DResponseWrapper eno3dResWrapper) {
		eno3dResWrapper.setHeaders(new HashMap<>());
		eno3dResWrapper.addHeader("X-DS-CSRFTOKEN", ENOCommonWSServices.getCSRFToken(request));
		eno3dResWrapper.addHeader("Access-Control-Expose-Headers", "X-DS-CSRFTOKEN");
	}
}
