/*
 * Declares a trash node whose getTrashNode maps an id to a String.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;

public interface IX3DDriveTrashNode extends IX3DDriveNode {

	String getTrashNode(Context context, String id);

}
