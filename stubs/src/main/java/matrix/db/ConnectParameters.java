// Stand-in for the host platform's connect parameters (matrix.db.ConnectParameters).
package matrix.db;

/**
 * What {@link BusinessObject#connect} creates: relationship type, other end, side, attributes.
 */
public class ConnectParameters {

	String relType;
	String target;
	boolean from = true;
	AttributeList attributes;

	public void setRelType(String relName) {
		relType = relName;
	}

	/** The object id at the other end. */
	public void setTarget(String targetObjectId) {
		target = targetObjectId;
	}

	/** True when the object connecting is the from end. */
	public void setFrom(boolean thisIsFromEnd) {
		from = thisIsFromEnd;
	}

	public void setAttributeList(AttributeList list) {
		attributes = list;
	}
}
