// Stand-in for the host platform's REST resource base: sign-in with HTTP Basic against the users file.
package com.lanvebex.platform.restServices;

import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.server.Users;

/**
 * Base of the REST resources. A request signs in with HTTP Basic (login and password of the users
 * file); once signed in, its HTTP session keeps the user for the later requests that send no
 * credentials. The session also gets its CSRF token.
 */
public class RestService {

	public RestService() {
	}

	/**
	 * @return a context for the signed-in user of the request
	 * @throws MatrixException when the credentials are unknown or wrong, or when there are none
	 */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean unused) throws Exception {
		String login = null;
		String header = request.getHeader("Authorization");
		if (null != header && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			Users.User user = colon < 0 ? null : Users.check(pair.substring(0, colon), pair.substring(colon + 1));
			if (null == user) {
				throw new MatrixException("Authentication failed");
			}
			login = user.login;
			request.getSession(true).setAttribute(Users.SESSION_ATTRIBUTE, login);
		}
		else {
			HttpSession session = request.getSession(false);
			login = null == session ? null : (String) session.getAttribute(Users.SESSION_ATTRIBUTE);
			if (null == login) {
				throw new MatrixException("Not signed in");
			}
		}
		ENOCommonWSServices.getCSRFToken(request);
		return Users.signIn(login, request.getLocale());
	}
}
