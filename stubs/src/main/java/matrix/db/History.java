// Stand-in for the host platform's history record (matrix.db.History).
package matrix.db;

/**
 * One history entry of an object.
 */
public class History {

	private final long time;

	public History(long time) {
		this.time = time;
	}

	/** When it was recorded, in ms. */
	public long getTime() {
		return time;
	}
}
