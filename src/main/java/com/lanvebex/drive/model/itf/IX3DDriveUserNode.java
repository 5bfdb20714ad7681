/*
 * Declares a user node that can be looked up by physical id or by id, lists its members, and gives
 * an info list for an id.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IX3DDriveUserNode extends IX3DDriveBO {

	StringList getInfoList(Context context, String id) throws MatrixException;

	IX3DDriveUserNode getFromPhyID(Context ctx, String name) throws MatrixException;

	IX3DDriveUserNode getFromID(Context ctx, String id) throws MatrixException;

	StringList getMembers(Context ctx);

}
