// Stand-in for the host platform's access-rights navigation service.
package com.lanvebex.accessrights.model.itf;

import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Reads the shares: who is granted what on an object, what is shared with the context user.
 */
@SuppressWarnings("rawtypes")
public interface IAccessRightsNavigationServices {

	/**
	 * @return group URI to right, shares on the object only
	 */
	public Map<String, EAccessRight> getGroupsGrantedOnObject(Context context, String objectId) throws Exception;

	/**
	 * @return the right of the context user on each object, in the same order
	 */
	public List<EAccessRight> getSharingAccess(Context context, List<String> objectIds) throws Exception;

	/**
	 * @param userId login or physical id of a person
	 * @return the right of that person on each object, in the same order
	 */
	public List<EAccessRight> getSharingAccess(Context context, String userId, List<String> objectIds) throws Exception;

	/**
	 * @return physical id to right of every object shared with the context user
	 */
	public Map getObjectsSharedWithMe(Context context) throws Exception;

	/**
	 * @return one map per object shared with the context user that meets the where clause: the
	 *         selects ("" when without value, and nothing of a folder the user cannot read) plus
	 *         type, physicalid, owner and Access
	 */
	public List getObjectsSharedWithMe(Context context, StringList selects, String where) throws Exception;

	/**
	 * @param index 0 for the latest share made with the context user
	 * @return the date of that share, or the epoch when there is none
	 */
	public Date getLastSharingDate(Context context, int index) throws Exception;
}
