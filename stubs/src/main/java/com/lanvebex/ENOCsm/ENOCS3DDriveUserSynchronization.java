// Stand-in for the host platform's user synchronization: pending users made from an email.
package com.lanvebex.ENOCsm;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.db.Store;

/**
 * Makes the Person of someone invited by email who has not signed in yet.
 */
public class ENOCS3DDriveUserSynchronization {

	/**
	 * @return the physical id of the Person of that email, made inactive when there is none
	 */
	public static String createPendingUser(Context context, String email) throws MatrixException {
		String login = email.trim().toLowerCase();
		Store store = Store.get();
		synchronized (store) {
			for (Store.Bo bo : store.objects()) {
				if ("Person".equals(bo.type) && login.equalsIgnoreCase(bo.attributes.get("Email Address"))) {
					return bo.physicalid;
				}
			}
			Store.Bo person = store.create("Person", login, "-", "Person", "eService Production", login);
			store.setAttribute(person, "Email Address", login);
			store.setAttribute(person, "PersonUniqueID", person.physicalid);
			store.change(person);
			person.state = "Inactive";
			store.changed();
			return person.physicalid;
		}
	}
}
