/*
 * Behaves as ENODriveDownloadCAD except that getZipOutput is overridden to return true.
 */
package com.lanvebex.drive.rest.model;

import matrix.db.Context;

public class ENODriveFileURLCAD extends ENODriveDownloadCAD {
	
	public ENODriveFileURLCAD (Context context ) {
		
		super (context);
	}
	
	protected boolean getZipOutput() {
		
		// zip output
		return true;
		
	}
		
	
}
