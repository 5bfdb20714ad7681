// Stand-in for the host platform's access-rights service factory.
package com.lanvebex.accessrights.model.itf;

import jakarta.servlet.http.HttpSession;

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
}
