// Stand-in for the host platform's file-server download URLs (FileURL).
package com.matrixone.fcs.mcs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * Download URLs of checked-in files: {@code <drive.fcs.url>?id=<physicalid>&format=<format>&file=<name>},
 * with the base from the system property {@code drive.fcs.url} (default {@code /fcs}).
 */
public class FileURL {

	/** One URL per file; throws when a file is not checked in. */
	public static String[] getFileURLs(Context context, String temporaryPath, ArrayList<BusinessObjectProxy> files, FileURLDefaultPolicy policy)
			throws MatrixException {
		String base = System.getProperty("drive.fcs.url", "/fcs");
		String[] urls = new String[files.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy f = files.get(i);
			Store.Bo bo = Store.get().bo(f.getObjectId());
			if (Store.get().getFile(bo.id, f.getFormat(), f.getFileName()) == null) {
				throw new MatrixException("No file " + f.getFileName() + " in format " + f.getFormat());
			}
			urls[i] = base + "?id=" + bo.physicalid + "&format=" + enc(f.getFormat()) + "&file=" + enc(f.getFileName());
		}
		return urls;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
