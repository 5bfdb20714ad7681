// Stand-in for the host platform's framework object (DomainObject), backed by the store.
package com.matrixone.apps.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.CloneParameters;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.History;
import matrix.db.HistoryList;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;
import stubs.db.Finder;
import stubs.db.Select;
import stubs.db.Store;

/**
 * A stored object with the framework's read, write, connect, lifecycle and search helpers.
 */
public class DomainObject extends BusinessObject implements DomainConstants {

	public DomainObject(String objectId) {
		super(objectId);
	}

	/** Wraps a business object handle. */
	public static DomainObject newInstance(Context context, BusinessObject bo) throws MatrixException {
		return new DomainObject(bo.getObjectId());
	}

	/** The select of an attribute: "attribute[name]". */
	public static String getAttributeSelect(String attrName) {
		return "attribute[" + attrName + "]";
	}

	/** Objects of the types (sub-types included) in the vaults that pass the where clause, one map per object. */
	public static MapList findObjects(Context context, String type, String vault, String where, StringList selects) throws FrameworkException {
		return findObjects(context, type, "*", "*", "*", vault, where, true, selects);
	}

	/** Objects matching the patterns and the where clause, one map per object. */
	public static MapList findObjects(Context context, String type, String name, String rev, String owner, String vault, String where,
			boolean expandType, StringList selects) throws FrameworkException {
		return find(context, type, name, rev, owner, vault, where, expandType, selects, 0);
	}

	/** Objects of any name matching the patterns and the where clause (organization and query name are not used), one map per object. */
	public static MapList findObjects(Context context, String type, String vault, String rev, String owner, String org, String where,
			String queryName, boolean expandType, StringList selects, short limit) throws FrameworkException {
		return find(context, type, "*", rev, owner, vault, where, expandType, selects, limit);
	}

	/** The objects found that the context user may read. */
	@SuppressWarnings("unchecked")
	private static MapList find(Context context, String type, String name, String rev, String owner, String vault, String where, boolean expandType,
			StringList selects, int limit) throws FrameworkException {
		try {
			MapList list = new MapList();
			for (Store.Bo bo : Finder.query(context, type, name, rev, owner, vault, where, expandType, limit)) {
				if (Select.readable(context, bo.id)) {
					list.add(info(context, bo, selects));
				}
			}
			return list;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** select to value (a String, or a StringList when there are several); selects without values are left out. */
	private static Map<String, Object> info(Context context, Store.Bo bo, List<String> selects) {
		Map<String, Object> m = new HashMap<>();
		for (String s : selects) {
			List<String> v = Select.values(context, bo, s);
			if (v.size() == 1) {
				m.put(s, v.get(0));
			} else if (v.size() > 1) {
				m.put(s, new StringList(v));
			}
		}
		return m;
	}

	private Store.Bo fbo() throws FrameworkException {
		try {
			return bo();
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public void open(Context context, boolean b) throws MatrixException {
		open(context);
	}

	public boolean exists(Context context) throws MatrixException {
		return Store.get().find(_objectId) != null;
	}

	public String getModified(Context context) throws MatrixException {
		return Store.formatDate(bo().modified);
	}

	/** One value of a select ("" when none; TRUE/FALSE for a bare from[..]/to[..]). */
	public String getInfo(Context context, String select) throws FrameworkException {
		return Select.first(context, fbo(), select);
	}

	/** Values of the selects. */
	public Map getInfo(Context context, StringList selects) throws FrameworkException {
		return info(context, fbo(), selects);
	}

	/** Values of the selects (the second list is not used). */
	public Map getInfo(Context context, StringList selects, StringList multiValueSelects) throws FrameworkException {
		return info(context, fbo(), selects);
	}

	/** All values of a select. */
	public StringList getInfoList(Context context, String select) throws FrameworkException {
		return new StringList(Select.values(context, fbo(), select));
	}

	/** The prefix followed by a unique token, {@code length} characters in all at least. */
	public static String getUniqueName(String prefix, int length) {
		StringBuilder sb = new StringBuilder(prefix);
		while (sb.length() < prefix.length() + length) {
			sb.append(UUID.randomUUID().toString().replace("-", ""));
		}
		return sb.substring(0, prefix.length() + Math.max(length, 1));
	}

	public void remove(Context context, boolean b) throws MatrixException {
		remove(context);
	}

	public void setAttributeValue(Context context, String attr, String value) throws FrameworkException {
		setAttributeValues(context, Map.of(attr, value == null ? "" : value));
	}

	public void setAttributeValues(Context context, Map attributes) throws FrameworkException {
		try {
			setAttributes(context, attributes);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public void setDescription(Context context, String description) throws FrameworkException {
		Store s = Store.get();
		Store.Bo bo = fbo();
		try {
			AccessRightsServicesProvider.checkAccess(context, _objectId, EAccessRight.edit);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		s.change(bo);
		bo.description = description;
		s.changed();
	}

	/** Moves to the next state of the policy. */
	public void promote(Context context) throws MatrixException {
		move(1);
	}

	/** Moves to the previous state of the policy. */
	public void demote(Context context) throws MatrixException {
		move(-1);
	}

	private void move(int step) throws MatrixException {
		Store s = Store.get();
		Store.Bo bo = bo();
		List<String> states = s.states(bo.policy);
		int i = states.indexOf(bo.state) + step;
		if (i < 0 || i >= states.size()) {
			throw new MatrixException("No state to " + (step > 0 ? "promote" : "demote") + " to from " + bo.state);
		}
		s.change(bo);
		bo.state = states.get(i);
		s.history(bo, (step > 0 ? "promote" : "demote") + " to " + bo.state);
		s.changed();
	}

	/** Deletes the connections of this type between this object (on the given side) and the other. */
	public void disconnect(Context context, RelationshipType relType, boolean isFrom, BusinessObject other) throws MatrixException {
		Store s = Store.get();
		String otherId = s.bo(other.getObjectId()).id;
		if (0 == (isFrom ? s.disconnect(bo().id, relType.getName(), otherId) : s.disconnect(otherId, relType.getName(), bo().id))) {
			throw new MatrixException("No connection " + relType.getName() + " to disconnect");
		}
	}

	/** Copies this object (attributes, description, files if asked; no connections), owned by the user who copies it. */
	public BusinessObject clone(Context context, CloneParameters params) throws MatrixException {
		Store s = Store.get();
		Store.Bo copy = s.copy(bo(), params.getNewName(), params.getNewRev(), null, params.getNewVault(), params.isCopyFiles(), context.getUser());
		return new BusinessObject(copy.id);
	}

	/** Expands from the object the parameters name. */
	public ExpansionIterator getExpansionIterator(Context context, ExpandParams params) throws MatrixException {
		Store.Bo start = Store.get().bo(params.getId() == null ? _objectId : params.getId());
		List<RelationshipWithSelect> rows = new ArrayList<>();
		for (Finder.Step step : Finder.expand(context, start, params.getRelPattern(), params.getTypePattern(), params.isGetTo(), params.isGetFrom(),
				params.getRecurse(), params.getObjWhere(), params.getRelWhere(), params.getLimit())) {
			if (Select.readable(context, step.target.id)) {
				rows.add(new RelationshipWithSelect(context, step, params.getBusSelects(), params.getRelSelects()));
			}
		}
		return new ExpansionIterator(rows);
	}

	/** History entries, oldest first, from the {@code start}-th oldest on (1 for all). */
	public HistoryList getFilteredHistory(Context context, Object users, boolean b1, Object events, long from, long to, boolean b2,
			Object filter, boolean b3, int start) throws MatrixException {
		HistoryList list = new HistoryList();
		List<Object[]> entries = bo().history;
		for (int i = Math.max(start - 1, 0); i < entries.size(); i++) {
			list.add(new History((Long) entries.get(i)[0]));
		}
		return list;
	}
}
