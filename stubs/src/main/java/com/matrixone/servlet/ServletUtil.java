// Stand-in for the host platform's servlet helper (ServletUtil).
package com.matrixone.servlet;

import java.net.URLConnection;

/**
 * MIME types of file names.
 */
public class ServletUtil {

	/** The MIME type guessed from the file name, or application/octet-stream. */
	public static String getMimeType(String fileName) {
		String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
		return type == null ? "application/octet-stream" : type;
	}
}
