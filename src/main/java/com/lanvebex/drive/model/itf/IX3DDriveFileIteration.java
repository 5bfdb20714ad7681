package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IX3DDriveFileIteration extends IX3DDriveContentNode {

    /**
     * Create a new iteration for a file.
     * 
     * @param context
     * @param masterFileId
     * @param iterationIndex
     * @return this iteration object ID
     * @throws MatrixException
     */
    public String create(Context context, String masterFileId, int iterationIndex) throws MatrixException;


    /**
     * Returns the physical files urls
     * 
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param appName
     *            The name of the calling application.
     * @param appVersion
     *            The version of the app.
     * @return Tab containing the files urls
     * @throws Exception
     *             if the operation fails.
     */
    public String[] getFileURLs(Context context, String appName, String appVersion, String modifier, String parentPID)
            throws Exception;

    
    /**
     * Get current iteration index of this iteration.
     * 
     * @param context
     * @return iteration index.
     */
    public int getIterationIndex(Context context);


    /**
     * Get master file Id of this iteration.
     * 
     * @param context
     * @return master file ID.
     */
    public String getMasterId(Context context);

}
