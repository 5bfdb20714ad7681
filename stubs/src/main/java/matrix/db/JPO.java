// Stand-in for the host platform's server program invocation (matrix.db.JPO): runs a Java class of that name.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * Runs server programs: a program is a class of that name with a no-argument constructor and methods
 * taking {@code (Context, String[])}.
 */
public class JPO {

	/** Packs a parameter map into program arguments ("key=value" each). */
	public static String[] packArgs(Map<?, ?> params) throws MatrixException {
		return params.entrySet().stream().map(e -> e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue())).toArray(String[]::new);
	}

	/** Calls {@code method(context, args)} on a new instance of the program; throws when there is no such program. */
	public static Object invoke(Context context, String program, String[] initArgs, String method, String[] args) throws MatrixException {
		try {
			// initArgs are dropped here; the platform passes them to the program's (Context,
			// String[]) constructor.
			Object target = Class.forName(program).getDeclaredConstructor().newInstance();
			return target.getClass().getMethod(method, Context.class, String[].class).invoke(target, context, args);
		} catch (ReflectiveOperationException e) {
			throw new MatrixException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
