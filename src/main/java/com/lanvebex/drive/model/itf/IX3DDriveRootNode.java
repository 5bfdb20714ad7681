/*
 * Declares a root folder that tracks a quota and a usage per object id, read back as a map of
 * longs. Its methods add to usage, change the quota, and find or count a user's root nodes of a
 * given root node type.
 */
package com.lanvebex.drive.model.itf;

import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IX3DDriveRootNode extends IX3DDriveFolder {

	String getRootNodeID(Context context, String name);

	public abstract Map<String, Long> getQuotaAndUsage(Context context, String objectId);

	public abstract long addUsage(Context context, String objectId, long size);

	public abstract long changeQuota(Context context, String objectId, long quota);

	MapList findRootNodes(Context context, String rollNodeType, String userName, StringList rootSelects,
			StringList relSelects, String dateFilter, boolean singleCall, short expandLevel, int limit)
					throws MatrixException;
	
	int countRootNodes(Context context, String rollNodeType, String userName) throws MatrixException;

}
