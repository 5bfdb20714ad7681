// Stand-in for the host platform's list of result maps (MapList).
package com.matrixone.apps.domain.util;

import java.util.ArrayList;

/**
 * A list of maps, one per object (select to value).
 */
@SuppressWarnings("rawtypes")
public class MapList extends ArrayList {

	private static final long serialVersionUID = 1L;
}
