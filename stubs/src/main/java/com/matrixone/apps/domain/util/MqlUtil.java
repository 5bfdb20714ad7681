// Stand-in for the host platform's command helper (MqlUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Mql;

/**
 * Runs one command, like MQLCommand.exec, raising FrameworkException.
 */
public class MqlUtil {

	public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
		try {
			return Mql.run(context, command, args);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
