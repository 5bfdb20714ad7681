// Stand-in for the host platform's member of a collaborative space.
package com.lanvebex.ENOCsm.interfaces;

import matrix.util.MatrixException;

/**
 * A member of a collaborative space.
 */
public interface ENOICSMember {

	/**
	 * @return the member's role, or null when it has none
	 */
	public ENOICSRole getRole() throws MatrixException;
}
