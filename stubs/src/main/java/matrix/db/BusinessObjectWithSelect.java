// Stand-in for the host platform's selected values of one object (matrix.db.BusinessObjectWithSelect).
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;
import stubs.db.Select;
import stubs.db.Store;

/**
 * The values of a select list read from one object when it was found.
 */
public class BusinessObjectWithSelect {

	private final Map<String, StringList> data = new LinkedHashMap<>();

	/** Reads the selects of this object now, for the context user. */
	public BusinessObjectWithSelect(Context context, Store.Bo bo, List<String> selects) {
		if (selects != null) {
			for (String s : selects) {
				List<String> v = Select.values(context, bo, s);
				if (!v.isEmpty()) {
					data.put(s, new StringList(v));
				}
			}
		}
	}

	/** The first value of a select, or "". */
	public String getSelectData(String select) {
		StringList v = data.get(select);
		return v == null ? "" : v.get(0);
	}

	/** All values of a select, or null when it has none. */
	public StringList getSelectDataList(String select) {
		return data.get(select);
	}

	/** The selects that have values. */
	public StringList getSelectKeys() {
		return new StringList(data.keySet());
	}
}
