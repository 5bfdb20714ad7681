package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.ENOCS3DDriveUserSynchronization;
import com.lanvebex.ENOCsm.interfaces.X3DENOIUserBO;
import com.lanvebex.drive.model.itf.IX3DDriveUserNode;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Adapts a drive user node to the user BO interface; every lookup returns this same instance,
 * whose node state the lookup changes.
 */
public class X3DDriveUserBO implements X3DENOIUserBO {

	protected IX3DDriveUserNode _userNode;

	public X3DDriveUserBO(IX3DDriveUserNode iUserNode) {
		_userNode = iUserNode;
	}
	/**
	 * Get attribut value an type from Node
	 * @param iContext the session context
	 * @param iAttributes list of attributes
	 * @return Mape Attibut name/value and type/value
	 * @throws MatrixException the Exception
	 */
	public Map getInfo(Context iContext, StringList iAttributes) throws MatrixException {
		return _userNode.getInfo(iContext, iAttributes);
	}
	/**
	 * Get attribute string value from node
	 * @param iContext the session context
	 * @param iAttribute the attribute to read
	 * @return the attribute value
	 * @throws MatrixException the Exception
	 */
	public String getInfo(Context iContext, String iAttribute) throws MatrixException {
		return _userNode.getInfo(iContext, iAttribute);
	}
	
	/**
	 * Get attribute List of values from Node
	 * @param iContext the session context
	 * @param iAttribute the attribute to read
	 * @return the list of values
	 * @throws MatrixException the Exception
	 */
	public StringList getInfoList(Context iContext, String iAttribute) throws MatrixException {
		return _userNode.getInfoList(iContext, iAttribute);

	}

	/**
	 * Returns null when no user matches, else this wrapper now bound to the found node.
	 */
	public X3DENOIUserBO getFromID(Context iContext, String iPhysicalid) throws MatrixException {
		return ( null == _userNode.getFromPhyID(iContext, iPhysicalid) ? null : this );
	}

	public X3DENOIUserBO getPerson(Context iContext, String iPersonName) throws MatrixException {
		return ( null == _userNode.getFromID(iContext, iPersonName) ? null : this );
	}

	public X3DENOIUserBO getGroup(Context iContext, String iGroupName) throws MatrixException {
		return ( null == _userNode.getFromID(iContext, iGroupName) ? null : this );
	}

	/**
	 * Creates a pending user from the email and then loads it by the returned physical id.
	 */
	public X3DENOIUserBO synchroNewPendingUser(Context iContext, String iPassportEmail) throws MatrixException {
		String physicalid = ENOCS3DDriveUserSynchronization.createPendingUser(iContext, iPassportEmail);
		return getFromID(iContext, physicalid);
	}
}
