// Stand-in for the host platform's server environment (matrix.db.Environment).
package matrix.db;

import matrix.util.MatrixException;

/**
 * Server environment values, read from system properties then environment variables.
 */
public class Environment {

	/** The value, or "" when unset. */
	public static String getValue(Context context, String name) throws MatrixException {
		String v = System.getProperty(name, System.getenv(name));
		return v == null ? "" : v;
	}
}
