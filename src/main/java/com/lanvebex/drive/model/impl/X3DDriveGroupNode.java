/*
 * Finds a group proxy by its Group URI and lists the person names linked to a group. getFromID
 * queries Group Proxy objects with revision "-" and keeps the first whose Group URI equals the
 * requested URI exactly. It then passes that object's physical id to the inherited _getFromPhyID.
 * getMembers walks Group Member relationships to Person objects and gathers each name once.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class X3DDriveGroupNode extends X3DDriveUserNode {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveGroupNode.class);

	public X3DDriveGroupNode(String pID) throws Exception {
		super(pID);
	}

	/**
	 * Get the group node from its URI
	 */
	public IX3DDriveUserNode getFromID(final Context context, final String pURI) throws MatrixException {
		// The Group URI attribute is selected with each group proxy
		// and compared for equality with the requested URI

		_log.debug("getGroup : {}", pURI);

		String id = "";
		// A null URI returns null before any query is made, since the match below calls equals on
		// pURI.
		if (null == pURI) {
			return null;
		}
		IX3DDriveUserNode foundedUser = null;
		StringList selectable = new StringList(2);
		selectable.add("physicalid");
		selectable.add("attribute[Group URI]");

		String mxcacheKey = "GetGroupByURI:" + pURI;
		MapList foundedObjects = DomainObject.findObjects(context,
				"Group Proxy", // types
				"*", // vault pattern
				"-", // revision pattern
				"*", // owner pattern
				"*", // organization pattern
				"", // whereExpression
				mxcacheKey, // id query
				true, // expand type
				selectable, // select List
				(short) 0);

		if (null != foundedObjects) {
			for (Object foundedObject : foundedObjects) {
				Map foundedMap = (Map) foundedObject;
				// String.equals makes the match exact and case-sensitive, and the loop stops at
				// the first proxy that matches.
				if (pURI.equals(foundedMap.get("attribute[Group URI]"))) {
					id = (String) foundedMap.get("physicalid");
					break;
				}
			}
		}
		// When no proxy matches, id stays empty and the lookup returns null.
		if (null == id || id.isEmpty()) {
			return null;
		}
		foundedUser = this._getFromPhyID(context, id);

		return foundedUser;
	}

	/**
	 * Get all members of the current group
	 */
	public StringList getMembers(final Context context) {
		StringList result = new StringList();

		try {
			StringList sl1 = new StringList();
			sl1.add("name");
			ExpansionIterator expIt = getExpansionIterator(context, "Group Member", DomainObject.TYPE_PERSON, sl1, null, false,
					true, (short) 1, null, null, (short) 0, (short) 0);
			if (null != expIt) {
				while (expIt.hasNext()) {
					RelationshipWithSelect relWithSelect = (RelationshipWithSelect) expIt.next();
					BusinessObjectWithSelect entry = relWithSelect.getTarget();
					if (null != entry) {
						String name = entry.getSelectData("name");
						// Two relationships to the same person yield a single name.
						if (!result.contains(name))
							result.add(name);
					}
				}
			}
			expIt.close();
		} catch (MatrixException e) {
			// On failure the names gathered so far are still returned, which may be an empty list.
			_log.error("Fail to get Members", e);
		}
		return result;
	}

}
