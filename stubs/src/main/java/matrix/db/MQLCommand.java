// Stand-in for the host platform's command-language entry (matrix.db.MQLCommand), run on the store.
package matrix.db;

import matrix.util.MatrixException;
import stubs.db.Mql;

/**
 * Runs one command; {@code $1..$n} in it are bound to the arguments.
 */
public class MQLCommand {

	/** Runs the command and returns its output. */
	public static String exec(Context context, String command, String... args) throws MatrixException {
		return Mql.run(context, command, args);
	}

	/** Runs the command; the two flags are not used here. */
	public static String exec(Context context, String command, boolean b1, boolean b2, String... args) throws MatrixException {
		return Mql.run(context, command, args);
	}
}
