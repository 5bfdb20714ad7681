// Stand-in for the host platform's ownership helper (DomainAccess).
package com.matrixone.apps.domain;

import matrix.db.Context;
import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * Grants ownership entries on objects.
 */
public class DomainAccess {

	/** Adds an ownership entry: the person (by object id) gets this access on the object. */
	public static void createObjectOwnership(Context context, String objectId, String personObjectId, String access, String comment)
			throws MatrixException {
		Store s = Store.get();
		Store.Bo bo = s.bo(objectId);
		String person = s.bo(personObjectId).id;
		s.change(bo);
		bo.ownership.add(new String[] { person, access, comment });
		s.changed();
	}
}
