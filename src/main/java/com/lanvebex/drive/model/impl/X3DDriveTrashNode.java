/*
 * Creates and finds the one trash folder that belongs to a person. create passes only the owner id
 * to createInternal, which makes a DriveFolder, sets its last modifier, grants ownership and links
 * it to the Person through a "Personal Trash Folder" relationship. getTrashNode finds that folder
 * by expanding from the Person and binds this node to it. Both methods log any failure and return
 * null.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class X3DDriveTrashNode extends X3DDriveNode implements IX3DDriveTrashNode {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveTrashNode.class);

	public X3DDriveTrashNode(String personid) throws Exception {
		super(personid);
	}

	@Override
	public String create(Context context, String otype, String oname, String orevision, String odescription, IX3DDriveFolder parent, String ownerId, Map<String, String> data) {
		// Type, name, revision, description, parent and data are ignored, and the folder's
		// identity comes only from ownerId.
		return createInternal(context, ownerId);
	}

	private String createInternal(Context context, String personId) {
		_log.entry();

		String otype = "DriveFolder";
		String odescription = "Drive Trash Folder";
		String ovault = "eService Production";
		// The name is derived from the person id, for example "abc" gives "abc_drvtrsh" at
		// revision "0", so each person id maps to one trash name.
		String oname = personId + "_drvtrsh";
		String physicalid = null;
		try {
			this.create(context, otype, oname, "0", odescription, ovault, null, personId, "Trash");

			// The physical id is read right after creation because it is this method's result.
			physicalid = this.getPhysicalId(context);
			Map<String, String> fields = new HashMap<>();
			fields.put("Last Modifier", context.getUser());
			setAttributeValues(context, fields);


			// The context user's person object is given "all" access to the new folder.
			DomainAccess.createObjectOwnership(context, getObjectId(context), PersonUtil.getPersonObjectID(context), "all", "Multiple Ownership For Object");

			IX3DDrivePerson person = new X3DDrivePerson("");
			person.getPerson(context, personId);

			this.connect(context, "Personal Trash Folder", true, (X3DDrivePerson) person);
			person.close(context);

		} catch (Exception e) {
			_log.error("Creation of trash folder has failed", e);
			_log.exit();
			return null;
		}
		_log.exit(physicalid);
		return physicalid;
	}

	public String getTrashNode(Context context, String personId) {
			String id = null;
			try {
				String relObjs = MQLCommand.exec(context, "expand bus $1 $2 $3 to rel $4 select bus $5 dump $6", new String[]{"Person", personId, "-", "Personal Trash Folder", "physicalid", "|"});
				_log.debug("Get Trahs folder : " + relObjs);
				if (null != relObjs && !relObjs.isEmpty()) {
					String[] relObjectList = relObjs.split("\\n");
					// Only exactly one result line is accepted. With zero or several linked
					// folders, id stays null and the method returns null.
					if (relObjectList.length == 1) {
						String[] objectAttr = relObjectList[0].split("\\|");
						// The selected physicalid is the last "|"-separated field on the line.
						id = objectAttr[objectAttr.length - 1];
					}
				}
				if (null == id)
					return null;

				// The found folder is opened into _domainObject, so this node then represents the
				// trash folder.
				_domainObject = new DomainObject(id);
				_domainObject.open(context);

			} catch (Exception e) {
				_log.error("Fail at getTrashFolder", e);
				id = null;
			}
			_log.debug("Trash ID is : " + id);
		return id;
	}
}
