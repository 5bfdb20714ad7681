package com.lanvebex.drive.batch;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * X3DDriveDeleteSet management of removal of object (DriveIteration) 
 */
public class X3DDriveDeleteSet implements AutoCloseable {

	private Context _context;
	/**
	 * With the default, a commit happens after every 100 successful removals.
	 */
	private static final int DEFAULT_COMMIT_PERIOD = 100;

	// Pending items in transaction
	private int _pendingitems = 0;
	private int _commitPeriod = DEFAULT_COMMIT_PERIOD;
	
	/**
	 * Constructor
	 * @param context Matrix context
	 * @throws MatrixException Matrix error
	 */
	public X3DDriveDeleteSet(Context context) throws MatrixException {
		// Use a frame context
		_context = context.getFrameContext(null);
	}
	
	
	/**
	 *  Delete business object
	 * @param business the object to remove
	 * @return 1 if object not deleted
	 */
	public int deleteBO(BusinessObjectWithSelect business) {

		int itemsInFailure = 0;

		String physicalId = business.getSelectData("physicalid");
		String title =   business.getSelectData("attribute[Title]");
		
		try {
			if (!_context.isTransactionActive()) {
				// A new transaction is opened lazily after each commit or abort, so the first
				// delete of a batch starts it.
				_context.start(true);
			}

			BusinessObject removeBO = new BusinessObject(physicalId);
			removeBO.remove(_context);

			_pendingitems++;
			
			// Commit during delete
			if (_pendingitems >= _commitPeriod) {
				itemsInFailure = flush();
			}
		}
		catch (MatrixException ex) {
			X3DDriveBatchLogger.logException(ex);
			X3DDriveBatchLogger.error("Fail to delete iteration " + physicalId + " of file " + title);
			// Aborting rolls back every uncommitted removal in the batch, yet only this object is
			// counted as failed.
			doAbort();
			// The rolled-back items are dropped from the count, so they are never reported as
			// failures.
			_pendingitems = 0;
			itemsInFailure  = 1;
		}
		
		return itemsInFailure;
	}

	/**
	 * Commit and transaction
	 * @return Number of items count as failure
	 */
	public int flush() {
		int nbItemsFailure = 0;
		
		if (!doCommit()) {
			// commit fails
			nbItemsFailure = _pendingitems;
		}
		
		_pendingitems = 0;
		
		return nbItemsFailure;
	}
	
	/**
	 * Commit
	 * @return true if successfull
	 */
	private boolean doCommit() {
		
		try {
			if (_context.isTransactionActive()) {
				_context.commit();
			}
			// Logged even when no transaction was active, so the count may be 0.
			X3DDriveBatchLogger.log("Commit delete of " + _pendingitems + " iterations.");

			return true;
		}
		catch(MatrixException ex) {
			X3DDriveBatchLogger.logException(ex);
			X3DDriveBatchLogger.error("Commit fails");
			doAbort();
		}
		
		return false;
	}
	
	
	/**
	 * Abort
	 */
	private void doAbort() { 
		try {
			if (_context.isTransactionActive()) {
				_context.abort();
			}	
		} catch (MatrixException ex2) {
			X3DDriveBatchLogger.logException(ex2);
			X3DDriveBatchLogger.error("Abort fails");
		}
	}
	
	
	/*
	 *(non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() throws Exception {
		
		// Shuts down the frame context only; the caller's context stays open.
		_context.shutdown();
	}
	
	/**
	 * Set the commit period
	 * @param period 
	 */
	public void setCommitPeriod(int period) {
		_commitPeriod = period;
	}

}
