// Stand-in for the host platform's sort helper.
package com.lanvebex.enocommon.services;

import com.matrixone.apps.domain.util.MapList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Sorts lists of maps.
 */
public class ENOCSSortServices {

	/**
	 * @return the rows sorted on the key, as text ignoring case (numbers as numbers), missing
	 *         values first; reversed on demand
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static MapList sortMapList(MapList list, String key, boolean reverse) throws MatrixException {
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.SECONDARY);
		Comparator<Object> order = (a, b) -> {
			Object x = ((Map) a).get(key);
			Object y = ((Map) b).get(key);
			if (null == x || null == y) {
				return null == x ? (null == y ? 0 : -1) : 1;
			}
			if (x instanceof Number && y instanceof Number) {
				return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
			}
			return collator.compare(x.toString(), y.toString());
		};
		List rows = new ArrayList(list);
		rows.sort(reverse ? order.reversed() : order);
		MapList sorted = new MapList();
		sorted.addAll(rows);
		return sorted;
	}
}
