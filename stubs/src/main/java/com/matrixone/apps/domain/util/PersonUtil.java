// Stand-in for the host platform's person helper (PersonUtil), on the stored Person objects and the users file.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import stubs.db.Store;
import stubs.server.Users;

/**
 * Finds Person objects by login; tells the drive administrators by the users file's admin flag.
 */
public class PersonUtil {

	/** The id of the context user's Person object. */
	public static String getPersonObjectID(Context context) throws FrameworkException {
		return getPersonObjectID(context, context.getUser());
	}

	/** The id of a Person object from its login; throws when there is none. */
	public static String getPersonObjectID(Context context, String personName) throws FrameworkException {
		return person(personName).id;
	}

	/** The email address of a person. */
	public static String getEmail(Context context, String personName) throws FrameworkException {
		return person(personName).attributes.getOrDefault("Email Address", "");
	}

	/** Whether the context user is a drive administrator. */
	public static boolean isAdministrator(Context context) {
		return Users.isAdmin(context.getUser());
	}

	private static Store.Bo person(String name) throws FrameworkException {
		Store.Bo p = Store.get().find("Person", name, "-");
		if (p == null) {
			throw new FrameworkException("Person '" + name + "' does not exist");
		}
		return p;
	}
}
