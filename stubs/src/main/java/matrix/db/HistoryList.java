// Stand-in for the host platform's history list (the result of DomainObject.getFilteredHistory).
package matrix.db;

import java.util.ArrayList;

/**
 * History entries, oldest first.
 */
public class HistoryList extends ArrayList<History> {

	private static final long serialVersionUID = 1L;

	public History getElement(int index) {
		return get(index);
	}
}
