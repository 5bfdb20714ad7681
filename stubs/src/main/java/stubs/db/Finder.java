// Stand-in for the host platform's queries and expansions over the stored objects and connections.
package stubs.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Finds objects by type/name/revision patterns and a where clause, and walks connections from an object
 * (depth first, levels from 1).
 */
public final class Finder {

	private Finder() {
	}

	/** One step of an expansion: the connection followed, the object reached, its level, and whether it was reached from the to end. */
	public static class Step {
		public final Store.Rel rel;
		public final Store.Bo target;
		public final int level;
		public final boolean getTo;

		Step(Store.Rel rel, Store.Bo target, int level, boolean getTo) {
			this.rel = rel;
			this.target = target;
			this.level = level;
			this.getTo = getTo;
		}
	}

	/** True when the value matches a comma list of patterns with * and ? ("*", null or "" match all). */
	public static boolean matches(String value, String patterns, boolean ignoreCase) {
		if (patterns == null || patterns.isEmpty()) return true;
		for (String p : patterns.split(",")) {
			String re = ("\\Q" + p.trim() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			if (java.util.regex.Pattern.compile(re, ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0).matcher(value).matches()) return true;
		}
		return false;
	}

	/** True when the type matches a comma list of type patterns, sub-types included when {@code derived}. */
	private static boolean typeMatches(Store s, String type, String patterns, boolean derived) {
		return kindMatches(type, patterns, derived, s::isKindOf);
	}

	/** True when the relationship matches a comma list of relationship patterns, derived relationships included. */
	private static boolean relMatches(Store s, String rel, String patterns) {
		return kindMatches(rel, patterns, true, s::isRelKindOf);
	}

	private static boolean kindMatches(String name, String patterns, boolean derived, BiPredicate<String, String> isKindOf) {
		if (patterns == null || patterns.isEmpty() || matches(name, patterns, false)) return true;
		if (!derived) return false;
		for (String p : patterns.split(",")) {
			if (isKindOf.test(name, p.trim())) return true;
		}
		return false;
	}

	/** Objects matching the patterns and the where clause (read for the context user), in creation order; limit 0 means all. */
	public static List<Store.Bo> query(Context context, String type, String name, String rev, String owner, String vault, String where, boolean expandType, int limit) throws MatrixException {
		Where w = Where.parse(context, where);
		List<Store.Bo> out = new ArrayList<>();
		Store s = Store.get();
		for (Store.Bo bo : s.objects()) {
			if (typeMatches(s, bo.type, type, expandType) && matches(bo.name, name, false) && matches(bo.revision, rev, false)
					&& matches(bo.owner, owner, false) && matches(bo.vault, vault, false) && w.test(bo)) {
				out.add(bo);
				if (limit > 0 && out.size() >= limit) break;
			}
		}
		return out;
	}

	/**
	 * Walks the connections of {@code start} whose relationship the pattern names, derived relationships
	 * included: with {@code getTo} those whose to end is the current object
	 * (reaching the from end), with {@code getFrom} those whose from end it is. {@code recurse} 1 is one level,
	 * 0 or less all levels, n that many. Objects are returned once each, in depth-first pre-order; only
	 * returned objects are walked further. Limit 0 means no limit.
	 */
	public static List<Step> expand(Context context, Store.Bo start, String relPattern, String typePattern, boolean getTo, boolean getFrom, int recurse,
			String objWhere, String relWhere, int limit) throws MatrixException {
		List<Step> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		seen.add(start.id);
		walk(start, relPattern, typePattern, getTo, getFrom, recurse <= 0 ? Integer.MAX_VALUE : recurse, Where.parse(context, objWhere), Where.parse(context, relWhere),
				limit <= 0 ? Integer.MAX_VALUE : limit, 1, seen, out);
		return out;
	}

	private static void walk(Store.Bo bo, String relPattern, String typePattern, boolean getTo, boolean getFrom, int depth, Where objWhere,
			Where relWhere, int limit, int level, Set<String> seen, List<Step> out) {
		Store s = Store.get();
		for (int side = 0; side < 2; side++) {
			boolean to = side == 0;
			if (to ? !getTo : !getFrom) continue;
			for (Store.Rel r : s.connections(bo.id, null, !to)) {
				if (out.size() >= limit) return;
				Store.Bo target = s.find(to ? r.from : r.to);
				// An object reached by two connections gives one step here, where the platform
				// gives one row per connection.
				if (target == null || seen.contains(target.id) || !relMatches(s, r.type, relPattern) || !typeMatches(s, target.type, typePattern, true)
						|| !relWhere.test(r) || !objWhere.test(target)) continue;
				seen.add(target.id);
				out.add(new Step(r, target, level, to));
				if (level < depth) walk(target, relPattern, typePattern, getTo, getFrom, depth, objWhere, relWhere, limit, level + 1, seen, out);
			}
		}
	}
}
