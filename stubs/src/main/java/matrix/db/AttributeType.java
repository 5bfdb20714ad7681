// Stand-in for the host platform's attribute type (matrix.db.AttributeType).
package matrix.db;

/**
 * An attribute name.
 */
public class AttributeType {

	private final String name;

	public AttributeType(String attributeName) {
		name = attributeName;
	}

	public String getName() {
		return name;
	}
}
