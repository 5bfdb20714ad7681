// Stand-in for the host platform's history record (matrix.db.History).
package matrix.db;

/**
 * One history entry of an object.
 */
public class History {

	private final long time;
	private final String text;

	public History(long time, String text) {
		this.time = time;
		this.text = text;
	}

	/** When it was recorded, in ms. */
	public long getTime() {
		return time;
	}

	public String getText() {
		return text;
	}
}
