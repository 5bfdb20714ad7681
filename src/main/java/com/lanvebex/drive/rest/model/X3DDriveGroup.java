/*
 * Gives X3DDriveGroupAdaptor a concrete package-private class built from a context.
 */
package com.lanvebex.drive.rest.model;

import matrix.db.Context;

class X3DDriveGroup extends X3DDriveGroupAdaptor {

	public X3DDriveGroup(Context context) {
		super(context);
	}
}
