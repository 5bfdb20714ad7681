// Stand-in for the host platform's file-server checkout (Checkout): tickets to download checked-in files.
package com.matrixone.fcs.mcs;

import java.util.Map;

import matrix.db.Context;
import stubs.server.FileServerServlet;

/**
 * Hands out checkout tickets of the file server for checked-in files.
 */
public class Checkout {

	/**
	 * The arrays are parallel, one entry per file.
	 *
	 * @param paths folder of each file inside the zip, may be null
	 * @param zip whether the files come as one zip
	 * @return "action" (the URL to download from) and "ticket"
	 */
	public static Map<String, String> doIt(Context context, String[] objectIds, String[] fileNames, String[] formats, String[] paths, boolean zip,
			String zipName) {
		return FileServerServlet.checkout(objectIds, fileNames, formats, paths, zip, zipName);
	}
}
