// Stand-in for the host platform's file-server check-in (Checkin): stores uploaded bytes on objects.
package com.matrixone.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * Completes a check-in: the bytes uploaded under a receipt ({@link Store#stageUpload}) replace the files
 * of each object in the format, under the file name given.
 */
public class Checkin {

	public static void doIt(Context context, String receipt, ArrayList<BusinessObjectProxy> files) throws MatrixException {
		Store s = Store.get();
		byte[] bytes = s.takeUpload(receipt);
		if (bytes == null) {
			throw new MatrixException("Unknown check-in receipt " + receipt);
		}
		for (BusinessObjectProxy f : files) {
			for (String old : s.files(f.getObjectId(), f.getFormat())) {
				s.removeFile(f.getObjectId(), f.getFormat(), old);
			}
			s.putFile(f.getObjectId(), f.getFormat(), f.getFileName(), bytes);
		}
	}
}
