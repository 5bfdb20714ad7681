// Stand-in for the host platform's encoding helper (XSSUtil).
package com.matrixone.apps.domain.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes values for URLs.
 */
public class XSSUtil {

	public static String encodeForURL(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
