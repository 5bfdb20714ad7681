/*
 * Adds to IX3DDriveNode one lookup from a user ID to a string.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;

public interface IX3DDriveFavoriteNode extends IX3DDriveNode {
    
    public String getFavoriteNode(Context context, String userId);

}
