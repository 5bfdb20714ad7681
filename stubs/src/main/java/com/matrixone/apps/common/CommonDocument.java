// Stand-in for the host platform's document object (CommonDocument).
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;

/**
 * A document object, with the selects of its active file versions.
 */
public class CommonDocument extends DomainObject {

	/** Ids of the active file-version objects (connected by "Active Version"). */
	public static final String SELECT_ACTIVE_FILE_VERSION_ID = "from[Active Version].to.id";
	/** Revisions of the active file-version objects. */
	public static final String SELECT_ACTIVE_FILE_VERSION = "from[Active Version].to.revision";

	public CommonDocument(String objectId) {
		super(objectId);
	}
}
