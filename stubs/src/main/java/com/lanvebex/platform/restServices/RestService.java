// Stand-in for the host platform's REST resource base: sign-in with HTTP Basic against the users file.
package com.lanvebex.platform.restServices;

import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;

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
		String login = Users.signedIn(request);
		if (null == login) {
			throw new MatrixException("Authentication failed");
		}
		ENOCommonWSServices.getCSRFToken(request);
		return Users.signIn(login, request.getLocale());
	}
}
