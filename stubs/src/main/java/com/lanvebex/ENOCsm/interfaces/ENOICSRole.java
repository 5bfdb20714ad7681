// Stand-in for the host platform's role of a collaborative-space member.
package com.lanvebex.ENOCsm.interfaces;

import matrix.util.MatrixException;

/**
 * The role of a member in a collaborative space.
 */
public interface ENOICSRole {

	/**
	 * @return the role name
	 */
	public String getRole() throws MatrixException;
}
