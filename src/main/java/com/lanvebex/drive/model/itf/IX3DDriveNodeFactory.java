/*
 * Declares how callers get drive node objects by kind and id, either from the EX3DDriveTypeNode
 * enum or from a type string. It also gives user nodes, the MQL command helper and select lists.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.StringList;

public interface IX3DDriveNodeFactory extends IX3DDriveConstants {
	public enum EX3DDriveTypeNode {
		DRIVECONTENT,
		DRIVEFILE,
		DRIVEFOLDER,
		DRIVEROOTFOLDER,
		DRIVESHAREDWITHME,
		DRIVETRASH,
		DRIVEPERSON,
		DRIVEFILEITERATION,
		DRIVEGROUP,
		DRIVEFAVORITE
	}

	public abstract IX3DDriveNode getDriveNode(Context context, IX3DDriveNodeFactory.EX3DDriveTypeNode aType,
			String id);
	public abstract IX3DDriveNode getDriveNode(Context context, String type, String id);
	public IX3DDriveMQLCommand getMQLCommand();
	IX3DDriveUserNode getUserNode(Context context, String type,
			String id);

	/**
	 * Returns void, so whatever selects it contributes must go into the list passed in.
	 */
	void getSelects(StringList selects);
}
