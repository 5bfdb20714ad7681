// Stand-in for the host platform's context switching helper (ContextUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Switches a context to another user (the super user by default) and back.
 */
public class ContextUtil {

	/** Switches to the super user. */
	public static void pushContext(Context context) throws FrameworkException {
		context.push(null);
	}

	/** Switches to a user ({@code null} for the super user). */
	public static void pushContext(Context context, String user, String password, String vault) throws FrameworkException {
		context.push(user);
	}

	/** Goes back to the user before the last push. */
	public static void popContext(Context context) throws FrameworkException {
		try {
			context.pop();
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
