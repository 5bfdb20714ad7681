/*
 * Extends IX3DDriveNode with resolving a group from a URI, and reading its member count and member
 * list.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IX3DDriveGroup extends IX3DDriveNode {

    public IX3DDriveGroup getGroup(Context context, String uri) throws MatrixException ;
    
    public int getNumberOfMembers(Context context);
    public StringList getMembers(Context context);
}
