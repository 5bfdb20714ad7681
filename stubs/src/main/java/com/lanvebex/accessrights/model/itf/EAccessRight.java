// Stand-in for the host platform's access rights, in increasing order.
package com.lanvebex.accessrights.model.itf;

/**
 * A sharing access right. The names are the values stored in the Access attribute of the
 * Sharing Access connections.
 */
public enum EAccessRight {
	none,
	read,
	read_share,
	edit,
	edit_share;

	/**
	 * @return the rank of the right: none 0, read 1, read_share 2, edit 3, edit_share 4
	 */
	public int toInt() {
		return ordinal();
	}

	/**
	 * @return the right of that name (any case), or none for a null or unknown name
	 */
	public static EAccessRight fromString(String value) {
		if (null != value) {
			for (EAccessRight right : values()) {
				if (right.name().equalsIgnoreCase(value.trim())) {
					return right;
				}
			}
		}
		return none;
	}
}
