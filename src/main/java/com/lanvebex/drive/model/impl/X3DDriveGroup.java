package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveGroup;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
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

/**
 * X3D_Drive_Group 
 * 
 * 
 * Provide API to manipulate Drive Group objects
 */
class X3DDriveGroup extends X3DDriveNode implements IX3DDriveGroup {
	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveGroup.class);
	/**
	 * The revision pattern used when searching for group proxies.
	 */
	private static String GROUP_REV = "-";
	
	/**
	 * Create a local Group containing all the data of the object identified by the
	 * given OID
	 * 
	 * @param pID DS vault identifier
	 * @throws Exception : if we couldn't create the object with the given Identifier
	 */
	public X3DDriveGroup(String pID) throws Exception {
		super(pID);
	}

	/**
	 * Get the Group from URI
	 * 
	 * @param context
	 * @throws MatrixException
	 */
	public IX3DDriveGroup getGroup(final Context context, final String pURI) throws MatrixException {

		// The Group URI attribute is selected with each group proxy
		// and compared for equality with the requested URI
		IX3DDriveGroup foundedGroup = null;
		StringList selectable = new StringList(2);
		selectable.add("physicalid");
		selectable.add("attribute[Group URI]");
		String foundId ="";
		try {
			// The cache key is based on the URI, so lookups for the same URI can reuse the query
			// result.
			MapList foundedObjects = DomainObject.findObjects(context,
					"Group Proxy", // types
					"*", // vault pattern
					GROUP_REV, // revision pattern
					"*", // owner pattern
					"*", // organization pattern
					"", // whereExpression
					"GetGroupByURI:" + pURI, // id query
					true, // expand type
					selectable, // select List
					(short) 0);

			// The query filters by type only, so each result is compared against the requested URI
			// here. The first exact match wins.
			if ((null != foundedObjects) && (null != pURI)) {
				for (Object foundedObject : foundedObjects) {
					Map foundedMap = (Map) foundedObject;
					if (pURI.equals(foundedMap.get("attribute[Group URI]"))) {
						foundId = (String) foundedMap.get("physicalid");
						break;
					}
				}
			}
			if ((null == foundId) || (foundId.isEmpty())) {
				return null;
			}
			_log.debug("ID FOUND : " + foundId);

			// On a match, this instance is rebound to the found group and returned, so no new
			// object is built.
			_domainObject = new DomainObject(foundId);
			_domainObject.open(context);
			foundedGroup = this;

		} catch (Exception e) {
			// Any error is logged and gives null, the same result as "not found".
			_log.error("Erreur while searching for groups", e);
		}
		return foundedGroup;
	}

	/**
	 * Get the number of member of the current group
	 */
	public int getNumberOfMembers(final Context context) {
		int nb = 0;
		try {
			nb = _domainObject.getInfoList(context, "from[Group Member].to").size();
		} catch (FrameworkException e) {
			_log.error("Fail to get Members", e);
		}
		return nb;
	}

	/**
	 * Get all members of the current group
	 */
	public StringList getMembers(final Context context) {
		StringList result = new StringList();

		try {
			StringList sl1 = new StringList();
			sl1.add("name");
			// Person members are reached in one step over Group Member links. Names are returned
			// without duplicates.
			ExpansionIterator expIt = getExpansionIterator(context, "Group Member", DomainObject.TYPE_PERSON, sl1, null, false,
					true, (short) 1, null, null, (short) 0, (short) 0);
			if (null != expIt) {
				while (expIt.hasNext()) {
					RelationshipWithSelect relWithSelect = (RelationshipWithSelect) expIt.next();
					BusinessObjectWithSelect entry = relWithSelect.getTarget();
					if (null != entry) {
						String name = entry.getSelectData("name");
						if (!result.contains(name))
							result.add(name);
					}
				}
			}
			// A null iterator would fail here, and that error is outside the MatrixException
			// catch.
			expIt.close();
		} catch (MatrixException e) {
			_log.error("Fail to get Members", e);
		}
		return result;
	}

}
