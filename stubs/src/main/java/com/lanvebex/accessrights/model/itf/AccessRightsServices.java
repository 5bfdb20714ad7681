// Stand-in for the host platform's access-rights service: shares kept as Sharing Access connections in the store.
package com.lanvebex.accessrights.model.itf;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import stubs.db.Store;
import stubs.server.Users;

/**
 * A share is a "Sharing Access" connection from the shared object to a Person or a Group Proxy,
 * whose "Access" attribute holds the right. A person gets the shares made to the groups they are a
 * member of ("Group Member" from the group to the person), and the shares of the folders above the
 * object ("Drive Content" from a child to its folder). The database checks the rights when a drive
 * object is opened or changed, and a share needs a share right.
 */
class AccessRightsServices implements IAccessRightsAuthoringServices, IAccessRightsNavigationServices {

	static final String SHARE = "Sharing Access";
	static final String ACCESS = "Access";

	/**
	 * Combines two rights: the higher one, and read_share with edit gives edit_share.
	 */
	static EAccessRight combine(EAccessRight a, EAccessRight b) {
		if (a.toInt() * b.toInt() == 6) {
			return EAccessRight.edit_share;
		}
		return a.toInt() >= b.toInt() ? a : b;
	}

	/**
	 * @return the Person of that physical id, id or login
	 */
	static Store.Bo person(Store store, String user) throws MatrixException {
		Store.Bo bo = store.find(user);
		if (null == bo || !"Person".equals(bo.type)) {
			bo = store.find("Person", user, "-");
		}
		if (null == bo) {
			throw new MatrixException("Person '" + user + "' does not exist");
		}
		return bo;
	}

	/**
	 * @return the Group Proxy of that URI, made when absent and asked for
	 */
	static Store.Bo group(Store store, Context context, String uri, boolean make) throws MatrixException {
		for (Store.Bo bo : store.objects()) {
			if ("Group Proxy".equals(bo.type) && uri.equals(bo.attributes.get("Group URI"))) {
				return bo;
			}
		}
		if (!make) {
			return null;
		}
		Store.Bo bo = store.create("Group Proxy", uri, "-", "Group Proxy", "eService Production", context.getUser());
		store.setAttribute(bo, "Group URI", uri);
		store.setAttribute(bo, "Title", uri.substring(uri.lastIndexOf('/') + 1));
		return bo;
	}

	/**
	 * @return the ids of the person and of the groups they belong to
	 */
	private static Set<String> grantees(Store store, Store.Bo person) {
		Set<String> ids = new HashSet<>();
		ids.add(person.id);
		for (Store.Rel rel : store.connections(person.id, "Group Member", false)) {
			ids.add(rel.from);
		}
		return ids;
	}

	/**
	 * @return the right given to the grantees on the object itself
	 */
	private static EAccessRight direct(Store store, String objectId, Set<String> grantees) {
		EAccessRight right = EAccessRight.none;
		for (Store.Rel rel : store.connections(objectId, SHARE, true)) {
			if (grantees.contains(rel.to)) {
				right = combine(right, EAccessRight.fromString(rel.attributes.get(ACCESS)));
			}
		}
		return right;
	}

	/**
	 * @return the right given to the grantees on the object and the folders above it
	 */
	private static EAccessRight inherited(Store store, String objectId, Set<String> grantees, Set<String> seen) {
		Store.Bo bo = store.find(objectId);
		if (null == bo || !seen.add(bo.id)) {
			return EAccessRight.none;
		}
		EAccessRight right = direct(store, bo.id, grantees);
		for (Store.Rel rel : store.connections(bo.id, "Drive Content", true)) {
			right = combine(right, inherited(store, rel.to, grantees, seen));
		}
		return right;
	}

	/**
	 * The right a user holds on an object, as the database checks it when the object is opened or
	 * changed: every right for the owner of a drive object, the super user and the drive
	 * administrators; else the rights shared with the user or their groups on the object and on the
	 * objects it takes its ownership from (its folder, the file of an iteration). Other objects are
	 * open to all.
	 */
	static EAccessRight access(Store store, String user, Store.Bo bo) {
		if (!store.isKindOf(bo.type, "DriveNode") || user.equals(bo.owner) || Context.SUPER_USER.equals(user) || Users.isAdmin(user)) {
			return EAccessRight.edit_share;
		}
		Store.Bo person = store.find("Person", user, "-");
		return null == person ? EAccessRight.none : access(store, person, grantees(store, person), bo, new HashSet<>());
	}

	private static EAccessRight access(Store store, Store.Bo person, Set<String> grantees, Store.Bo bo, Set<String> seen) {
		if (person.name.equals(bo.owner)) {
			return EAccessRight.edit_share;
		}
		EAccessRight right = direct(store, bo.id, grantees);
		for (String[] ownership : bo.ownership) {
			if (grantees.contains(ownership[0])) {
				return EAccessRight.edit_share;
			}
			Store.Bo from = store.find(ownership[0]);
			if (null != from && seen.add(from.id)) {
				right = combine(right, access(store, person, grantees, from, seen));
			}
		}
		return right;
	}

	/**
	 * Shares the object with the grantee, or takes the share back with none. The context user needs
	 * a share right at least as high as the one given, except to leave a share.
	 */
	private static void share(Store store, Context context, String objectId, Store.Bo grantee, EAccessRight right) throws MatrixException {
		Store.Bo object = store.bo(objectId);
		EAccessRight mine = access(store, context.getUser(), object);
		boolean leaving = EAccessRight.none == right && grantee.name.equals(context.getUser());
		if (!leaving && (mine.toInt() < right.toInt() || (EAccessRight.read_share != mine && EAccessRight.edit_share != mine))) {
			throw new MatrixException("No share access to business object '" + objectId + "' for " + context.getUser());
		}
		boolean done = false;
		for (Store.Rel rel : store.connections(object.id, SHARE, true)) {
			if (rel.to.equals(grantee.id)) {
				if (EAccessRight.none == right || done) {
					store.disconnect(rel.id);
				}
				else {
					store.setAttribute(rel, ACCESS, right.name());
					done = true;
				}
			}
		}
		if (!done && EAccessRight.none != right) {
			Map<String, String> attributes = new HashMap<>();
			attributes.put(ACCESS, right.name());
			store.connect(SHARE, object.id, grantee.id, attributes);
		}
	}

	// ---------------------------------------------------------------- authoring

	public void shareObject(Context context, String objectId, List<String> userIds, EAccessRight right) throws Exception {
		Store store = Store.get();
		for (String userId : userIds) {
			share(store, context, objectId, person(store, userId), right);
		}
	}

	public void shareObjectWithGroups(Context context, String objectId, List<String> groupUris, EAccessRight right) throws Exception {
		Store store = Store.get();
		for (String uri : groupUris) {
			share(store, context, objectId, group(store, context, uri, true), right);
		}
	}

	public void unshareObject(Context context, String objectId, List<String> userIds) throws Exception {
		shareObject(context, objectId, userIds, EAccessRight.none);
	}

	public void unshareObjectWithGroups(Context context, String objectId, List<String> groupUris) throws Exception {
		Store store = Store.get();
		for (String uri : groupUris) {
			Store.Bo group = group(store, context, uri, false);
			if (null != group) {
				share(store, context, objectId, group, EAccessRight.none);
			}
		}
	}

	// ---------------------------------------------------------------- navigation

	public Map<String, EAccessRight> getGroupsGrantedOnObject(Context context, String objectId) throws Exception {
		Store store = Store.get();
		Map<String, EAccessRight> result = new LinkedHashMap<>();
		for (Store.Rel rel : store.connections(store.bo(objectId).id, SHARE, true)) {
			Store.Bo grantee = store.find(rel.to);
			if (!"Person".equals(grantee.type)) {
				result.merge(grantee.attributes.getOrDefault("Group URI", grantee.name), EAccessRight.fromString(rel.attributes.get(ACCESS)), AccessRightsServices::combine);
			}
		}
		return result;
	}

	public List<EAccessRight> getSharingAccess(Context context, List<String> objectIds) throws Exception {
		return getSharingAccess(context, context.getUser(), objectIds);
	}

	public List<EAccessRight> getSharingAccess(Context context, String userId, List<String> objectIds) throws Exception {
		Store store = Store.get();
		Set<String> grantees = grantees(store, person(store, userId));
		List<EAccessRight> result = new ArrayList<>();
		for (String objectId : objectIds) {
			result.add(inherited(store, objectId, grantees, new HashSet<>()));
		}
		return result;
	}

	public Map<String, EAccessRight> getObjectsSharedWithMe(Context context) throws Exception {
		Store store = Store.get();
		Map<String, EAccessRight> result = new LinkedHashMap<>();
		for (String grantee : grantees(store, person(store, context.getUser()))) {
			for (Store.Rel rel : store.connections(grantee, SHARE, false)) {
				result.merge(store.find(rel.from).physicalid, EAccessRight.fromString(rel.attributes.get(ACCESS)), AccessRightsServices::combine);
			}
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getObjectsSharedWithMe(Context context, StringList selects, String where) throws Exception {
		Map<String, EAccessRight> shared = getObjectsSharedWithMe(context);
		MapList result = new MapList();
		if (shared.isEmpty()) {
			return result;
		}
		StringList allSelects = new StringList(selects);
		for (String select : new String[] { "type", "physicalid", "owner" }) {
			if (!allSelects.contains(select)) {
				allSelects.add(select);
			}
		}
		String ids = "physicalid matchlist '" + String.join(",", shared.keySet()) + "' ','";
		String fullWhere = (null == where || where.isEmpty()) ? ids : "(" + where + ") && " + ids;
		// Like every select, those across connections give nothing of an object the user cannot read.
		MapList rows = DomainObject.findObjects(context, "*", "*", fullWhere, allSelects);
		for (Object row : null == rows ? new MapList() : rows) {
			Map map = (Map) row;
			String physicalId = (String) map.get("physicalid");
			map.put("Access", shared.get(physicalId).name());
			for (String select : allSelects) {
				map.putIfAbsent(select, "");
			}
			result.add(map);
		}
		return result;
	}

	public Date getLastSharingDate(Context context, int index) throws Exception {
		Store store = Store.get();
		List<Long> dates = new ArrayList<>();
		for (String grantee : grantees(store, person(store, context.getUser()))) {
			for (Store.Rel rel : store.connections(grantee, SHARE, false)) {
				dates.add(rel.modified);
			}
		}
		dates.sort((a, b) -> Long.compare(b, a));
		return new Date(index < dates.size() ? dates.get(index) : 0L);
	}
}
