// Stand-in for the host platform's query result iterator (matrix.db.QueryIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Iterates the objects a query found.
 */
public class QueryIterator {

	private final Iterator<BusinessObjectWithSelect> rows;

	public QueryIterator(List<BusinessObjectWithSelect> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return rows.next();
	}

	public void close() throws MatrixException {
	}
}
