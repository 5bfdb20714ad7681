// Stand-in for the host platform's command language: runs the command shapes the drive sends, on the store.
package stubs.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs commands: print context/page/bus, list user, add/copy/mod/delete bus, mod page, connect, disconnect,
 * modify/delete connection, temp query, expand, eval expr count. {@code $n} in the command is replaced by
 * the n-th argument as one whole token. Output has no trailing newline; failures throw.
 */
public final class Mql {

	private final Context ctx;
	private final Store store = Store.get();
	private final List<String> t = new ArrayList<>();
	private int pos;

	private Mql(Context ctx, String command, String[] args) {
		this.ctx = ctx;
		// The command text is split on whitespace alone, so quotes do not group words as they do
		// in the platform's command language. Only a value bound through a whole $n token stays
		// one token, spaces included.
		for (String tok : command.trim().split("\\s+")) {
			if (tok.matches("\\$\\d+")) {
				t.add(args[Integer.parseInt(tok.substring(1)) - 1]);
			} else {
				for (int i = args.length; i > 0; i--) tok = tok.replace("$" + i, args[i - 1]);
				t.add(tok);
			}
		}
	}

	/** Runs one command and returns its output. */
	public static String run(Context ctx, String command, String... args) throws MatrixException {
		try {
			return new Mql(ctx, command, args == null ? new String[0] : args).command();
		} catch (IndexOutOfBoundsException e) {
			throw new MatrixException("Bad command: " + command);
		}
	}

	private boolean more() {
		return pos < t.size();
	}

	private String peek() {
		return more() ? t.get(pos) : "";
	}

	private boolean is(String... words) {
		for (String w : words) if (peek().equalsIgnoreCase(w)) return true;
		return false;
	}

	private String next() {
		return t.get(pos++);
	}

	private void expect(String word) throws MatrixException {
		if (!next().equalsIgnoreCase(word)) throw new MatrixException("Expected " + word + " in " + String.join(" ", t));
	}

	/** An object given as one id or as type, name and revision. */
	private Store.Bo ref() throws MatrixException {
		Store.Bo bo = store.find(peek());
		if (bo != null) {
			pos++;
			return bo;
		}
		String type = next(), name = next(), rev = next();
		bo = store.find(type, name, rev);
		if (bo == null) throw new MatrixException("Business object '" + type + " " + name + " " + rev + "' does not exist");
		return bo;
	}

	private String command() throws MatrixException {
		String verb = next().toLowerCase();
		switch (verb) {
		case "print":
			return print();
		case "list":
			expect("user");
			List<String> users = new ArrayList<>();
			for (Store.Bo p : Finder.query(ctx, "Person", next(), "*", "*", "*", null, true, 0)) users.add(p.name);
			return String.join("\n", users);
		case "add":
			expect("bus");
			return add();
		case "copy":
			expect("bus");
			return copy();
		case "mod": case "modify":
			if (is("page")) {
				pos++;
				String page = next();
				if (!store.hasPage(page)) throw new MatrixException("Page '" + page + "' does not exist");
				while (more()) {
					expect("property");
					String p = next();
					expect("value");
					store.setPageProperty(page, p, next());
				}
				return "";
			}
			if (is("connection")) {
				pos++;
				Store.Rel rel = rel(next());
				while (more()) store.setAttribute(rel, next(), next());
				return "";
			}
			expect("bus");
			return modBus(ref());
		case "delete":
			if (is("connection")) {
				pos++;
				store.disconnect(next());
				return "";
			}
			expect("bus");
			Store.Bo bo = ref();
			if (is("format")) {
				pos++;
				String format = next();
				expect("file");
				if (!store.removeFile(bo.id, format, next())) throw new MatrixException("No such file");
			} else {
				store.delete(bo.id);
			}
			return "";
		case "connect":
			return connect();
		case "disconnect":
			return disconnect();
		case "temp":
			expect("query");
			return dump(tempQuery());
		case "expand":
			return dump(expand());
		case "eval":
			expect("expr");
			String expr = next().replaceAll("\\s+", " ");
			// Only the expression count TRUE is accepted here, and any other expression throws.
			// The platform's eval expr takes general expressions.
			if (!expr.equalsIgnoreCase("count TRUE")) throw new MatrixException("Unsupported expression " + expr);
			expect("on");
			if (is("temp")) {
				pos++;
				expect("query");
				return Integer.toString(tempQuery().rows.size());
			}
			expect("expand");
			return Integer.toString(expand().rows.size());
		default:
			throw new MatrixException("Unknown command " + String.join(" ", t));
		}
	}

	private Store.Rel rel(String id) throws MatrixException {
		Store.Rel rel = store.findRel(id);
		if (rel == null) throw new MatrixException("Connection '" + id + "' does not exist");
		return rel;
	}

	private String print() throws MatrixException {
		String what = next().toLowerCase();
		if (what.equals("context")) {
			// The vault shown is fixed in this stub, and only the user comes from the context. The
			// platform reports the session's own context settings instead.
			return "context vault eService Production user " + ctx.getUser();
		}
		if (what.equals("page")) {
			String page = next();
			Map<String, String> props = store.pageProperties(page);
			if (props == null) throw new MatrixException("Page '" + page + "' does not exist");
			StringBuilder sb = new StringBuilder("page " + page);
			if (is("select")) {
				pos++;
				while (more()) {
					String sel = next();
					String p = sel.startsWith("property[") ? Select.inside(sel) : null;
					if (p != null && props.containsKey(p)) sb.append("\n    ").append(sel).append(" = ").append(p).append(" value ").append(props.get(p));
				}
			}
			return sb.toString();
		}
		if (!what.equals("bus")) throw new MatrixException("Unknown print " + what);
		Result r = new Result();
		r.rows.add(new Row(ref(), null, null));
		selects(r);
		if (!r.dump) {
			StringBuilder sb = new StringBuilder("business object " + r.rows.get(0).bo.type + " " + r.rows.get(0).bo.name + " " + r.rows.get(0).bo.revision);
			for (String s : r.bus) sb.append("\n    ").append(s).append(" = ").append(String.join(", ", Select.values(ctx, r.rows.get(0).bo, s)));
			return sb.toString();
		}
		return String.join(r.sep, r.values(r.rows.get(0)));
	}

	private String add() throws MatrixException {
		String type = next(), name = next(), rev = next();
		String policy = null, vault = "eService Production", owner = ctx.getUser(), description = null, ownershipBus = null, ownershipAccess = null;
		Map<String, String> attrs = new LinkedHashMap<>();
		while (more() && !is("select", "dump")) {
			String w = next();
			switch (w.toLowerCase()) {
			case "policy": policy = next(); break;
			case "vault": vault = next(); break;
			case "owner": owner = next(); break;
			case "description": description = next(); break;
			case "ownership": expect("bus"); ownershipBus = ref().id; expect("as"); ownershipAccess = next(); break;
			default: attrs.put(w, next());
			}
		}
		if (policy == null) throw new MatrixException("No policy given");
		Store.Bo bo = store.create(type, name, rev, policy, vault, owner);
		store.change(bo);
		bo.attributes.putAll(attrs);
		if (description != null) bo.description = description;
		if (ownershipBus != null) bo.ownership.add(new String[] { ownershipBus, ownershipAccess, "" });
		store.changed();
		return selectOutput(bo);
	}

	private String copy() throws MatrixException {
		Store.Bo src = ref();
		expect("to");
		String name = next(), rev = next(), policy = null, vault = null;
		while (more() && !is("select", "dump")) {
			String w = next().toLowerCase();
			if (w.equals("policy")) policy = next();
			else if (w.equals("vault")) vault = next();
			else throw new MatrixException("Unknown copy clause " + w);
		}
		// As with add, the user who makes the copy owns it
		Store.Bo bo = store.copy(src, name, rev, policy, vault, true, ctx.getUser());
		return selectOutput(bo);
	}

	private String selectOutput(Store.Bo bo) throws MatrixException {
		if (!more()) return "";
		Result r = new Result();
		r.rows.add(new Row(bo, null, null));
		selects(r);
		return String.join(r.sep, r.values(r.rows.get(0)));
	}

	private String modBus(Store.Bo bo) throws MatrixException {
		AccessRightsServicesProvider.checkAccess(ctx, bo.id, EAccessRight.edit);
		store.change(bo);
		try {
			while (more()) {
				String w = next();
				switch (w.toLowerCase()) {
				case "add":
					if (is("interface")) {
						pos++;
						String itf = next();
						bo.interfaces.add(itf);
						for (String a : store.interfaceAttributes(itf)) bo.attributes.putIfAbsent(a, "");
					} else {
						expect("ownership");
						expect("bus");
						String other = ref().id;
						expect("as");
						bo.ownership.add(new String[] { other, next(), "" });
					}
					break;
				case "remove":
					expect("ownership");
					expect("bus");
					String other = ref().id;
					bo.ownership.removeIf(o -> o[0].equals(other));
					break;
				case "owner": bo.owner = next(); break;
				case "description": bo.description = next(); break;
				case "policy": bo.policy = next(); break;
				case "rename":
					expect("format");
					String format = next();
					expect("file");
					String oldName = next(), newName = next();
					Map<String, byte[]> files = bo.files.get(format);
					if (files == null || !files.containsKey(oldName)) throw new MatrixException("No file " + oldName + " in format " + format);
					Map<String, byte[]> renamed = new LinkedHashMap<>();
					files.forEach((k, v) -> renamed.put(k.equals(oldName) ? newName : k, v));
					bo.files.put(format, renamed);
					break;
				case "move":
					expect("from");
					Store.Bo src = ref();
					if (is("all")) pos++;
					store.change(src);
					src.files.forEach((f, m) -> bo.files.computeIfAbsent(f, k -> new LinkedHashMap<>()).putAll(m));
					src.files.clear();
					break;
				case "delete":
					expect("history");
					expect("before");
					long before = date(next());
					bo.history.removeIf(h -> (Long) h[0] < before);
					break;
				default:
					bo.attributes.put(w, next());
				}
			}
		} finally {
			store.changed();
		}
		return "";
	}

	private static long date(String s) throws MatrixException {
		try {
			return Store.parseDate(s);
		} catch (java.text.ParseException e) {
			throw new MatrixException("Bad date " + s);
		}
	}

	private Map<String, String> attributes() {
		Map<String, String> attrs = new LinkedHashMap<>();
		while (more()) attrs.put(next(), next());
		return attrs;
	}

	/** Reads {@code bus REF rel TYPE to REF}: the from object, the relationship type, the to object. */
	private Object[] ends() throws MatrixException {
		expect("bus");
		Store.Bo from = ref();
		expect("rel");
		String relType = next();
		expect("to");
		return new Object[] { from, relType, ref() };
	}

	private String connect() throws MatrixException {
		Object[] e = ends();
		store.connect((String) e[1], ((Store.Bo) e[0]).id, ((Store.Bo) e[2]).id, attributes());
		return "";
	}

	private String disconnect() throws MatrixException {
		Object[] e = ends();
		String from = ((Store.Bo) e[0]).id, to = ((Store.Bo) e[2]).id;
		if (store.disconnect(from, (String) e[1], to) == 0) throw new MatrixException("No connection " + e[1] + " between " + from + " and " + to);
		return "";
	}

	/** One output row: an object, and for an expansion the step that reached it. */
	private static class Row {
		final Store.Bo bo;
		final Finder.Step step;
		final String prefix;

		Row(Store.Bo bo, Finder.Step step, String prefix) {
			this.bo = bo;
			this.step = step;
			this.prefix = prefix;
		}
	}

	/** Rows with the bus and rel selects (read for the context user) and the dump separator. */
	private class Result {
		final List<Row> rows = new ArrayList<>();
		final List<String> bus = new ArrayList<>(), rel = new ArrayList<>();
		String busWhere, relWhere, sep = ",";
		boolean dump;

		List<String> values(Row row) {
			List<String> v = new ArrayList<>();
			for (String s : bus) v.addAll(Select.values(ctx, row.bo, s));
			if (row.step != null) for (String s : rel) v.addAll(Select.relValues(ctx, row.step.rel, s));
			return v;
		}
	}

	/** Reads {@code [select [bus|rel] s... [where W]]... [where W] [dump [sep]]} into the result. */
	private void selects(Result r) throws MatrixException {
		List<String> into = r.bus;
		boolean relSide = false;
		while (more()) {
			String w = next();
			if (w.equalsIgnoreCase("select")) {
				relSide = is("rel");
				if (is("bus", "rel")) pos++;
				into = relSide ? r.rel : r.bus;
			} else if (w.equalsIgnoreCase("where")) {
				if (relSide) r.relWhere = next(); else r.busWhere = next();
			} else if (w.equalsIgnoreCase("dump")) {
				r.dump = true;
				if (more()) r.sep = next();
			} else {
				into.add(w);
			}
		}
	}

	private Result tempQuery() throws MatrixException {
		expect("bus");
		String type = next(), name = next(), rev = next();
		Result r = new Result();
		if (is("where")) {
			pos++;
			r.busWhere = next();
		}
		selects(r);
		for (Store.Bo bo : Finder.query(ctx, type, name, rev, "*", "*", r.busWhere, true, 0)) {
			r.rows.add(new Row(bo, null, bo.type + r.sep + bo.name + r.sep + bo.revision));
		}
		return r;
	}

	private Result expand() throws MatrixException {
		expect("bus");
		Store.Bo bo = ref();
		boolean getTo = true, getFrom = true;
		String relPattern = "*", typePattern = "*";
		int recurse = 1;
		Result r = new Result();
		while (more() && !is("select", "dump", "where")) {
			String w = next().toLowerCase();
			switch (w) {
			case "from": getTo = false; getFrom = true; break;
			case "to": getTo = true; getFrom = false; break;
			case "rel": case "relationship": relPattern = next(); break;
			case "type": typePattern = next(); break;
			case "recurse":
				expect("to");
				String n = next();
				recurse = n.equalsIgnoreCase("all") ? 0 : Integer.parseInt(n);
				break;
			default: throw new MatrixException("Unknown expand clause " + w);
			}
		}
		selects(r);
		for (Finder.Step s : Finder.expand(ctx, bo, relPattern, typePattern, getTo, getFrom, recurse, r.busWhere, r.relWhere, 0)) {
			r.rows.add(new Row(s.target, s, s.level + r.sep + s.rel.type + r.sep + (s.getTo ? "to" : "from") + r.sep + s.target.type + r.sep
					+ s.target.name + r.sep + s.target.revision));
		}
		return r;
	}

	private static String dump(Result r) {
		StringBuilder sb = new StringBuilder();
		for (Row row : r.rows) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(row.prefix);
			for (String v : r.values(row)) sb.append(r.sep).append(v);
		}
		return sb.toString();
	}
}
