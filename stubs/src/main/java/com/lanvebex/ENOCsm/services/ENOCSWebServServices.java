// Stand-in for the host platform's web-service helpers: error responses.
package com.lanvebex.ENOCsm.services;

import com.lanvebex.ENOCsm.interfaces.Json;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Error responses of the collaborative-space web services.
 */
public class ENOCSWebServServices {

	/**
	 * @return a server error whose JSON body carries the message
	 */
	public static Response getErrorResponse(String message) {
		return getErrorResponse("errServer", message);
	}

	/**
	 * @return a server error whose JSON body carries the error id and message
	 */
	public static Response getErrorResponse(String errorId, String message) {
		String body = Json.createObjectBuilder().add("errorID", null == errorId ? "" : errorId)
				.add("errorMessage", null == message ? "" : message).build().toString();
		return Response.serverError().type(MediaType.APPLICATION_JSON).entity(body).build();
	}
}
