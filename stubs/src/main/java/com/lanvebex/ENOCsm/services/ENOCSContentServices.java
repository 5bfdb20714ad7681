// Stand-in for the host platform's content services: date formatting.
package com.lanvebex.ENOCsm.services;

import com.lanvebex.enocommon.services.ENOModelCommonServices;

import matrix.db.Context;

/**
 * Content helpers.
 */
public class ENOCSContentServices {

	/**
	 * @return the database date as epoch seconds
	 */
	public static String formatDate(Context context, String dbDate) {
		return ENOModelCommonServices.formatDate(context, dbDate);
	}
}
