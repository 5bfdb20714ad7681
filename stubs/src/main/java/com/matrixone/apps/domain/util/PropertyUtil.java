// Stand-in for the host platform's schema-name helper (PropertyUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Resolves symbolic schema names from system properties ("role_CompanyName" ...); unknown ones resolve to "".
 */
public class PropertyUtil {

	public static String getSchemaProperty(Context context, String symbolicName) {
		return System.getProperty(symbolicName, "");
	}
}
