package com.lanvebex.drive.model.itf;

/**
 * Raised when a duplicated CAD file cannot be resolved.
 */
public class  XDriveDuplicatedCADException extends XDriveCADException {

	private static final long serialVersionUID = -4263937973410302296L;

	/**
	 * fileName is not stored, so the failing-files list stays empty.
	 */
	public XDriveDuplicatedCADException(String fileName) {
		super(EXDriveNamingErr.CAD_DUPLICATED_FILE);
	}


}
