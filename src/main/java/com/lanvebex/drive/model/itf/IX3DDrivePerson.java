/*
 * Declares a drive node for a person, with its name, lookups of other persons by name or by email,
 * and an existence check by object id.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IX3DDrivePerson extends IX3DDriveNode {

	public abstract String getName();

	public abstract IX3DDrivePerson getPerson(Context context, String name) throws MatrixException;
	public abstract IX3DDrivePerson getPersonFromEmail(Context context, String email) throws MatrixException;

	public abstract boolean doesPersonExists(Context context, String oid);
}
