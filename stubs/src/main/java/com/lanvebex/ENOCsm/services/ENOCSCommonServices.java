// Stand-in for the host platform's collaborative-space services: the user's role on the context.
package com.lanvebex.ENOCsm.services;

import com.lanvebex.ENOCsm.interfaces.ENOICSMember;
import com.lanvebex.ENOCsm.interfaces.ENOICSRole;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Roles of the context user in a collaborative space. A role string reads
 * "ctx::ROLE.ORGANIZATION.COLLABSPACE".
 */
public class ENOCSCommonServices {

	/**
	 * The stand-in always runs on premise.
	 */
	public static boolean isOnPremise(Context context) throws MatrixException {
		return true;
	}

	/**
	 * @return the context user as a member of the collaborative space; its role is the one the
	 *         context holds in that space, or null
	 */
	public static ENOICSMember getCurrentUserInCS(Context context, String collabSpace) throws MatrixException {
		String current = context.getRole();
		String role = null;
		if (null != current && current.startsWith("ctx::") && current.endsWith("." + collabSpace)) {
			int dot = current.indexOf('.');
			role = dot > 5 ? current.substring(5, dot) : null;
		}
		final String roleName = role;
		final ENOICSRole memberRole = null == roleName ? null : () -> roleName;
		return () -> memberRole;
	}

	/**
	 * Sets the role on the context.
	 */
	public static void restoreRole(Context context, String role, String collabSpace, String organization) throws MatrixException {
		context.setRole("ctx::" + role + "." + organization + "." + collabSpace);
	}
}
