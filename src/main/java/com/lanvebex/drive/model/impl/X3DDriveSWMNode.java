/*
 * Builds the download audit record for a fixed "Shared With Me" folder node, in which the current
 * user is named as both the downloader and the owner.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class X3DDriveSWMNode extends X3DDriveNode implements IX3DDriveFolder {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveSWMNode.class);

	public X3DDriveSWMNode(String objectid) throws Exception {
		super(objectid);
	}

	public String getUniqueTitle(Context context, String title) throws MatrixException {
		return null;
	}

	@Override
	public Map<String, Object> getDownloadAuditInfo(Context context, boolean expand) throws MatrixException {
		// The downloaded-data entries are fixed values, so every call reports the same folder id,
		// label and type whatever object this node wraps.
		Map<String, Object> auditInfo = new HashMap<>();
		auditInfo.put("downloadeddata_id", "sharedwithme");
		auditInfo.put("downloadeddata_label", "Shared With Me");
		auditInfo.put("downloadeddata_type", "DriveFolder");
		String currentUser = context.getUser();
		IX3DDrivePerson person;
		// The id starts empty so that, if the person lookup fails, the map still gets an empty
		// string and not null. The failure is logged and the record is still returned.
		String personid = "";
		try {
			person = new X3DDrivePerson("");
			person.getPerson(context, currentUser);
			personid = person.getInfo(context, "attribute[PersonUniqueID]");
		} catch (Exception e) {
			_log.error("No Person found", e);
		}
		auditInfo.put("downloader_id", personid);
		auditInfo.put("downloader_label", currentUser);
		// The owner entries reuse the downloader's values because the folder has no owner of its
		// own.
		auditInfo.put("ownedby_id", personid);
		auditInfo.put("ownedby_label", currentUser);
		auditInfo.put("expand", expand);
		return auditInfo;
	}
}
