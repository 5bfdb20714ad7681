package com.lanvebex.drive.rest.model;

import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class X3DDriveBackgroundServices {

	/** Logger initialization. */
	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveBackgroundServices.class);

	/**
	 * Promote in background
	 * @param context User context
	 * @param node Node to move to the Trashed maturity
	 * @throws MatrixException 
	 */
	public static void promote(Context context, IX3DDriveNode node) throws MatrixException {
		// Stays empty if the physical id cannot be read; the log entry then has no id, but the
		// maturity change still runs.
		String entryId = "";
		try {
			entryId = node.getPhysicalId(context);
		} catch (MatrixException e1) {
			e1.printStackTrace();
		}
		_log.entry(new Object[]{"promote " + entryId});

		// Marks an open transaction so HandleError aborts only while one is active.
		boolean trs = false;
		try {
			ContextUtil.pushContext(context);
			context.start(true);
			trs = true;

			node.expandChangeMaturity(context, "Trashed");
			
			// Commit
			context.commit();
			// Cleared right after commit so that a failure in popContext does not try to abort a
			// committed transaction.
			trs = false;

			ContextUtil.popContext(context);
		} catch (MatrixException ex) {
			X3DDriveBackgroundServices.HandleError(context, trs);
			_log.error("Error during promote", ex);
			throw ex;
		} 
		_log.exit("promote " + entryId);
	}

	/**
	 * Demote in background
	 * @param context User context
	 * @param node Node to move back to the Exists maturity
	 * @throws MatrixException 
	 */
	public static void demote(Context context, IX3DDriveNode node) throws MatrixException {
		String entryId = "";
		try {
			entryId = node.getPhysicalId(context);
		} catch (MatrixException e1) {
			e1.printStackTrace();
		}
		_log.entry(new Object[]{"demote " + entryId});

		boolean trs = false;
		try {
			ContextUtil.pushContext(context);
			context.start(true);
			trs = true;

			node.expandChangeMaturity(context, "Exists");
			
			// Commit
			context.commit();
			trs = false;

			ContextUtil.popContext(context);
		} catch (MatrixException ex) {
			X3DDriveBackgroundServices.HandleError(context, trs);
			_log.error("Error during demote", ex);
			throw ex;
		} 
		_log.exit("demote " + entryId);
	}
	
	/**
	 * Aborts the transaction if one was started and restores the pushed context.
	 * @param context User context
	 * @param init true if a transaction was started
	 */
	private static void HandleError(Context context, boolean init ) {
		// Any failure here is only logged, so the caller still receives the original exception.
		try {
			if (init) {
				context.abort();
			}
			ContextUtil.popContext(context);
		} catch (Exception e) {
			_log.error("Error handling error");
		}
	}
}
