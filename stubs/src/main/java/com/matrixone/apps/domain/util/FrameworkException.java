// Stand-in for the host platform's application-framework exception (FrameworkException).
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

/**
 * Error raised by the application framework helpers.
 */
public class FrameworkException extends MatrixException {

	private static final long serialVersionUID = 1L;

	public FrameworkException(String message) {
		super(message);
	}

	public FrameworkException(Throwable cause) {
		super(cause);
	}
}
