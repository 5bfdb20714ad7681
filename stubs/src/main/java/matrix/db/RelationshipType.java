// Stand-in for the host platform's relationship type (matrix.db.RelationshipType).
package matrix.db;

/**
 * A relationship type name.
 */
public class RelationshipType {

	private final String name;

	public RelationshipType(String relationshipName) {
		name = relationshipName;
	}

	public String getName() {
		return name;
	}
}
