// Stand-in for the host platform's access-rights service factory.
package com.lanvebex.accessrights.model.itf;

import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.db.Store;

/**
 * Gives the access-rights services; they keep the shares in the database.
 */
public class AccessRightsServicesProvider {

	private static final AccessRightsServices SERVICES = new AccessRightsServices();

	public static IAccessRightsAuthoringServices getAccessRightsAuthoringServices() throws Exception {
		return SERVICES;
	}

	public static IAccessRightsAuthoringServices getAccessRightsAuthoringServices(HttpSession session) throws Exception {
		return SERVICES;
	}

	public static IAccessRightsNavigationServices getAccessRightsNavigationServices() throws Exception {
		return SERVICES;
	}

	/**
	 * The database's own check when an object is opened (read) or changed (edit): throws when the
	 * object does not exist or the context user holds less than that right on it.
	 */
	public static void checkAccess(Context context, String objectId, EAccessRight right) throws MatrixException {
		Store store = Store.get();
		if (AccessRightsServices.access(store, context.getUser(), store.bo(objectId)).toInt() < right.toInt()) {
			throw new MatrixException("No " + (EAccessRight.read == right ? "read" : "modify") + " access to business object '" + objectId + "' for " + context.getUser());
		}
	}
}
