/*
 * Creates and looks up a per-user Drive favorite node through MQL commands. Creation adds a
 * business object named after the owner, sets its last modifier, grants ownership to the current
 * person and links it to the owner's Person object by a Personal Favorite relationship. Lookup
 * expands that Person along the same relationship to find the node's physical id. Both paths
 * rebind the inherited domain object, so later inherited calls act on the created or found node,
 * and both return null instead of throwing.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of the interface to handle Favorite in Drive
 * 
 */
class X3DDriveFavoriteNode extends X3DDriveNode implements IX3DDriveFavoriteNode {

	private static XLogger	_log	= XLoggerFactory.getXLogger(X3DDriveFavoriteNode.class);


	/**
	 * @param objectId
	 *            Drive id of the favorite node
	 * @throws Exception
	 */
	public X3DDriveFavoriteNode(String objectId) throws Exception {
		super(objectId);
	}


	@Override
	public String create(Context context, String type, String name, String revision,
			String description, IX3DDriveFolder parent, String owner, Map<String, String> options) {
		// Only the owner is used; the type, name, revision, description, parent and options are
		// ignored, so an owner always gets the same name.
		return createInternal(context, owner);

	}

	private String createInternal(Context context, String owner) {
		_log.entry();
		String busType = "DriveFavoriteNode";
		String busName = owner + "_drvfav";
		String busPolicy = "Drive Favorite";
		String busVault = "eService Production";
		String command = "add bus $1 $2 $3 policy $4 vault $5 $6 $7 select $8 dump $9";
		String physicalid;
		String objId;
		try {
			// The revision is fixed to a dash, and selecting only the id with a pipe dump makes
			// the command output the new object's id.
			objId = MQLCommand.exec(context, command, new String[] { busType, busName, "-", busPolicy, busVault, "owner", owner, "id", "|" });
			// Id here is not the Physical id
			_domainObject = new DomainObject(objId);
			_domainObject.open(context);
			// Callers get this physical id, not objId.
			physicalid = getPhysicalId(context);

			Map attrs = new HashMap();
			attrs.put("Last Modifier", context.getUser());
			setAttributeValues(context, attrs);
			// Grant full ownership to the current user
			DomainAccess.createObjectOwnership(context, getObjectId(context), PersonUtil.getPersonObjectID(context), "all", "Multiple Ownership For Object");

			X3DDrivePerson person = new X3DDrivePerson("");
			person.getPerson(context, owner);
			// This link is what getFavoriteNode follows to find the node again.
			connect(context, "Personal Favorite", true, person);
			person.close(context);
		} catch (Exception e) {
			// Any failed step above is logged and reported to the caller as null.
			_log.error("Creation of FAVORITE folder has failed", e);
			_log.exit();
			return null;
		}

		_log.exit(physicalid);

		return physicalid;
	}

	public String getFavoriteNode(Context context, String personId) {
		String favoriteId = null;
		try {
			String value = MQLCommand
					.exec(context, "expand bus $1 $2 $3 to rel $4 select bus $5 dump $6", new String[] { "Person", personId, "-",
							"Personal Favorite", "physicalid", "|" });
			_log.debug("Get Favorite folder : " + value);
			if (null == value || value.isEmpty())
				return null;
			String[] resultPerUser = value.split("\\n");
			// An id is taken only when exactly one line comes back; zero or several matches give
			// null. For the line 'Person|x|-|id1', the last field 'id1' is the selected physical
			// id.
			if (resultPerUser.length == 1) {
				String[] objectDesc2 = resultPerUser[0].split("\\|");
				favoriteId = objectDesc2[objectDesc2.length - 1];
			}

			if (null == favoriteId) {
				return null;
			}
			// On success this instance now wraps the found favorite node.
			_domainObject = new DomainObject(favoriteId);
			_domainObject.open(context);
		} catch (Exception e) {
			_log.error("Fail at getFavoriteFolder", e);
			favoriteId = null;
		}
		_log.debug("Favorite ID is : " + favoriteId);
		return favoriteId;
	}



}
