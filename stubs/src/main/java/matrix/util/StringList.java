// Stand-in for the host platform's string list (matrix.util.StringList).
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list of strings (select lists, id lists, multi-valued select results).
 */
public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
		super();
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public StringList(Collection<String> values) {
		super(values);
	}

	/** Appends a value. */
	public void addElement(String value) {
		add(value);
	}

	/** The first value. */
	public String firstElement() {
		return get(0);
	}

	/** An independent copy. */
	public StringList copyOf() {
		return new StringList(this);
	}
}
