// Stand-in for the host platform's access-rights authoring service.
package com.lanvebex.accessrights.model.itf;

import java.util.List;

import matrix.db.Context;

/**
 * Shares objects with persons and groups, and takes the shares back.
 */
public interface IAccessRightsAuthoringServices {

	/**
	 * Gives each person (by physical id) the right on the object; none takes the share back.
	 */
	public void shareObject(Context context, String objectId, List<String> userIds, EAccessRight right) throws Exception;

	/**
	 * Gives each group (by URI) the right on the object; none takes the share back.
	 */
	public void shareObjectWithGroups(Context context, String objectId, List<String> groupUris, EAccessRight right) throws Exception;

	public void unshareObject(Context context, String objectId, List<String> userIds) throws Exception;

	public void unshareObjectWithGroups(Context context, String objectId, List<String> groupUris) throws Exception;
}
