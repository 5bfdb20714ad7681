package com.lanvebex.drive.model.itf;

/**
 * Raised when a duplicated CAD file cannot be resolved.
 */
public class  XDriveDuplicatedCADException extends XDriveCADException {

	private static final long serialVersionUID = -4263937973410302296L;
	private String fileName;

	/**
	 * Keeps the name of the duplicated file, which getFileName gives.
	 */
	public XDriveDuplicatedCADException(String fileName) {
		super(EXDriveNamingErr.CAD_DUPLICATED_FILE);
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}


}
