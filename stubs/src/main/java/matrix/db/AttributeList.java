// Stand-in for the host platform's attribute list (matrix.db.AttributeList).
package matrix.db;

import java.util.ArrayList;

/**
 * A list of attribute values.
 */
public class AttributeList extends ArrayList<Attribute> {

	private static final long serialVersionUID = 1L;

	public AttributeList() {
		super();
	}

	public AttributeList(int capacity) {
		super(capacity);
	}
}
