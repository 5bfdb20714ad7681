// Stand-in for the host platform's file-server URL policy (FileURLDefaultPolicy).
package com.matrixone.fcs.mcs;

/**
 * The default way download URLs are made.
 */
public class FileURLDefaultPolicy {
}
