package com.lanvebex.drive.batch;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Runs one pass that finds expired or orphan file iterations and removes them through a delete set
 * that commits in batches.
 */
public class X3DDriveBatchIterationProcessor implements AutoCloseable {

	private Context _context;
	private static String newline = System.getProperty("line.separator");
	/**
	 * This pattern is used both for the log lines and for the originated test in the where clause.
	 * No locale is given, so the AM/PM text follows the JVM default locale.
	 */
	private static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a");
	private X3DDriveDeleteSet _deleteSet;

	/**
	 * Constructor
	 * @param context matrix context
	 * @throws MatrixException Matrix error
	 */
	public X3DDriveBatchIterationProcessor(Context context) throws MatrixException{
		_context = context;
		// The output is discarded. A MatrixException from this call stops construction before the
		// delete set is created.
		MQLCommand.exec(_context , "print context", new String[0]);
		// The delete set works on a frame context obtained from this one, so its commits are
		// separate from the query transaction here.
		_deleteSet = new X3DDriveDeleteSet(_context);
	}

	
	/**
	 * Set commit period
	 * @param period for commit
	 */
	public void setCommitPeriod(int period) {
		_deleteSet.setCommitPeriod(period);
	}

	
	/**
	 * Run X3DDriveBatchIteration
	 * @return number of iteration not deleted
	 * @throws MatrixException
	 */
	public int runDeleteIteration() throws MatrixException {

		// An active transaction is reused; otherwise one is opened here. Either way it is
		// committed near the end of this method.
		if (!_context.isTransactionActive()) {
			_context.start(true);
		}
		
		// Get number of days -> dynamic value
		int daysOfIterations  = getNumberOfDaysForIteration(_context);
		// Zero passes and gives a cut-off equal to the current time. Only negative values stop the
		// run, and the reader returns one on any failure.
		if (daysOfIterations < 0) {
			throw new MatrixException("Fail getting days of iterations");
		}
				
		String whereClause = this.buildWhereClause( daysOfIterations);
		Query query = new Query();
		query.setName("getFileIterationsToDelete");
		// Every name at revision 0 of type DriveFile is searched; the where clause narrows them to
		// iterations.
		query.setBusinessObjectType("DriveFile");     
		query.setBusinessObjectName("*");       
		query.setBusinessObjectRevision("0");
		query.setWhereExpression(whereClause);
		query.setExpandType(false);
		// A limit of 0 places no cap on the number of objects returned.
		query.setObjectLimit((short)0);

		StringList slObjectSelect = new StringList();
		slObjectSelect.add("physicalid");
		slObjectSelect.add("attribute[Title]");

		X3DDriveBatchLogger.log("Starting query on where clause " + whereClause);
		// Results are fetched in pages of 2500 so the whole set is never held at once.
		QueryIterator objectItr = query.getIterator(_context, slObjectSelect, (short)2500);
		
		// Counts every object returned, whether or not its delete succeeded.
		int nbIterationsFound = 0;
		int itemsInFailure = 0;
		X3DDriveBatchLogger.log("Starting to delete iterations");
		while(objectItr.hasNext()) {		
			BusinessObjectWithSelect business = (BusinessObjectWithSelect) objectItr.next();
			nbIterationsFound++;
			// Each call returns 0, 1, or the size of a batch whose commit failed, so failures are
			// counted per object.
			itemsInFailure += _deleteSet.deleteBO(business);
		}

		// Commit for pending item
		itemsInFailure += _deleteSet.flush();

		objectItr.close();
		// Commits this context's transaction; the deletes themselves were committed by the delete
		// set.
		_context.commit();

		// The report is logged after the commit, and its failure count includes those from the
		// final flush.
		buildFinalReport(nbIterationsFound, itemsInFailure);

		// Only failures are returned; 0 means every found iteration was removed or none were
		// found.
		return itemsInFailure;
	}


	/**
	 * Build and display batch final report
	 * @param nbIterationsFound number of iteration found
	 * @param itemsInFailure number of iteration not deleted
	 */
	private void buildFinalReport(int nbIterationsFound, int itemsInFailure) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(newline);
		sb.append("#####################################################");
		sb.append(newline);
		sb.append(newline);
		sb.append("Tenant is : " + _context.getTenant());
		sb.append(newline);
		sb.append(newline);
		sb.append("Iteration have been deleted");
		sb.append(newline);
		sb.append("Total of iterations found : " + nbIterationsFound);
		sb.append(newline);
		sb.append("Iterations not deleted : " + itemsInFailure);
		sb.append(newline);
		sb.append(newline);
		sb.append("#####################################################");
		sb.append(newline);
	
		X3DDriveBatchLogger.log(sb.toString());
	}


	
	/**
	 * Retrieve value define in 3DDriveControlCenter page
	 * @param context Matrix context
	 * @return value in days 
	 */
	private  int getNumberOfDaysForIteration(Context context ) {

		String result = "";
		try {
			String cmd = "print page $1 select $2";    
			String[] arguments = new String[] {"3DDriveControlCenter", "property[iterationsdays]"};
	
			String mqlResult = MQLCommand.exec(context, cmd, arguments );
			if  (mqlResult.indexOf("iterationsdays value ") == -1) {
				// A missing property gives -1, so the run stops instead of using a cut-off.
				X3DDriveBatchLogger.error("Property iterationsdays not found");
				return -1;
			}
			else {
				// Takes everything after the marker, trimmed, as the day count; any other trailing
				// text makes parseInt throw, which the catch turns into -1.
				result = mqlResult.split("iterationsdays value ")[1].trim();
				X3DDriveBatchLogger.log("Get iterations of the last " + result+ " days.");
				return Integer.parseInt(result);
			}
		}
		catch (Exception fail) {
			X3DDriveBatchLogger.logException(fail);
			X3DDriveBatchLogger.error("Fail getting days of iterations");
			return -1;
		}
	}
	
	/**
	 * Build the where clause for DriveIteration
	 * @param daysOfIterations number of days before expiration
	 * @return the where clause
	 */
	private String buildWhereClause(int daysOfIterations) {
		StringBuilder sb = new StringBuilder();

		// Only objects carrying this interface are candidates, whatever the date test below
		// matches.
		sb.append("interface[ItfDriveFileIteration] == TRUE");
		
		LocalDateTime nowDate = LocalDateTime.now();
		X3DDriveBatchLogger.log( "Date today is : " + nowDate.format(DATE_FORMATTER));

		// Example: 30 days read at 3/15/2024 2:00:00 PM gives a cut-off of 2/14/2024 2:00:00 PM.
		LocalDateTime expirationDate = nowDate.minusDays(daysOfIterations );
		X3DDriveBatchLogger.log( "Expiration date is : " + expirationDate.format(DATE_FORMATTER));

		// The parentheses keep the OR inside the interface test; without them, any object with an
		// old enough originated date would match.
		sb.append(" AND ");
		sb.append("(");
			// An iteration with no Drive Iteration connection matches whatever its age; the date
			// test only limits connected ones.
			sb.append("from[Drive Iteration] == FALSE");
			sb.append(" OR ");
			// The date is written in the same M/d/yyyy h:mm:ss a pattern used for logging, quoted
			// inside the clause.
			sb.append("originated <= '" + expirationDate.format(DATE_FORMATTER) + "'");
		sb.append(")");

		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() throws Exception {
		// Only the delete set needs closing. runDeleteIteration does not call this itself.
		_deleteSet.close();
	}

}
