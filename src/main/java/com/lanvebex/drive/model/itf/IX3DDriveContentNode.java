/*
 * Adds no members; the file, folder and file iteration interfaces extend it as a common subtype.
 */
package com.lanvebex.drive.model.itf;

public interface IX3DDriveContentNode extends IX3DDriveNode {

}
