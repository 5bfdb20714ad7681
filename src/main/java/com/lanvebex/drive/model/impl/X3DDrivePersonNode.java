/*
 * Person-backed user node: getFromID turns a person identifier into its object id with PersonUtil
 * and opens it through the inherited _getFromPhyID, while getMembers reports the person alone, as
 * a one-member group.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.matrixone.apps.domain.util.PersonUtil;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class X3DDrivePersonNode extends X3DDriveUserNode {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDrivePersonNode.class);

	public X3DDrivePersonNode(String id) throws Exception {
		super(id);
	}
		
	public IX3DDriveUserNode getFromID(Context context, String id) throws MatrixException {
		
		_log.debug("getPerson : {}", id);
		
		// A null id returns null without querying the database.
		if (null == id) {
			return null;
		}

		String objectId = PersonUtil.getPersonObjectID(context, id);

		return _getFromPhyID(context, objectId);
	}

	public StringList getMembers(Context context) {
		StringList members = new StringList();
		// Reads the name of the object already opened, so getFromID must succeed first.
		members.add(_domainObject.getName());
		return members;
	}
}
