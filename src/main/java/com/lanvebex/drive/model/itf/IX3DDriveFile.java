package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IX3DDriveFile extends IX3DDriveContentNode {

    /**
     * Key name holding the value "receipt".
     */
    public static final String X3DDRIVE_MODEL_RECEIPT = "receipt";

    /**
     * Update with the physical file.
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param fileName
     *            The name of the physical file.
     * @param format
     *            The name of the format of the file.
     * @param newName
     *            new filename for the file after checkin.
     * @param keepFile
     *            Do we keep the file after import phase?
     * @throws MatrixException
     *             if the operation fails.
     */
    public void updateFile(Context context, String fileName, String format, String newName, boolean keepFile) throws MatrixException;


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
     * Create a new iteration of a file
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @throws MatrixException
     *             when the operation fails.
     */
    public String createNewIteration(Context context) throws MatrixException;

    /**
     * Returns an iterator over the iterations of a file
     *
     * @param context the ENOVIA <code>Context</code> object.
     * @param returnSelects is an array of strings related to info to retrieve
     */
    public ExpansionIterator getFileIterationsIterator(Context context, StringList returnSelects);

    /**
     * Restore a version of a file
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param idIteration
     *            Id of the file to restore.
     * @throws MatrixException
     */
    public void restorePreviousIteration(Context context, String idIteration) throws MatrixException;

    /**
     * Delete one chosen Iteration
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param iterationID
     *            Id of the file iteration to delete.
     * @throws MatrixException
     */
    public void deleteOneIteration(Context context, String iterationID) throws MatrixException;


    /**
     * Add an element to recents feed
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param personTo
     *            Id of Drive :  user
     * @param interaction
     *        type of interastion (created, modified, updated, opened, restored)
     * @param type
     *        Folder or file type
     * @throws MatrixException
     */
    public void addRecentAction(Context context, String personTo, IX3DDriveConstants.EX3DDRIVE_INTERACTION interaction, String type, boolean setTimestamp) throws MatrixException;


    /**
     * Remove all previous element of Recents feed
     *
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param personTo
     *            Id of Drive :  user
     * @throws MatrixException
     */
    public void removeRecentAction(Context context, String personTo) throws MatrixException;

    /**
     * Check in the thumbnail made for the file
     *
     * @param context
     *            The <code>Context</code> object.
     * @param physicalId
     *            Id of the file.
     * @param fileName
     *            Name of the thumbnail file.
     * @param receipt
     *            Receipt of the uploaded thumbnail.
     * @throws MatrixException
     */
    public void commitThumbnail(Context context, String physicalId, String fileName, String receipt) throws MatrixException;
}
