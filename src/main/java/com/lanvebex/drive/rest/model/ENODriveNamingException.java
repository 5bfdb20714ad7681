/*
 * Checked exception built on MatrixException that can be created empty, around another exception,
 * or with a message.
 */
package com.lanvebex.drive.rest.model;

import matrix.util.MatrixException;

public class ENODriveNamingException extends MatrixException {

	private static final long serialVersionUID = 4481580603084453774L;

	public ENODriveNamingException(){
		super();
	}

	public ENODriveNamingException(Exception ex){
		super(ex);
	}

	public ENODriveNamingException(String msgException){
		super(msgException);
	}

}
