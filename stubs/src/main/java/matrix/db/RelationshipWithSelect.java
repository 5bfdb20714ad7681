// Stand-in for the host platform's expansion row (matrix.db.RelationshipWithSelect).
package matrix.db;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import stubs.db.Finder;
import stubs.db.Select;

/**
 * One row of an expansion: the connection's selected values, the object reached and its level.
 */
public class RelationshipWithSelect {

	private final BusinessObjectWithSelect target;
	private final short level;
	private final Hashtable<String, String> data = new Hashtable<>();

	/** Reads the rel and bus selects of one expansion step now, for the context user. */
	public RelationshipWithSelect(Context context, Finder.Step step, List<String> busSelects, List<String> relSelects) {
		target = new BusinessObjectWithSelect(context, step.target, busSelects);
		level = (short) step.level;
		if (relSelects != null) {
			for (String s : relSelects) {
				List<String> v = Select.relValues(context, step.rel, s);
				if (!v.isEmpty()) {
					data.put(s, v.get(0));
				}
			}
		}
	}

	/** The object reached. */
	public BusinessObjectWithSelect getTarget() {
		return target;
	}

	/** The level, 1 for a direct neighbour. */
	public short getLevel() {
		return level;
	}

	/** One selected value of the connection, or "". */
	public String getSelectData(String select) {
		return data.getOrDefault(select, "");
	}

	/** All selected values of the connection. */
	public Map<String, String> getSelectData() {
		return data;
	}
}
