// Stand-in for the host platform's user-directory client of a tenant.
package com.lanvebex.enocommon.services;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Client of the user directory for one tenant; the stand-in directory is the database itself.
 */
public class ENOCommonUserWrapper {

	public ENOCommonUserWrapper(Context context, HttpServletRequest request, String tenant) throws MatrixException {
	}
}
