// Stand-in for the host platform's interface of the business object behind a user.
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * The business object behind a user (a person or a group).
 */
@SuppressWarnings("rawtypes")
public interface X3DENOIUserBO {

	public Map getInfo(Context context, StringList selects) throws MatrixException;

	public String getInfo(Context context, String select) throws MatrixException;

	public StringList getInfoList(Context context, String select) throws MatrixException;

	/**
	 * @return this object bound to the user of that physical id, or null
	 */
	public X3DENOIUserBO getFromID(Context context, String physicalId) throws MatrixException;

	/**
	 * @return this object bound to the person of that login, or null
	 */
	public X3DENOIUserBO getPerson(Context context, String personName) throws MatrixException;

	/**
	 * @return this object bound to the group of that name, or null
	 */
	public X3DENOIUserBO getGroup(Context context, String groupName) throws MatrixException;

	/**
	 * @return this object bound to the pending user made for that email, or null
	 */
	public X3DENOIUserBO synchroNewPendingUser(Context context, String email) throws MatrixException;
}
