/*
 * Abstract base for drive nodes that wrap a DomainObject. _getFromPhyID rebinds this same instance
 * to the object with a given physical id and opens it. getInfoList reads from whatever object is
 * bound at that moment, so it depends on a binding made beforehand.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class X3DDriveUserNode extends X3DDriveBO implements IX3DDriveUserNode {

	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveUserNode.class);

	public X3DDriveUserNode(String objectid) throws Exception {
		super(objectid);
	}

	public StringList getInfoList(Context context, String info) throws MatrixException {
		return _domainObject.getInfoList(context, info);
	}

	public IX3DDriveUserNode getFromPhyID(Context context, String physicalid) throws MatrixException {
		return _getFromPhyID(context, physicalid);
	}

	protected IX3DDriveUserNode _getFromPhyID(Context context, String physicalid) throws MatrixException {
		_log.debug("getFromPhyID : {}", physicalid);
		// A null id returns null and leaves the current binding unchanged.
		if (null == physicalid)
			return null;

		try {
			_domainObject = new DomainObject(physicalid);
		} catch (Exception e) {
			throw new MatrixException(e);
		}
		_domainObject.open(context);
		// The method returns this rather than a new node, so every holder of this instance sees
		// the rebinding.
		return this;
	}
}
