package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IX3DDriveFolder extends IX3DDriveContentNode {

    /**
     * Generate a unique title based on the parent folder
     *
     * @param context
     *             ENOVIA Context object
     * @param baseTitle
     *             The base title of the object
     * @return the unique title based on the parent folder
     * @throws MatrixException
     */
    public String getUniqueTitle(Context context, String baseTitle) throws MatrixException ;
}
