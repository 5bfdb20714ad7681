// Stand-in for the host platform's where clauses: parses one and tests it on stored objects or connections.
package stubs.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A parsed where clause: {@code ==, !=, <, >, <=, >=, ~~, ~=, matchlist}, {@code &&/AND, ||/OR, !/NOT},
 * parentheses, {@code const}, quoted and bare values, and bare boolean selects. Dates and numbers compare
 * as such.
 */
public final class Where {

	private interface Node {
		boolean test(Function<String, List<String>> values);
	}

	private final Context context;
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private final Node root;

	private Where(Context context, String clause) throws MatrixException {
		this.context = context;
		tokenize(clause);
		root = tokens.isEmpty() ? v -> true : or();
		if (pos != tokens.size()) throw new MatrixException("Bad where clause: " + clause);
	}

	/** Parses a clause, whose selects are read for the context user; null or blank gives one that is always true. */
	public static Where parse(Context context, String clause) throws MatrixException {
		return new Where(context, clause == null ? "" : clause);
	}

	/** Tests an object. */
	public boolean test(Store.Bo bo) {
		return root.test(sel -> Select.values(context, bo, sel));
	}

	/** Tests a connection. */
	public boolean test(Store.Rel rel) {
		return root.test(sel -> Select.relValues(context, rel, sel));
	}

	private void tokenize(String s) throws MatrixException {
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) { i++; continue; }
			if (c == '\'' || c == '"') {
				int e = s.indexOf(c, i + 1);
				if (e < 0) throw new MatrixException("Unclosed quote in " + s);
				tokens.add("\u0000" + s.substring(i + 1, e));
				i = e + 1;
				continue;
			}
			String op = null;
			for (String o : new String[] { "&&", "||", "==", "!=", "<=", ">=", "!~~", "!~=", "~~", "~=", "(", ")", "!", "<", ">" }) {
				if (s.startsWith(o, i)) { op = o; break; }
			}
			if (op != null) {
				tokens.add(op);
				i += op.length();
				continue;
			}
			int st = i;
			while (i < n) {
				c = s.charAt(i);
				if (c == '[') {
					int e = s.indexOf(']', i);
					i = e < 0 ? n : e + 1;
					continue;
				}
				if (Character.isWhitespace(c) || "()!=<>~&|'\"".indexOf(c) >= 0) break;
				i++;
			}
			tokens.add(s.substring(st, i));
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private String next() throws MatrixException {
		if (pos >= tokens.size()) throw new MatrixException("Where clause ends too early");
		return tokens.get(pos++);
	}

	private Node or() throws MatrixException {
		Node left = and();
		while (peek().equals("||") || peek().equalsIgnoreCase("OR")) {
			pos++;
			Node l = left, r = and();
			left = v -> l.test(v) || r.test(v);
		}
		return left;
	}

	private Node and() throws MatrixException {
		Node left = unary();
		while (peek().equals("&&") || peek().equalsIgnoreCase("AND")) {
			pos++;
			Node l = left, r = unary();
			left = v -> l.test(v) && r.test(v);
		}
		return left;
	}

	private Node unary() throws MatrixException {
		String t = next();
		if (t.equals("!") || t.equalsIgnoreCase("NOT")) {
			Node n = unary();
			return v -> !n.test(v);
		}
		if (t.equals("(")) {
			Node n = or();
			if (!next().equals(")")) throw new MatrixException("Missing ) in where clause");
			return n;
		}
		String sel = t, op = peek().toLowerCase();
		if (op.equals("matchlist")) {
			pos++;
			String list = value(), sep = value();
			List<String> items = Arrays.asList(list.split(java.util.regex.Pattern.quote(sep), -1));
			return v -> vals(v, sel).stream().anyMatch(items::contains);
		}
		if (!List.of("==", "!=", "<", ">", "<=", ">=", "~~", "!~~", "~=", "!~=").contains(op)) {
			return v -> vals(v, sel).stream().anyMatch("TRUE"::equalsIgnoreCase);
		}
		pos++;
		String lit = value();
		switch (op) {
		case "==": return v -> vals(v, sel).stream().anyMatch(x -> compare(x, lit) == 0);
		case "!=": return v -> vals(v, sel).stream().noneMatch(x -> compare(x, lit) == 0);
		case "<": return v -> vals(v, sel).stream().anyMatch(x -> compare(x, lit) < 0);
		case ">": return v -> vals(v, sel).stream().anyMatch(x -> compare(x, lit) > 0);
		case "<=": return v -> vals(v, sel).stream().anyMatch(x -> compare(x, lit) <= 0);
		case ">=": return v -> vals(v, sel).stream().anyMatch(x -> compare(x, lit) >= 0);
		case "~~": return v -> vals(v, sel).stream().anyMatch(x -> Finder.matches(x, lit, true));
		case "!~~": return v -> vals(v, sel).stream().noneMatch(x -> Finder.matches(x, lit, true));
		case "~=": return v -> vals(v, sel).stream().anyMatch(x -> Finder.matches(x, lit, false));
		default: return v -> vals(v, sel).stream().noneMatch(x -> Finder.matches(x, lit, false));
		}
	}

	/** A value: quoted or bare, with an optional {@code const} before it. */
	private String value() throws MatrixException {
		String t = next();
		if (t.equalsIgnoreCase("const")) t = next();
		return t.startsWith("\u0000") ? t.substring(1) : t;
	}

	private static List<String> vals(Function<String, List<String>> v, String sel) {
		List<String> l = v.apply(sel);
		return l.isEmpty() ? List.of("") : l;
	}

	/** Compares as dates when both are dates, as numbers when both are numbers, else as text (TRUE/FALSE ignoring case). */
	static int compare(String a, String b) {
		try {
			return Long.compare(Store.parseDate(a), Store.parseDate(b));
		} catch (java.text.ParseException e) {
			// not dates
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			// not numbers
		}
		if (a.equalsIgnoreCase("TRUE") || a.equalsIgnoreCase("FALSE")) return a.compareToIgnoreCase(b);
		return a.compareTo(b);
	}
}
