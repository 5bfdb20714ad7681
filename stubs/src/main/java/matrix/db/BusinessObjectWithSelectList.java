// Stand-in for the host platform's list of selected objects (matrix.db.BusinessObjectWithSelectList).
package matrix.db;

import java.util.ArrayList;

/**
 * A list of objects with their selected values.
 */
public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

	private static final long serialVersionUID = 1L;
}
