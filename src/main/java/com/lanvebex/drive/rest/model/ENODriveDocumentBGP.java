/*
 * Generates a document thumbnail by calling the emxImageManager JPO inside a transaction on the
 * given context, then sends a thumbnail system notification. The context is shut down afterwards
 * whether or not the call succeeds, so the caller cannot reuse it.
 */
package com.lanvebex.drive.rest.model;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class ENODriveDocumentBGP extends ENODriveDocument {

	/**
	 * Constructor
	 * 
	 * @param context_p
	 *            User Context
	 */
	public ENODriveDocumentBGP(Context context_p) {
		super(context_p);
	}

	public void generateThumbnailInBackground(Context context_p, String boId_p, String boType_p, String transactionStartedByUser_p) throws MatrixException {
		_log.debug("generateThumbnailInBackground START");
		Map paramMap = new HashMap();
		paramMap.put("Job ID", null);
		final String[] packedArgs = JPO.packArgs(paramMap);
		final String jpoName = "emxImageManager";
		final String methodName = "checkinThumbnailImagetoDocument";
		final String[] extraArg = new String[3];
		extraArg[0] = boId_p;
		extraArg[1] = boType_p;
		extraArg[2] = "generic";
		try {
			context_p.start(true, true, false);
			JPO.invoke(context_p, jpoName, packedArgs, methodName, extraArg);
			_log.debug("generateThumbnailInBackground JPOEND");
			ENODriveServices.sendThumbnailSystemNotification(context_p, boId_p, transactionStartedByUser_p);
		} catch (Throwable e) {
			// Any failure, including an Error, aborts the transaction and is rethrown wrapped in a
			// MatrixException.
			ENODriveServices.abortTransaction(context_p);
			_log.error("Generation of thumbnails failed", e);
			throw new MatrixException(e);
		} finally {
			// Runs after both success and failure, closing the context passed in by the caller.
			if (context_p.isConnected())
				context_p.shutdown();
		}
	}
}
