// Stand-in for the host platform's client of the other platform services (the share-by-link service).
package com.lanvebex.enocommon.services;

import com.lanvebex.rest.client.ENO3DResponseWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import matrix.db.Context;

import stubs.server.ShareLinkService;

/**
 * Calls a platform service on behalf of the context user. The service id "scdatamgt" is the
 * share-by-link service. Subclasses may rewrite the answer in customizeResponse.
 */
public class ENOCommonAPIWrapper {

	protected Context context;
	protected HttpServletRequest request;
	protected String serviceId;

	public ENOCommonAPIWrapper(Context context, HttpServletRequest request, String accessToken, String serviceId) {
		this.context = context;
		this.request = request;
		this.serviceId = serviceId;
	}

	/**
	 * Calls the service.
	 *
	 * @param path the path on the service, query included
	 * @return the service's answer, with a String body
	 */
	protected Response callApi(String method, String path, String contentType, String body, Map<String, String> headers) throws Exception {
		Response answer;
		if ("scdatamgt".equals(serviceId)) {
			answer = ShareLinkService.call(null == context ? "" : context.getUser(), null == context ? "" : context.getTenant(), method, path, body);
		}
		else {
			throw new IllegalArgumentException("Unknown platform service " + serviceId);
		}
		ENO3DResponseWrapper wrapper = new ENO3DResponseWrapper(answer);
		customizeResponse(wrapper);
		return wrapper.toResponse();
	}

	/**
	 * @return the headers signing the request with the secret: an HMAC-SHA256 of the method, path,
	 *         content type and body
	 */
	protected Map<String, String> buildSecurityHeaders(String secret, String method, String path, String contentType, String body) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String date = Long.toString(System.currentTimeMillis());
		String text = method + "\n" + path + "\n" + (null == contentType ? "" : contentType) + "\n" + date + "\n" + (null == body ? "" : body);
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("X-Request-Date", date);
		headers.put("Authorization", "HMAC-SHA256 " + Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
		if (null != contentType && !contentType.isEmpty()) {
			headers.put("Content-Type", contentType);
		}
		return headers;
	}

	/**
	 * Hook to rewrite the service's answer; it is kept as is here.
	 */
	protected void customizeResponse(ENO3DResponseWrapper wrapper) {
	}
}
