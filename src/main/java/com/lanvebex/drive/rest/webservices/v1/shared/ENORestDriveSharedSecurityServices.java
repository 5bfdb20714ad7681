package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.drive.rest.model.ENODriveConfigServices;
import com.lanvebex.drive.rest.model.ENODriveServices;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Iterator;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Security class, this class check with the Shared guest Security by using
 * business objects. IsShareactivated is used to check if setting value set to
 * yes or no, if Yes, it returns true else returns False
 */
public class ENORestDriveSharedSecurityServices {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveSharedSecurityServices.class);

	/**
	 * Grants guest access to one object only when sharing by link is enabled, the object is in the
	 * Exists state, and the token's shared id is the object itself or one of its ancestors. Any
	 * failure reading the token or the object yields false.
	 */
	public static boolean checkSecurity(HttpServletRequest requestMCS, Context context, String physicalId, String token,
			String tenant) {
		boolean asShare = false;
		try {
			// Calling the isShareActivated to see if sharebylink set to Yes or to no
			if (isShareActivated(context) && hasExistsMaturity(context, physicalId)) {
				// Get the id from guest access token
				String idSharedObject = null;
				try {
					idSharedObject = ENORestDriveV1SharedContextUtil.getIdFromToken(requestMCS, context, token, tenant);
				} catch (Exception exception) {
					_trace.error(exception.toString());
					return false;
				}
				String objectId = getIdofSharedObject(requestMCS, context, idSharedObject, tenant, physicalId);
				asShare = null != objectId;
			}

		} catch (MatrixException e) {
			_trace.error(e.toString());
			return false;
		}

		return asShare;
	}

	/**
	 * state Exist check
	 * 
	 * @param context
	 * @param physicalId
	 * @throws MatrixException
	 */
	public static boolean hasExistsMaturity(Context context, String physicalId) throws MatrixException {

		IX3DDriveNode bo = X3DDriveFactoryService.getNodeFactory().getDriveNode(context,
				IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, physicalId);
		bo.open(context);
		String current = bo.getInfo(context, "current");

		// Exact, case-sensitive match, so any other state (or no state) denies access.
		boolean exist = "Exists".equals(current);

		bo.close(context);

		return exist;
	}

	public static boolean isShareActivated(Context context) {
		// Boolean.parseBoolean is true only for "true" in any case; a missing value or any other
		// text (including "yes") reads as false.
		return Boolean.parseBoolean(ENODriveConfigServices.getConfigProperty(context, "sharebylink"));
	}

	/**
	 * Checks that the object from the URL is the shared object itself or one of
	 * its descendants.
	 * 
	 * @param sharedId   Id of shared object which is extracted using getIdFromToken
	 *                   of contextutil
	 * @param physicalid Physical id from URL
	 * @return the shared id if the input is valid, null if invalid
	 */

	public static String getIdofSharedObject(HttpServletRequest request, Context context, String sharedId,
			String tenant, String physicalid) {
		try {
			String result = null;
			// A null shared id (e.g. token could not be read) means no access, and no database
			// work is done.
			if (null == sharedId) {
				return result;
			}
			// Direct match with the shared object avoids expanding its parents.
			if (physicalid.equals(sharedId)) {
				return physicalid;
			}
			// Opens a read transaction only when none is active, and aborts only the one it
			// opened, so a caller's transaction is left untouched.
			boolean implicitStartTransaction = !context.isTransactionActive();
			if (implicitStartTransaction) {
				context.start(false);
			}

			// add parent ids to a list
			StringList ids = getAllParentIds(context, physicalid);

			if (implicitStartTransaction) {
				context.abort();
			}
			if (!ids.contains(sharedId)) {
				return null;
			}

			return sharedId;
		} catch (Exception e) {
			// Any failure aborts the transaction and returns null, which callers treat as no
			// access.
			ENODriveServices.abortTransaction(context);
		}

		return null;
	}

	/**
	 * Returns all the ancestor of the given object.
	 * 
	 * @param physicalid "from" this id
	 * @return a list of ids of all the ancestor of this object
	 * @throws MatrixException
	 */
	private static StringList getAllParentIds(Context context, String physicalid) throws MatrixException {
		IX3DDriveNode node = X3DDriveFactoryService.getNodeFactory().getDriveNode(context,
				IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, physicalid);
		node.open(context);

		StringList ids = new StringList();
		StringList objectSelects = new StringList();
		ExpansionIterator ei;
		objectSelects.add("physicalid");
		try {
			ei = node.getParentIterator(context, objectSelects, null, (short) 0, null, null, (short) 0, (short) 0);

			if (null != ei) {
				while (ei.hasNext()) {
					RelationshipWithSelect relId = (RelationshipWithSelect) ei.next();

					BusinessObjectWithSelect currentObject = relId.getTarget();
					if (null != currentObject) {
						String id = currentObject.getSelectData("physicalid");
						// An ancestor can be reached along several paths; it is kept once.
						if (!ids.contains(id)) {
							ids.add(id);
						}
					}
				}
				ei.close();
			}
		} catch (Exception e) {

			// Expansion errors are only logged; the ids gathered so far are returned, so a partial
			// list can lead to denial.
			_trace.error(e.toString());
		}
		node.close(context);
		return ids;
	}

	/**
	 * List variant: true only if every id is the shared object or one of its descendants. An empty
	 * list gives true once sharing is enabled.
	 */
	public static boolean checkSecurity(HttpServletRequest requestMCS, Context context, StringList physicalIds,
			String token, String tenant) {
		boolean asShare = false;
		if (isShareActivated(context)) {
			try {
				// Get the id from guest access token
				String idSharedObject;
				idSharedObject = ENORestDriveV1SharedContextUtil.getIdFromToken(requestMCS, context, token, tenant);
				asShare = true;
				for (Iterator iterator = physicalIds.iterator(); iterator.hasNext();) {
					String physicalid = (String) iterator.next();
					// Once one id fails, short-circuit skips the lookups for the remaining ids.
					asShare = asShare
							&& null != getIdofSharedObject(requestMCS, context, idSharedObject, tenant, physicalid);
				}
			} catch (Exception exception) {

				_trace.error(exception.toString());
				return false;

			}
		}
		return asShare;
	}
}
