/*
 * Sorts a MapList in place by the string stored under one key, using a recursive quicksort. The
 * public entry sorts the whole list. Each partition step moves the middle element to the end as
 * the pivot, gathers the entries that belong before it, and then places the pivot between the two
 * halves.
 */
package com.lanvebex.drive.model.services;

import com.matrixone.apps.domain.util.MapList;

import java.util.Locale;
import java.util.Map;

public class X3DDriveSortServices {
	

	public static MapList sortMapList(MapList pMapList, String pFieldName, boolean pAscending) {
		// An empty list gives a right bound of -1, so the recursion returns at once.
		return sortMapList(pMapList, pFieldName, 0, pMapList.size() - 1, pAscending);
	}

	private static MapList sortMapList(MapList pMapList, String pFieldName, int pLeft, int pRight, boolean pAscending) {
		if(pLeft < pRight) {
			int storeIndex;
			// Takes the midpoint without adding the two bounds, so the sum cannot overflow; for
			// example, bounds 2 and 7 give 4.
			int pivotIndex = (pLeft + (pRight - pLeft)/2);

			storeIndex = part(pMapList, pFieldName, pLeft, pRight, pivotIndex, pAscending);
			pMapList = sortMapList(pMapList, pFieldName, pLeft, storeIndex - 1, pAscending);
			pMapList = sortMapList(pMapList, pFieldName, storeIndex + 1, pRight, pAscending);
		}
		return pMapList;
	}

	private static int part(MapList pMapList, String pFieldName, int pLeft, int pRight, int pivotIndex, boolean pAscending) {
		String pivot;
		swap(pMapList, pivotIndex, pRight);
		int storeIndex = pLeft;
		
		pivot = getValue(pMapList, pFieldName, pRight);
		for (int i = pLeft; i < pRight; i++) {
			// When descending, the test flips, so only values greater than the pivot move left.
			if (getValue(pMapList, pFieldName, i).compareTo(pivot) <= 0 == pAscending) {
				swap(pMapList, i, storeIndex);
				storeIndex++;
			}
		}
		// The pivot lands at storeIndex, its final position, which is why the recursive calls skip
		// that index.
		swap(pMapList, pRight, storeIndex);

		return storeIndex;
	}

	private static void swap(MapList pMapList, int pLeft, int pRight) {
		Map tmp = (Map) pMapList.get(pLeft);
		pMapList.set(pLeft, pMapList.get(pRight));
		pMapList.set(pRight, tmp);
	}

	// Upper-cased so the comparison ignores case
	private static String getValue(MapList pMapList, String pFieldName, int pIndex) {
		return ((String) ((Map) pMapList.get(pIndex)).get(pFieldName)).toUpperCase(Locale.getDefault());
	}
	
}
