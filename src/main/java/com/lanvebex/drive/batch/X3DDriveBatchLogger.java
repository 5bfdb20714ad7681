package com.lanvebex.drive.batch;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class X3DDriveBatchLogger {

	// Identity prefix
	public static String PREFIX = " X3DDriveBatchLogger::";
	
	/**
	 * Custom logger to output
	 * @param logMsg
	 */
	public static void log(String logMsg) {
		trace(System.out, logMsg);
	}
	
	/**
	 * Custom logger to output error
	 * @param logMsg
	 */
	public static void error(String logMsg) {
		trace(System.err, logMsg);
	}
	
	
	/**
	 * Dump exception
	 * @param ex
	 */
	public static void logException(Exception ex) {
		ex.printStackTrace(System.err);
	}
	
	
	/**
	 * Custom logger to output
	 * @param printStream
	 * @param logMsg
	 */
	private static void trace(PrintStream printStream, String logMsg) {
		
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat per call avoids sharing that non-thread-safe formatter between
		// callers.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
		sb.append(PREFIX);
		sb.append("[").append(timeStamp).append("] ");
		sb.append(logMsg);

		// Messages go to standard output or standard error, each prefixed with PREFIX and a
		// millisecond timestamp.
		printStream.println(sb.toString());
	}

}
