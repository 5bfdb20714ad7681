// Stand-in for the host platform's file-server download URLs (FileURL).
package com.matrixone.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Store;
import stubs.server.FileServerServlet;

/**
 * Download URLs of checked-in files: absolute file-server URLs carrying a checkout ticket, usable by
 * whoever gets them.
 */
public class FileURL {

	/** One URL per file; throws when a file is not checked in. */
	public static String[] getFileURLs(Context context, String temporaryPath, ArrayList<BusinessObjectProxy> files, FileURLDefaultPolicy policy)
			throws MatrixException {
		String[] urls = new String[files.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy f = files.get(i);
			Store.Bo bo = Store.get().bo(f.getObjectId());
			if (Store.get().getFile(bo.id, f.getFormat(), f.getFileName()) == null) {
				throw new MatrixException("No file " + f.getFileName() + " in format " + f.getFormat());
			}
			urls[i] = FileServerServlet.fileUrl(bo.physicalid, f.getFormat(), f.getFileName());
		}
		return urls;
	}
}
