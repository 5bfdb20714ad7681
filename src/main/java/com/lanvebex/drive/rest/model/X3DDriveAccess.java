/*
 * Manages one user's or group's share on a drive content object: reading its access right,
 * granting or changing it, and revoking it, each followed by notifications. get resolves the
 * target user into _user and reads the Access attribute of the matching Sharing Access
 * relationship into _accessright. add, edit and remove first run get. They then expand the content
 * into a set of physical ids, apply the change through the access-rights authoring services and
 * commit, and send notifications only after the commit. getJson reads the instance state these
 * calls fill in, so get or setInformations must have run before it.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.ENOCsm.interfaces.X3DENOIUser;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveUserNode;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.lanvebex.enocommon.services.ENOCommonUserWrapper;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
 * Holds one share: the user or group it targets, their access right and the actions computed for
 * them; the REST layer fills it through get, add, edit or remove and serialises it with getJson.
 */
@SuppressWarnings("unchecked")
public class X3DDriveAccess implements X3DENOIRest {
	/**
	 * Target of the share, a person or a group; null until get or setInformations creates it.
	 */
	protected X3DENOIUser			_user;
	/**
	 * Access right of the target on the content, read by getAccessRight or set from the request in
	 * add and edit.
	 */
	protected EAccessRight			_accessright;
	/**
	 * Action names mapped to whether they are allowed; only true entries reach the JSON, and the
	 * map stays empty unless getActions runs.
	 */
	protected Map<String, Boolean>	_actions;
	/**
	 * Expansion mode taken from the request's expand value; "false" (any case) shares only the
	 * given object, any other value asks getShareObjects to expand it.
	 */
	String							_expandMode;
	protected Context				_context;
	protected static XLogger		_log	= XLoggerFactory.getXLogger(X3DDriveAccess.class);

	/**
	 * Starts with no user, no access, no actions and no expansion, so a bare instance cannot be
	 * serialised until a user is set.
	 */
	public X3DDriveAccess(final Context context) {
		_context = context;
		_user = null;
		_accessright = EAccessRight.none;
		_actions = new HashMap<>();
		_expandMode = "false";
	}


	public JsonObjectBuilder getJson() {
		// Serialises with no expansion keys and without the user's own actions.
		return this.getJson(new StringList(), false);
	}

	@Override
	public JsonObjectBuilder getJson(final StringList expand, final boolean addAction) {
		// The user's JSON is the base object, so _user must already be set or this call fails.
		final JsonObjectBuilder jsonResult = _user.getJson(expand, addAction);
		jsonResult.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));
		// The actions array is left out entirely when getActions never ran, rather than written as
		// an empty array.
		if (!_actions.isEmpty()) {
			final JsonArrayBuilder jsonActions = Json.createArrayBuilder();
			// Only actions mapped to true are listed; for example {share.edit=false,
			// share.remove=true} gives ["share.remove"].
			_actions.forEach((k, v) -> {
				if (v) {
					jsonActions.add(k);
				}
			});
			jsonResult.add("actions", jsonActions);
		}
		return jsonResult;
	}


	public void setInformations(final Map<String, Object> values) {
		// Missing accessright falls back to none; the user is created only once and later calls
		// keep the existing one.
		_accessright = (EAccessRight) values.getOrDefault("accessright", EAccessRight.none);
		if (null == _user) {
			_user = ENOModelCommonServices.createUser(_context, values);
		}
	}

	/**********************************************************************************************************/
	/************************************* Common processing **************************************************/
	/**********************************************************************************************************/

	public X3DENOIJsonObj get(final Map<String, Object> values) throws MatrixException {
		// Empty strings are the defaults for any key the caller leaves out of values.
		String physicalid = "", type = "", boIdentifierId = "";
		HttpServletRequest request = null;
		IX3DDriveUserNode node = null;
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			final String key = entry.getKey();
			if ("physicalid".equals(key)) {
				physicalid = (String) entry.getValue();
			}
			else if ("type".equals(key)) {
				type = (String) entry.getValue();
			}
			else if ("bo.physicalid".equals(key)) {
				boIdentifierId = (String) entry.getValue();
			}
			else if ("request".equals(key)) {
				request = (HttpServletRequest) entry.getValue();
			}
			else if ("DriveNode".equals(key)) {
				node = (IX3DDriveUserNode) entry.getValue();
			}
		}
		final IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
		// remove passes a ready user node under DriveNode; otherwise the node is looked up from
		// type and physicalid.
		if (null == node) {
			node = factory.getUserNode(_context, type, physicalid);
		}
		final X3DDriveUserBO user = new X3DDriveUserBO(node);
		// The caller's map is changed here: createUser reads userbo and user_wrapper from it, so
		// they must be stored before that call.
		values.put("userbo", user);
		values.put("user_wrapper", new ENOCommonUserWrapper(_context, request, _context.getTenant()));
		boolean pushContext = false;
		try {
			// A transaction is opened and later committed only when none is active; in remove the
			// caller's transaction is already running, so here it is neither committed nor
			// aborted.
			pushContext = !_context.isTransactionActive();
			if (pushContext) {
				_context.start(false);
			}
			_user = ENOModelCommonServices.createUser(_context, values);
			// A null result means the user could not be loaded; the method then returns null and
			// leaves _accessright as it was.
			if (null == _user.get(_context, values)) {
				if (pushContext) {
					ENODriveServices.abortTransaction(_context);
				}
				return null;
			}

			// bo.physicalid names the content whose Sharing Access relationships are read for this
			// user.
			final IX3DDriveNode driveNode = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, boIdentifierId);
			driveNode.open(_context);
			// Fills _accessright from the relationship between the content and this user.
			getAccessRight(type, driveNode);
			if (pushContext) {
				_context.commit();
			}
		}
		catch (final MatrixException e) {
			if (pushContext) {
				ENODriveServices.abortTransaction(_context);
			}
			// The transaction is aborted only if it was opened here, and the exception is rethrown
			// unchanged.
			throw e;
		}
		return this;
	}


	private void getAccessRight(final String type, final IX3DDriveNode node) throws MatrixException {
		final String relPattern = "Sharing Access";
		final String objPattern = type;
		final String relSelect = "attribute[Access]";
		final StringList objSelectList = new StringList();
		final StringList relSelectList = new StringList();
		relSelectList.add(relSelect);
		final boolean getTo = true;
		final boolean getFrom = false;
		final short recurseToLevel = 1;
		final short recurseFromLevel = 1;
		final short objectLimit = 1;
		// Narrows the expansion to the object whose physicalid is the target user's, with at most
		// one object returned.
		final String objWhereExp = "physicalid" + "=='" + _user.getPhysicalID() + "'";
		final String relWhereExp = "";
		final ExpansionIterator itr = node.getExpansionIterator(_context, relPattern, objPattern, objSelectList, relSelectList, getTo, getFrom, recurseToLevel, objWhereExp, relWhereExp, recurseFromLevel, objectLimit);
		// Reset before reading, so with no matching relationship the result is none.
		_accessright = com.lanvebex.accessrights.model.itf.EAccessRight.none;
		while (itr.hasNext()) {
			final RelationshipWithSelect rws = (RelationshipWithSelect) itr.next();
			final BusinessObjectWithSelect bows = rws.getTarget();
			// Only the first relationship that yields a right other than none is kept; later ones
			// are ignored once _accessright has changed.
			if ((EAccessRight.none.equals(_accessright)) && (null != rws) && (null != bows)) {
				// The Access attribute text is converted to the enum; a value that converts to
				// none lets a later relationship be used.
				_accessright = EAccessRight.fromString(rws.getSelectData(relSelect));
			}
		}
		itr.close();
	}

	/**********************************************************************************************************/
	/********************************** Post processing*********************************************************/
	/**********************************************************************************************************/
	public String add(final Map<String, Object> values) throws MatrixException {
		// Returns the target's physical id after a share, or null when nothing is shared: no
		// access right, no object id, or the target owns the object.
		String boid = "";
		HttpServletRequest request = null;
		String message = "";
		boolean withactions = false;
		String lastmodifier = null;
		EAccessRight accessright = EAccessRight.none;
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			final String key = entry.getKey();
			if ("bo.physicalid".equals(key)) {
				boid = (String) entry.getValue();
			}
			else if ("expand".equals(key)) {
				// Stored on the instance, so the expansion mode persists for later calls on this
				// object.
				_expandMode = (String) entry.getValue();
			}
			else if ("accessright".equals(key)) {
				accessright = ENODriveServices.getAccessRightFromString((String) entry.getValue());
			}
			else if ("message".equals(key)) {
				message = (String) entry.getValue();
			}
			else if ("withactions".equals(key)) {
				// Any case of "true" turns on the action computation.
				withactions = "TRUE".equalsIgnoreCase((String) entry.getValue());
			}
			else if ("request".equals(key)) {
				request = (HttpServletRequest) entry.getValue();
			}
			else if ("lastmodifier".equals(key)) {
				lastmodifier = (String) entry.getValue();
			}
		}

		// A share needs both a right other than none and a non-empty object id; otherwise null is
		// returned with no change.
		if ((accessright != EAccessRight.none) && (null != boid) && !boid.isEmpty()) {
			// Passed to createUser through values, so the user lookup in get also considers
			// pending users.
			values.put("withpending", true);
			// Resolves the target into _user; get's own transaction, if any, is committed before
			// the node below is read.
			this.get(values);
			final IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
			final IX3DDriveNode node = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, boid);
			node.open(_context);
			// Everyone with access is read before the share so they can get the share.update
			// notification afterwards.
			final StringList permission = node.getAllUserWithAccess(_context);
			final String owner = node.getInfo(_context, "owner");
			final String cadName = node.getInfo(_context, "attribute[Title]");
			// Ends any transaction still open so that the share below runs in a fresh update
			// transaction.
			if (_context.isTransactionActive()) {
				_context.commit();
			}
			_log.debug("Do the share");
			try {
				final String currentUserID = _user.getID();
				// Sharing with the object's owner is a no-op; null is returned before any
				// transaction starts.
				final boolean isCurrentUserOwner = owner.equalsIgnoreCase(currentUserID);
				EAccessRight rightAfterCommit = EAccessRight.none;
				if (isCurrentUserOwner) {
					return null;
				}
				// Update transaction for the share; every exception path below aborts it.
				_context.start(true);
				// The requested right replaces the one read by get, so shareObjects and the
				// notifications use the new right; getShareObjects then returns the ids to share,
				// which shareObjects shares in the request's session.
				_accessright = accessright;
				// First do the share
				final List<String> physicalIds = getShareObjects(boid, cadName, _expandMode);
				/* Response for Sharing users/Groups by object(s) ID(s) */
				shareObjects(physicalIds, request.getSession());
				/* Response end */
				_log.debug("Share is done");

				// The effective right is computed inside the transaction, before commit, and
				// passed to getActions later.
				if (withactions) {
					rightAfterCommit = ENODriveServices.getCalculatedAccessRight(_context, node);
				}
				_context.commit();
				_log.debug("Commit is done");
				// Notifications go out only after the commit; a notification failure cannot roll
				// back the share.
				sendNotification(false, node, _accessright, message);
				// Send system notifications
				final StringList persons = new StringList();
				final StringList groups = new StringList();
				// The target goes to the persons list when its type is Person and to the groups
				// list otherwise.
				if ("Person".equals(_user.getType())) {
					persons.add(currentUserID);
				}
				else {
					groups.add(currentUserID);
				}

				// For each shared id, the target gets share.create with the message, and the users
				// from the earlier access list get share.update without it.
				for (final String pid : physicalIds) {
					// Send notification to only the new user(add)
					sendSystemNotif(persons, groups, pid, "share.create", message, lastmodifier);
					// Send notification to all the users having access (update)
					sendSystemNotif(permission, null, pid, "share.update", null, lastmodifier);
				}

				// Reloads the target so the returned physical id and any later JSON reflect the
				// committed share.
				_user.get(_context, new HashMap<>());
				if (withactions) {
					// Actions depend on whether the current session user, not the target, owns the
					// object.
					getActions(rightAfterCommit, _context.getUser().equalsIgnoreCase(owner));
				}
				node.close(_context);
			}
			catch (final XDriveCADException e) {
				// XDriveCADException is rethrown as is; any other exception is wrapped in a
				// MatrixException; both abort first.
				_log.error("Fail to share", e);
				_context.abort();
				throw e;
			}
			catch (final Exception e) {
				_log.error("Fail to share", e);
				_context.abort();
				throw new MatrixException(e);
			}
			return _user.getPhysicalID();
		}

		return null;
	}


	private void shareObjects(final List<String> physicalIds, final HttpSession session) throws Exception {
		// The authoring services are obtained from the HTTP session, so a request must accompany
		// add, edit and remove.
		final IAccessRightsAuthoringServices services = AccessRightsServicesProvider.getAccessRightsAuthoringServices(session);
		final List<String> userIds = new ArrayList<>();
		final String userType = _user.getType();
		// Groups are shared by their ID and persons by their physical id; a target of any other
		// type is not shared at all.
		if (ENODriveConstants.TYPE_GROUP.equals(userType)) {
			userIds.add(_user.getID());
			for (final String physicalId : physicalIds) {
				services.shareObjectWithGroups(_context, physicalId, userIds, _accessright);
			}
		}
		else {
			if ("Person".equals(userType)) {
				userIds.add(_user.getPhysicalID());
				for (final String physicalId : physicalIds) {
					services.shareObject(_context, physicalId, userIds, _accessright);
				}
			}
		}
	}


	public boolean edit(final Map<String, Object> values) throws MatrixException {
		// Returns true when the share was changed, false when no access right or object id was
		// given.
		String boid = "";
		HttpServletRequest request = null;
		String message = "";
		boolean withactions = false;
		String lastmodifier = null;
		EAccessRight accessright = EAccessRight.none;
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			final String key = entry.getKey();
			if ("bo.physicalid".equals(key)) {
				boid = (String) entry.getValue();
			}
			else if ("expand".equals(key)) {
				_expandMode = (String) entry.getValue();
			}
			else if ("accessright".equals(key)) {
				accessright = ENODriveServices.getAccessRightFromString((String) entry.getValue());
			}
			else if ("message".equals(key)) {
				message = (String) entry.getValue();
			}
			else if ("withactions".equals(key)) {
				withactions = "TRUE".equalsIgnoreCase((String) entry.getValue());
			}
			else if ("request".equals(key)) {
				request = (HttpServletRequest) entry.getValue();
			}
			else if ("lastmodifier".equals(key)) {
				lastmodifier = (String) entry.getValue();
			}
		}

		if ((accessright != EAccessRight.none) && (null != boid) && !boid.isEmpty()) {
			// Unlike add, pending users are not included in the lookup of the target.
			values.put("withpending", false);
			// get commits its own transaction here, since none is open before the update
			// transaction starts below.
			this.get(values);
			try {
				final IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
				// Unlike add, there is no owner check, so the owner's own share can be edited.
				final IX3DDriveNode node = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, boid);
				_context.start(true);
				node.open(_context);
				final String cadName = node.getInfo(_context, "attribute[Title]");
				EAccessRight rightAfterCommit = EAccessRight.none;
				String type = "";
				_accessright = accessright;
				// First do the share
				final List<String> physicalIds = getShareObjects(boid, cadName, _expandMode);
				/* Response for Sharing users/Groups by object(s) ID(s) */
				shareObjects(physicalIds, request.getSession());
				/* Response end */


				if (withactions) {
					// Actions are computed inside the transaction, before commit, from the
					// recalculated effective right.
					final String owner = node.getInfo(_context, "owner");
					final boolean isCurrentUserOwner = _context.getUser().equalsIgnoreCase(owner);
					rightAfterCommit = ENODriveServices.getCalculatedAccessRight(_context, node);
					getActions(rightAfterCommit, isCurrentUserOwner);
				}
				// The type decides whether the owner's changed-access notice describes a drive
				// file.
				type = node.getInfo(_context, "type");
				// Send notification if necessary

				final String owner = node.getInfo(_context, "owner");
				_context.commit();
				// After commit the target gets a change-access message naming the new right, and
				// the owner gets a changed-access notice unless the session user is the owner.
				sendNotification(true, node, _accessright, message);
				sendChangedAccessNotificationToOwner(owner, cadName, boid, "DriveFile".equalsIgnoreCase(type));
				final String currentUserID = _user.getID();
				// Send system notifications
				final StringList persons = new StringList();
				final StringList groups = new StringList();
				if ("Person".equals(_user.getType())) {
					persons.add(currentUserID);
				}
				else {
					groups.add(currentUserID);
				}
				// The session user is added to the persons list, so the actor also gets the
				// share.modify notification.
				persons.add(_context.getUser());

				for (final String pid : physicalIds) {
					sendSystemNotif(persons, groups, pid, "share.modify", message, lastmodifier);
				}

				node.close(_context);
			}
			catch (final XDriveCADException e) {
				_log.error("Fail to share", e);
				_context.abort();
				throw e;
			}
			catch (final Exception e) {
				_log.error("Fail to share", e);
				_context.abort();
				throw new MatrixException(e);
			}
			return true;
		}
		return false;
	}

	public boolean remove(final Map<String, Object> values) throws MatrixException {
		// Without a physicalid the session user removes the object from their own drive; with one,
		// that user or group loses its share.
		String boid = "", physicalid = "";
		HttpServletRequest request = null;
		String lastmodifier = null;
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			final String key = entry.getKey();
			if ("bo.physicalid".equals(key)) {
				boid = (String) entry.getValue();
			}
			else if ("physicalid".equals(key)) {
				physicalid = (String) entry.getValue();
			}
			else if ("expand".equals(key)) {
				_expandMode = (String) entry.getValue();
			}
			else if ("request".equals(key)) {
				request = (HttpServletRequest) entry.getValue();
			}
			else if ("lastmodifier".equals(key)) {
				lastmodifier = (String) entry.getValue();
			}
		}
		// With no object id nothing is removed and false is returned before any transaction
		// starts.
		if (boid.isEmpty()) {
			return false;
		}
		try {
			Map<String, StringList> removedMap = null;
			final IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
			final IX3DDriveNode node = factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, boid);
			IX3DDriveUserNode objUser = null;
			// The transaction is started before get, so get reuses it and every early return below
			// must abort it here.
			_context.start(true);
			if (null == node) {
				ENODriveServices.abortTransaction(_context);
				return false;
			}
			node.open(_context);
			String type = null;
			boolean bSendSystemNotification = true;
			// The session user is loaded as a Person and share.update is not sent to others in
			// this case.
			if (physicalid.isEmpty()) {
				type = "Person";
				bSendSystemNotification = false;
				objUser = factory.getUserNode(_context, type, physicalid);
				objUser.getFromID(_context, _context.getUser());
				physicalid = objUser.getPhysicalId(_context);
				/* Share Direct check before removing an object from "My Drive" */
				if (!isShareDirect(objUser, node)) {
					ENODriveServices.abortTransaction(_context);
					return false;
				}
			}
			else {
				// With an explicit id, the type is read from the stored object instead of being
				// given by the caller.
				objUser = factory.getUserNode(_context, null, physicalid);
				objUser.open(_context);
				type = objUser.getInfo(_context, "type");
			}
			// These entries make get reuse objUser and load the same target instead of looking it
			// up again.
			values.put("DriveNode", objUser);
			values.put("type", type);
			values.put("physicalid", physicalid);
			// A target that cannot be loaded ends the call with false and the transaction aborted.
			if (null == this.get(values)) {
				ENODriveServices.abortTransaction(_context);
				return false;
			}
			// Users with access are read before the unshare so they can still get share.update
			// afterwards.
			final StringList permission = node.getAllUserWithAccess(_context);

			// The content is expanded the same way as for sharing, so the revoke covers the same
			// set of ids.
			final List<String> physicalIds = getShareObjects(boid, node.getInfo(_context, "attribute[Title]"), _expandMode);

			/* Response for Removing Sharing users/Groups by object(s) ID(s) */
			removedMap = unshareObjects(physicalIds, objUser, request.getSession());
			/* Response end */

			_context.commit();

			// All notifications below come after the commit and each one logs and swallows its own
			// failure.
			final String currentUserID = _user.getID();
			// Send system notifications
			final StringList persons = new StringList();
			final StringList groups = new StringList();
			if ("Person".equals(_user.getType())) {
				persons.add(currentUserID);
			}
			else {
				groups.add(currentUserID);
			}

			for (final String pid : physicalIds) {
				// share.remove goes to the removed target; share.update goes to the users with
				// access only when another user was removed.
				sendSystemNotif(persons, groups, pid, "share.remove", null, lastmodifier);
				// Send notification to all the users having access (update)
				if (bSendSystemNotification) {
					sendSystemNotif(permission, null, pid, "share.update", null, lastmodifier);
				}
			}
			// Copied to a final local so the lambda below can read it.
			final String finalLastModifier = lastmodifier;
			// Each user taken off a drive by removeAllFromDrive gets removedfrommydrive for that
			// object.
			removedMap.forEach((pid, users) -> {
				sendSystemNotif(users, null, pid, "removedfrommydrive", null, finalLastModifier);
			});

			// Both nodes are closed only on success; the catch blocks abort without closing them.
			objUser.close(_context);
			node.close(_context);
		}
		catch (final XDriveCADException e) {
			_log.error("Fail to share", e);
			_context.abort();
			throw e;
		}
		catch (final Exception e) {
			_log.error("Fail to share", e);
			_context.abort();
			throw new MatrixException(e);
		}
		return true;
	}

	/* This Functions do Share direct check */
	private boolean isShareDirect(final IX3DDriveUserNode objUser, final IX3DDriveNode node)
	{
		// Starts false, so an expansion with no Person at the first level, or one that fails,
		// reports no direct share.
		boolean isShareDirect = false;
		// Both the object and relationship patterns list group proxies and persons, so the walk
		// can reach a group and then its members.
		final String strTypePattern = "Group Proxy" + "," + "Person";
		final String strRelPattern = "Sharing Access" + "," + "Group Member";

		final StringList objSelects  = new StringList(2);
		objSelects.add("type");
		objSelects.add("name");

		try {
			// The where clause keeps every non-Person object and only the Person named like
			// objUser, so no other person is returned.
			final StringBuilder where = new StringBuilder("type");
			where.append("!=");
			where.append("Person");
			where.append(" || ");
			where.append("name");
			where.append("==");
			where.append("'");
			where.append(objUser.getInfo(_context, "name"));
			where.append("'");
			final String whereClause = where.toString();
			// Two levels: level 1 is who the object is shared with, level 2 the members of a
			// shared group.
			short nLevel = 2;
			// The walk follows the from side only, with no relationship selects, where clause or
			// limits besides the two-level depth.
			final ExpansionIterator itr = node.getExpansionIterator(_context, strRelPattern , strTypePattern,  objSelects, null, false, true, nLevel, whereClause, null, (short) 0, (short)0);

			if(itr != null)
			{
				while (itr.hasNext())
				{
					// Example: shared with a group that contains the user gives a level-2 row and
					// false; shared with the user alone gives a level-1 Person row and true.
					final RelationshipWithSelect relChildWithSel = (RelationshipWithSelect) itr.next();
					System.out.println("LEVEL "  + relChildWithSel.getLevel());
					// Reached through a group membership, so the share is not direct
					if(relChildWithSel.getLevel() == 2)
					{
						// A level-2 row stops the walk at once and the result is false, even if a
						// direct Person row came before it.
						isShareDirect = false;
						break;
					}
					final BusinessObjectWithSelect bosChild = relChildWithSel.getTarget();
					final String Type = bosChild.getSelectData("type");
					final String Name = bosChild.getSelectData("name");
					System.out.println(Type + " " + Name);
					// A level-1 Person can only be objUser because of the where clause.
					if("Person".equals(Type))
					{
						isShareDirect = true;
					}
				}
				itr.close();

			}
		} catch (final MatrixException e)
		{
			// A query failure is logged and treated as no direct share, so remove ends without
			// unsharing.
			_log.error("Fail to get share direct", e);
			isShareDirect = false;
		}

		System.out.println("ISSHAREDIRECT " + isShareDirect);
		return isShareDirect;
	}

	private Map<String, StringList> unshareObjects(final List<String> physicalIds, final IX3DDriveUserNode objUser,
			final HttpSession session) throws Exception {
		// Revokes the share of a group by ID or of a person by physical id on each object, then
		// clears drives.
		final IAccessRightsAuthoringServices services = AccessRightsServicesProvider.getAccessRightsAuthoringServices(session);
		final List<String> userIds = new ArrayList<>();
		final String userType = _user.getType();

		if (ENODriveConstants.TYPE_GROUP.equals(userType)) {
			userIds.add(_user.getID());
			for (final String physicalId : physicalIds) {
				services.unshareObjectWithGroups(_context, physicalId, userIds);
			}
		}
		else if ("Person".equals(userType)) {
			userIds.add(_user.getPhysicalID());
			for (final String physicalId : physicalIds) {
				services.unshareObject(_context, physicalId, userIds);
			}
		}
		// Runs for any target type, after the revoke, so the access it reads already reflects the
		// removal.
		return removeAllFromDrive(physicalIds, objUser);
	}

	/**
	 * Returns a list of distinct physical ids in no set order, always containing at least the root
	 * id when no expansion is done.
	 */
	@SuppressWarnings("rawtypes")
	private List<String> getShareObjects(final String cadPhysicalID, final String cadName, final String expandMode) throws Exception {
		final Collection<String> bset = new HashSet<>();

		// Any expand value other than "false", in any case, turns on CAD expansion.
		if (!"false".equalsIgnoreCase(expandMode)) {
			try {
				final X3DDriveCADServices services = new X3DDriveCADServices(new ENOCSSearchServices(_context));
				// The first element of the expansion result is a map whose values are entries
				// keyed by node physical id; the HashSet drops repeated ids.
				final HashMap tempMap = (HashMap) services.expandCADFile(cadPhysicalID, cadName, _expandMode)[0];
				for (final Object value : tempMap.values()) {
					final Map.Entry mapEntry = (Map.Entry) value;
					final String strNodePhysicalId = (String) mapEntry.getKey();
					bset.add(strNodePhysicalId);
				}
			} catch (final XDriveCADException e) {
				// A CAD error is rethrown, while any other expansion failure falls back to sharing
				// only the root object.
				throw e;
			} catch (final Exception e) {
				bset.add(cadPhysicalID);
			}
		} else {
			bset.add(cadPhysicalID);
		}
		return new ArrayList<>(bset);
	}


	/**
	 * Fills _actions from the effective right and ownership; every key below is written each time,
	 * so older values are overwritten.
	 */
	public void getActions(final EAccessRight accessright, final boolean isOwner) {
		// if this user is the current user or current user is the owner
		final boolean isMyDrive = _context.getUser().equalsIgnoreCase(_user.getID());
		// Rights to manage shares come from owning the object or having edit_share or read_share.
		final boolean bHaveEditSharedAccess = isOwner || (accessright == EAccessRight.edit_share) || (accessright == EAccessRight.read_share);
		// Tells whether the target itself holds a right that allows resharing.
		final boolean bHaveEditSharedRight = ((_accessright == EAccessRight.edit_share) || (_accessright == EAccessRight.read_share));
		// Example: an owner viewing a target with edit_share gets reShare false and, if not their
		// own drive, notReShare true; with any other right reShare is true.
		final boolean bHaveReShareRight = (isOwner && !bHaveEditSharedRight);
		boolean editShare = false;
		boolean readShare = false;
		boolean reShare = bHaveReShareRight;
		boolean notReShare = false;
		boolean remove = false;

		// On the session user's own entry only removal is offered, besides reShare and transfer of
		// ownership.
		if (isMyDrive) {
			// User whose drive is looks for himself so remove
			remove = true;
		}
		else if (bHaveEditSharedAccess) {
			// Both checks compare enum ordinals with 3, so the order of EAccessRight values
			// decides them; editShare needs the target below 3 and readShare at or above 3.
			editShare = ((accessright.ordinal() >= 3) && (_accessright.ordinal() < 3));
			readShare = ((accessright.ordinal() >= 3) && (_accessright.ordinal() >= 3));
			notReShare = (isOwner && bHaveEditSharedRight);
			remove = bHaveEditSharedAccess;
		}

		_actions.put("share.edit", editShare);
		_actions.put("share.read", readShare);
		_actions.put("share.reshare", reShare);
		_actions.put("share.noreshare", notReShare);
		_actions.put("share.remove", remove);
		// Ownership can be moved only by the owner and only to a Person.
		_actions.put("transferownership", (isOwner && "Person".equalsIgnoreCase(_user.getType())));
	}

	/**
	 * For each member of objUser that has no access left on an object, takes the object off that
	 * member's drive and returns the members removed per object id.
	 */
	private Map<String, StringList> removeAllFromDrive(final List<String> physicalIds, final IX3DDriveUserNode objUser) throws Exception{
		final Map<String, StringList> removedUserList = new HashMap<>();
		// The pushed context is popped on both the success and the error path.
		ContextUtil.pushContext(_context);

		try {
			final StringList users = objUser.getMembers(_context);
			if (users.size() > 0) {
				// Each physical id will have a list of user to remove
				final Map<String, StringList> removeList = new HashMap<>();
				final IAccessRightsNavigationServices service = AccessRightsServicesProvider.getAccessRightsNavigationServices();
				for (final Iterator iterator = users.iterator(); iterator.hasNext();) {
					final String user = (String) iterator.next();
					// The rights list lines up with physicalIds by index, so entry i is the
					// member's right on physicalIds[i].
					final List<EAccessRight> ars = service.getSharingAccess(_context, user, physicalIds);
					for (int i = 0; i < physicalIds.size(); i++) {
						final EAccessRight right = ars.get(i);
						final String pid = physicalIds.get(i);
						// A missing or none right marks the member for removal from that object's
						// drive.
						if ((null == right) || (EAccessRight.none.equals(right))) {
							StringList usersToRemove = removeList.getOrDefault(pid, new StringList());
							usersToRemove.add(user);
							removeList.put(pid, usersToRemove);
						}
					}
				}
				if (!removeList.isEmpty()) {
					final IX3DDriveNodeFactory dfactory = X3DDriveFactoryService.getNodeFactory();
					for (final String pid : removeList.keySet()) {
						final StringList usersToFlush = removeList.get(pid);
						if ((null != usersToFlush) && !usersToFlush.isEmpty()) {
							final IX3DDriveNode node = dfactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, pid);
							node.open(_context);
							// The owner is never taken off the drive; the list is checked for
							// emptiness before this, so a key may map to an empty list.
							usersToFlush.remove(node.getInfo(_context, "owner"));
							node.removeFromDrives(_context, usersToFlush);
							node.close(_context);
							removedUserList.put(pid, usersToFlush);
						}
					}
				}
			}
		}catch (final Exception e) {
			// Any failure pops the context and is rethrown wrapped in a MatrixException.
			ContextUtil.popContext(_context);
			throw new MatrixException(e);
		}

		ContextUtil.popContext(_context);

		return removedUserList;
	}

	/**
	 * Sends the share or change-access message to the target and returns whether it was sent; no
	 * message goes out when the target is the session user.
	 */
	@SuppressWarnings("rawtypes")
	private boolean sendNotification(final boolean change, final IX3DDriveNode node, final EAccessRight accessAfterCommit, final String message) {
		boolean returnValue = false;
		final String objUserId = _user.getID();
		if ((objUserId != null) && objUserId.equalsIgnoreCase(_context.getUser())) {
			return returnValue;
		}
		String name = "";
		String title = "document";
		String phyid = "";
		String owner = "";
		boolean isDrivefile = false;
		try {
			final StringList fieldList = new StringList(3);
			fieldList.add("attribute[Title]");
			fieldList.add("type");
			fieldList.add("physicalid");
			fieldList.add("owner");

			// If this read fails, the error is logged and the message is sent with an empty name
			// and id and isDrivefile false.
			final Map nodeInfo = node.getInfo(_context, fieldList);
			name = (String) nodeInfo.get("attribute[Title]");
			final String type = (String) nodeInfo.get("type");
			phyid = (String) nodeInfo.get("physicalid");
			owner = (String) nodeInfo.get("owner");
			isDrivefile = "DriveFile".equalsIgnoreCase(type.toLowerCase(_context.getLocale()));
		}catch(final Exception e) {
			_log.error("Object not found", e);
		}

		final String physicalid = phyid;
		String m = message;

		// A null message stays null, an empty one becomes a single space, and any other is quoted:
		// hi becomes 'hi'.
		if (null != m) {
			m = "".equals(m) ? " " : "'" + m + "'";
		}
		JsonObject job = null;
		final String id = _user.getID();
		final String userType = _user.getType();
		// change picks the change-access message with the new right's text; otherwise the share
		// message; each has a person and a group variant.
		if (change) {
			final String access = ENODriveServices.getStringFromAccessRight(accessAfterCommit);
			if ("Person".equals(userType)) {
				job = ENODriveNotificationServices.createChangeAccessMessage(_context, id, name, access, physicalid, isDrivefile, m);
			}
			else {
				job = ENODriveNotificationServices.createChangeAccessGroupMessage(_context, id, name, access, physicalid, isDrivefile, m);
			}
		}
		else {
			if ("Person".equals(userType)) {
				job = ENODriveNotificationServices.createShareMessage(_context, id, name, physicalid, isDrivefile, m);
			}
			else {
				job = ENODriveNotificationServices.createShareGroupMessage(_context, id, name, physicalid, isDrivefile, m);
			}
		}

		// The return value reflects only this first send, not the owner notice below.
		returnValue = ENODriveNotificationServices.sendSingleNotification(job.toString());

		// On a new share the owner is told of the reshare unless the session user is the owner.
		if (!change && !_context.getUser().equals(owner)) {
			job = ENODriveNotificationServices.createReshareMessageForOwner(_context, owner, name, physicalid, isDrivefile);
			ENODriveNotificationServices.sendSingleNotification(job.toString());
		}
		return returnValue;
	}

	protected void sendReshareNotificationToOwner(final String owner, final String name, final String physicalid, final boolean isDrivefile) {

			// The owner is notified only when someone else performed the reshare.
			if (!_context.getUser().equals(owner)) {
				final JsonObject job = ENODriveNotificationServices.createReshareMessageForOwner(_context, owner, name, physicalid, isDrivefile);
				ENODriveNotificationServices.sendSingleNotification(job.toString());
			}

	}

	protected void sendChangedAccessNotificationToOwner(final String owner, final String name, final String physicalid, final boolean isDrivefile) {

		// The owner is notified only when someone else changed the access.
		if (!_context.getUser().equals(owner)) {
			final JsonObject job = ENODriveNotificationServices.createChangedAccessMessageForOwner(_context, owner, name, physicalid, isDrivefile);
			ENODriveNotificationServices.sendSingleNotification(job.toString());
		}

	}

	/**
	 * Loads the content by physical id and sends a system notification of the given type to the
	 * listed users and groups; any failure is only logged.
	 */
	protected void sendSystemNotif(final StringList lst_users, final StringList lst_groups, final String physicalid, final String type, final String message,
			final String actor) {
		try {
			final Map<String, Object> values = new HashMap<>();
			values.put("physicalid", physicalid);
			// withactions is set so the loaded document computes its actions before the
			// notification is built.
			values.put("withactions", "TRUE");
			final ENODriveBOAdaptor document = (ENODriveBOAdaptor) ENODriveObjectFactory.createBusinessObject(_context, values);
			document.get(values);
			final Map<String,String> options = new HashMap<>();
			// Message and actor are added only when given, so absent ones are left out of the
			// options.
			if(null!= message)
				options.put("message", message);
			if(null!= actor)
				options.put("lastmodifier", actor);
			document.sendSystemNotif(lst_users, lst_groups, type, options);
		}
		catch (final Exception e) {
			_log.error("Sending System notif for " + type + " object " + physicalid + " failed.", e);
		}

	}

}
