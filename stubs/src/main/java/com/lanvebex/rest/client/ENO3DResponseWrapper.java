// Stand-in for the host platform's REST client response, whose headers a caller may rewrite.
package com.lanvebex.rest.client;

import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer of a platform service: status, body and headers, turned into a JAX-RS response.
 */
public class ENO3DResponseWrapper {

	private final int _status;
	private final Object _entity;
	private final Map<String, String> _headers = new LinkedHashMap<>();

	public ENO3DResponseWrapper(Response response) {
		_status = response.getStatus();
		_entity = response.getEntity();
		response.getStringHeaders().forEach((name, values) -> _headers.put(name, String.join(",", values)));
	}

	/**
	 * Replaces all the headers.
	 */
	public void setHeaders(Map<String, String> headers) {
		_headers.clear();
		_headers.putAll(headers);
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	/**
	 * @return the answer as a JAX-RS response
	 */
	public Response toResponse() {
		Response.ResponseBuilder builder = Response.status(_status).entity(_entity);
		_headers.forEach(builder::header);
		return builder.build();
	}
}
