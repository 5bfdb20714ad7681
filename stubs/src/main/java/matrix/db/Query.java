// Stand-in for the host platform's object query (matrix.db.Query), run on the store.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;
import stubs.db.Finder;
import stubs.db.Select;
import stubs.db.Store;

/**
 * Finds objects by type, name, revision, owner and vault patterns and a where clause.
 */
public class Query {

	private String type = "*", name = "*", revision = "*", owner = "*", vault = "*", where = "";
	private boolean expandType;
	private short limit;

	public void open(Context context) throws MatrixException {
	}

	public void close(Context context) throws MatrixException {
	}

	public void setName(String queryName) {
	}

	public void setBusinessObjectType(String pattern) {
		type = pattern;
	}

	public void setBusinessObjectName(String pattern) {
		name = pattern;
	}

	public void setBusinessObjectRevision(String pattern) {
		revision = pattern;
	}

	public void setVaultPattern(String pattern) {
		vault = pattern;
	}

	public void setOwnerPattern(String pattern) {
		owner = pattern;
	}

	public void setWhereExpression(String clause) {
		where = clause;
	}

	/** Whether sub-types of the type pattern match too. */
	public void setExpandType(boolean expand) {
		expandType = expand;
	}

	/** Most objects found; 0 means no limit. */
	public void setObjectLimit(short max) {
		limit = max;
	}

	public void setSearchFormat(String format) {
	}

	public void setSearchText(String text) {
	}

	/** Runs the query and reads the selects of each object found. */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		// pageSize is ignored here and every row is read at once, where the platform fetches the
		// result page by page.
		return getIterator(context, selects, (short) 0, null);
	}

	/** Runs the query, sorted by keys "+select" (ascending) or "-select" (descending). */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList sortKeys) throws MatrixException {
		List<Store.Bo> found = Finder.query(context, type, name, revision, owner, vault, where, expandType, limit);
		if (sortKeys != null && !sortKeys.isEmpty()) {
			Comparator<Store.Bo> order = null;
			for (String key : sortKeys) {
				String sel = key.startsWith("+") || key.startsWith("-") ? key.substring(1) : key;
				Comparator<Store.Bo> c = Comparator.comparing(bo -> Select.first(context, bo, sel), String.CASE_INSENSITIVE_ORDER);
				c = key.startsWith("-") ? c.reversed() : c;
				order = order == null ? c : order.thenComparing(c);
			}
			found.sort(order);
		}
		List<BusinessObjectWithSelect> rows = new ArrayList<>();
		for (Store.Bo bo : found) {
			rows.add(new BusinessObjectWithSelect(context, bo, selects));
		}
		return new QueryIterator(rows);
	}
}
