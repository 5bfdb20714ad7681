// Stand-in for the host platform's attribute value (matrix.db.Attribute).
package matrix.db;

/**
 * An attribute name with its value.
 */
public class Attribute {

	private final AttributeType type;
	private final String value;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.value = value;
	}

	/** The attribute's name. */
	public String getName() {
		return type.getName();
	}

	public String getValue() {
		return value;
	}
}
