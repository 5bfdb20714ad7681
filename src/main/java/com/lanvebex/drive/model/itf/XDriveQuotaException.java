/*
 * Conflict exception subtype that only passes the chosen EXDriveNamingErr to its base.
 */
package com.lanvebex.drive.model.itf;

public class  XDriveQuotaException extends XDriveConflictException {

	private static final long serialVersionUID = -1112408640546970665L;

	public XDriveQuotaException(EXDriveNamingErr customError) {
		super(customError);
	}
}
