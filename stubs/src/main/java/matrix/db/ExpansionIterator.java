// Stand-in for the host platform's expansion iterator (matrix.db.ExpansionIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates the rows of an expansion, in depth-first order.
 */
public class ExpansionIterator {

	private final Iterator<RelationshipWithSelect> rows;

	public ExpansionIterator(List<RelationshipWithSelect> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public RelationshipWithSelect next() {
		return rows.next();
	}

	public void close() {
	}
}
