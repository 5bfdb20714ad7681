/*
 * Conflict exception subtype that only passes the chosen EXDriveNamingErr to its base.
 */
package com.lanvebex.drive.model.itf;

public class  XDriveNamingException extends XDriveConflictException {

	private static final long serialVersionUID = 4481580603084453774L;

	public XDriveNamingException(EXDriveNamingErr customError) {
		super(customError);
	}

}
