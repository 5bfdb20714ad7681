// Stand-in for the host platform's web-service helpers: responses, role on the context, CSRF token.
package com.lanvebex.enocommon.services;

import com.lanvebex.ENOCsm.services.ENOCSCommonServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Helpers of the web services. Each HTTP session holds a CSRF token; every answer to a request
 * that has a session gives it in the X-DS-CSRFTOKEN header, and modifying calls must send it back
 * in the same header.
 */
public class ENOCommonWSServices {

	/**
	 * Header carrying the CSRF token, both ways.
	 */
	public static final String CSRF_HEADER = "X-DS-CSRFTOKEN";

	private static final String CSRF_ATTRIBUTE = "stubs.csrf.token";

	/**
	 * Builds the answer of a web service: the HTTP status of the type with the body as entity.
	 */
	public static Response buildResponse(Context context, ERROR_TYPE type, String body, HttpServletRequest request) {
		Response.ResponseBuilder builder = Response.status(type.getStatus());
		if (null != body && ERROR_TYPE.NO_CONTENT != type) {
			builder.entity(body).type(body.startsWith("{") || body.startsWith("[") ? MediaType.APPLICATION_JSON_TYPE : MediaType.TEXT_PLAIN_TYPE);
		}
		if (ERROR_TYPE.AUTHENTIFICATION_FAILED == type) {
			builder.header("WWW-Authenticate", "Basic realm=\"drive\"");
		}
		HttpSession session = null == request ? null : request.getSession(false);
		if (null != session) {
			builder.header(CSRF_HEADER, getCSRFToken(request));
			builder.header("Access-Control-Expose-Headers", CSRF_HEADER);
		}
		return builder.build();
	}

	/**
	 * Gives the context user the creator role of the default collaborative space of the company.
	 */
	public static void setRoleOnContext(Context context) throws MatrixException {
		context.setApplication("VPLM");
		ENOCSCommonServices.restoreRole(context, "VPLMCreator", "Default", PropertyUtil.getSchemaProperty(context, "role_CompanyName"));
	}

	/**
	 * Refuses a token other than the one of the request's session.
	 */
	public static void checkSecurity(HttpServletRequest request, String csrfToken) throws MatrixException {
		HttpSession session = request.getSession(false);
		Object expected = null == session ? null : session.getAttribute(CSRF_ATTRIBUTE);
		if (null == expected || !expected.equals(csrfToken)) {
			throw new MatrixException("Invalid CSRF token");
		}
	}

	/**
	 * Refuses a token other than the one of the request's session.
	 */
	public static void checkCSRFToken(HttpServletRequest request, String csrfToken) throws MatrixException {
		checkSecurity(request, csrfToken);
	}

	/**
	 * @return the CSRF token of the request's session, made when the session has none
	 */
	public static String getCSRFToken(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		synchronized (session) {
			String token = (String) session.getAttribute(CSRF_ATTRIBUTE);
			if (null == token) {
				token = UUID.randomUUID().toString();
				session.setAttribute(CSRF_ATTRIBUTE, token);
			}
			return token;
		}
	}
}
