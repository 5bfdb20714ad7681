// Stand-in for the host platform's select expressions: values of an object or connection read from the store.
package stubs.db;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Evaluates select expressions ({@code name}, {@code attribute[X]}, {@code from[Rel].to.physicalid},
 * {@code format[generic].file.size}, {@code interface[I]}, {@code history.count} ...) on stored objects
 * and connections for the context user: like queries and expansions, a select across connections gives
 * only those to objects the user may read. Each gives a list of values; unknown selects give none.
 */
public final class Select {

	private Select() {
	}

	/** Values of a select on an object. */
	public static List<String> values(Context context, Store.Bo bo, String select) {
		Store s = Store.get();
		String sel = select.trim();
		List<String> out = new ArrayList<>();
		if (sel.startsWith("attribute[")) {
			out.add(bo.attributes.getOrDefault(inside(sel), ""));
		} else if (sel.startsWith("interface[")) {
			out.add(bool(bo.interfaces.contains(inside(sel))));
		} else if (sel.equals("interface")) {
			out.addAll(bo.interfaces);
		} else if (sel.startsWith("from[") || sel.startsWith("to[")) {
			boolean from = sel.startsWith("from[");
			String rest = sel.substring(sel.indexOf(']') + 1);
			List<Store.Rel> rels = new ArrayList<>();
			for (Store.Rel r : s.connections(bo.id, null, from)) {
				if (Finder.matches(r.type, inside(sel), false) && readable(context, from ? r.to : r.from)) rels.add(r);
			}
			if (rest.isEmpty()) {
				out.add(bool(!rels.isEmpty()));
			} else {
				for (Store.Rel r : rels) out.addAll(relValues(context, r, rest.substring(1)));
			}
		} else if (sel.startsWith("format")) {
			String fmt = sel.startsWith("format[") ? inside(sel) : null;
			String what = sel.substring(sel.startsWith("format[") ? sel.indexOf(']') + 1 : 6);
			for (Map.Entry<String, Map<String, byte[]>> f : bo.files.entrySet()) {
				if (fmt != null && !fmt.equals(f.getKey())) continue;
				for (Map.Entry<String, byte[]> file : f.getValue().entrySet()) {
					switch (what) {
					case ".file.name": case ".file": out.add(file.getKey()); break;
					case ".file.size": out.add(Integer.toString(file.getValue().length)); break;
					case ".file.checksum": out.add(checksum(file.getValue())); break;
					case ".file.modified": out.add(Store.formatDate(bo.modified)); break;
					case "": out.add(f.getKey()); break;
					default:
					}
				}
			}
		} else {
			switch (sel) {
			case "id": out.add(bo.id); break;
			case "physicalid": out.add(bo.physicalid); break;
			case "type": out.add(bo.type); break;
			case "name": out.add(bo.name); break;
			case "revision": out.add(bo.revision); break;
			case "policy": out.add(bo.policy); break;
			case "vault": out.add(bo.vault); break;
			case "owner": out.add(bo.owner); break;
			case "current": out.add(bo.state); break;
			case "description": out.add(bo.description); break;
			case "originated": out.add(Store.formatDate(bo.originated)); break;
			case "modified": out.add(Store.formatDate(bo.modified)); break;
			case "exists": out.add("TRUE"); break;
			case "history.count": out.add(Integer.toString(bo.history.size())); break;
			case "history": for (Object[] h : bo.history) out.add(Store.formatDate((Long) h[0]) + " " + h[1]); break;
			case "ownership": for (String[] o : bo.ownership) out.add(o[0] + "|" + o[1]); break;
			default:
			}
		}
		return out;
	}

	/** Values of a select on a connection: id, type, attribute[X], to.&lt;select&gt;, from.&lt;select&gt; ... */
	public static List<String> relValues(Context context, Store.Rel r, String select) {
		String sel = select.trim();
		List<String> out = new ArrayList<>();
		if (sel.startsWith("to") || sel.startsWith("from") && !sel.startsWith("from[")) {
			boolean to = sel.startsWith("to");
			Store.Bo end = Store.get().find(to ? r.to : r.from);
			String rest = sel.substring(to ? 2 : 4);
			if (end != null) out.addAll(rest.isEmpty() ? List.of(end.name) : values(context, end, rest.substring(1)));
		} else if (sel.startsWith("attribute[")) {
			out.add(r.attributes.getOrDefault(inside(sel), ""));
		} else {
			switch (sel) {
			case "id": out.add(r.id); break;
			case "physicalid": out.add(r.physicalid); break;
			case "type": case "name": out.add(r.type); break;
			case "originated": out.add(Store.formatDate(r.originated)); break;
			case "modified": out.add(Store.formatDate(r.modified)); break;
			default:
			}
		}
		return out;
	}

	/** First value of a select on an object, or "". */
	public static String first(Context context, Store.Bo bo, String select) {
		List<String> v = values(context, bo, select);
		return v.isEmpty() ? "" : v.get(0);
	}

	/** Whether the context user may read the object, by the same check as open: queries, expansions and selects give only such objects. */
	public static boolean readable(Context context, String objectId) {
		try {
			AccessRightsServicesProvider.checkAccess(context, objectId, EAccessRight.read);
			return true;
		} catch (MatrixException e) {
			return false;
		}
	}

	/** The text between the first '[' and its ']'. */
	static String inside(String sel) {
		return sel.substring(sel.indexOf('[') + 1, sel.indexOf(']'));
	}

	private static String bool(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	private static String checksum(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
