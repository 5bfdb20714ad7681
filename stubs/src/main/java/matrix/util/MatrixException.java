// Stand-in for the host platform's database exception (matrix.util.MatrixException).
package matrix.util;

/**
 * Error raised by the object database.
 */
public class MatrixException extends Exception {

	private static final long serialVersionUID = 1L;

	public MatrixException() {
		super();
	}

	public MatrixException(String message) {
		super(message);
	}

	public MatrixException(Throwable cause) {
		super(cause);
	}
}
