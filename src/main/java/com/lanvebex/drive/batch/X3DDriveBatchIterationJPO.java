package com.lanvebex.drive.batch;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * X3DDriveBatchIterationJPO Entry point for X3DDriveBatch
 * for delete of DriveIteration.
 *
 */
public class X3DDriveBatchIterationJPO 
{
	/**
	 * Main entry point of the batch
	 * @param context Matrix context
	 * @param args program args
	 * @return number of iterations not deleted
	 * @throws Exception
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		int nbItemFailures = 0;
		// Failures are returned as the batch result; close runs only when the run completes
		// without a MatrixException.
		X3DDriveBatchIterationProcessor process = new X3DDriveBatchIterationProcessor(context);
		try {
			nbItemFailures  = process.runDeleteIteration();
			process.close();
		} catch (MatrixException ex) {
			// Aborts only this context; the error is then passed on to the caller.
			if (context.isTransactionActive()) {
				context.abort();
			}
			ex.printStackTrace(System.err);
			throw ex;
		}
		return nbItemFailures;
	}
		
}
