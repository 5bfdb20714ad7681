// Stand-in for the host platform's expansion parameters (matrix.db.ExpandParams).
package matrix.db;

import matrix.util.StringList;

/**
 * What an expansion starts from, follows, filters and selects.
 */
public class ExpandParams {

	String id;
	String relPattern = "*";
	String typePattern = "*";
	boolean getTo;
	boolean getFrom;
	short recurse = 1;
	short limit;
	String objWhere;
	String relWhere;
	StringList busSelects = new StringList();
	StringList relSelects = new StringList();

	/** A fresh parameter set. */
	public static ExpandParams getParams() {
		return new ExpandParams();
	}

	public void setId(String objectId) {
		id = objectId;
	}

	public void setRelPattern(String pattern) {
		relPattern = pattern;
	}

	public void setTypePattern(String pattern) {
		typePattern = pattern;
	}

	public void setGetTo(boolean b) {
		getTo = b;
	}

	public void setGetFrom(boolean b) {
		getFrom = b;
	}

	/** Levels: 1 one level, 0 or -1 all. */
	public void setRecurse(short levels) {
		recurse = levels;
	}

	/** Most objects returned; 0 means no limit. */
	public void setLimit(short max) {
		limit = max;
	}

	public void setPageSize(short size) {
	}

	public void setObjWhere(String where) {
		objWhere = where;
	}

	public void setRelWhere(String where) {
		relWhere = where;
	}

	/** An end-object where clause; only "" is ever given. */
	public void setEndObjWhere(String where) {
	}

	public void setCheckHidden(boolean b) {
	}

	public void setPreventDuplicates(boolean b) {
	}

	public void setSubstituteIndxName(boolean b) {
	}

	public void setDerivedTypes(boolean b) {
	}

	public void setIsList(boolean b) {
	}

	public void setBusSelects(StringList selects) {
		busSelects = selects;
	}

	public void setRelSelects(StringList selects) {
		relSelects = selects;
	}

	/** Only null is ever given. */
	public void setFixedPoints(Object points) {
	}

	/** Only null is ever given. */
	public void setFilters(Object filters) {
	}
	public String getId() {
		return id;
	}

	public String getRelPattern() {
		return relPattern;
	}

	public String getTypePattern() {
		return typePattern;
	}

	public boolean isGetTo() {
		return getTo;
	}

	public boolean isGetFrom() {
		return getFrom;
	}

	public short getRecurse() {
		return recurse;
	}

	public short getLimit() {
		return limit;
	}

	public String getObjWhere() {
		return objWhere;
	}

	public String getRelWhere() {
		return relWhere;
	}

	public StringList getBusSelects() {
		return busSelects;
	}

	public StringList getRelSelects() {
		return relSelects;
	}
}
