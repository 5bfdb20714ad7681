// Stand-in for the host platform's file reference (matrix.db.BusinessObjectProxy): object, format and file name.
package matrix.db;

/**
 * One file of an object in a format, for check-in or download.
 */
public class BusinessObjectProxy {

	private final String objectId;
	private final String format;
	private final String fileName;

	public BusinessObjectProxy(String objectId, String format, String fileName, boolean b1, boolean b2) {
		this.objectId = objectId;
		this.format = format;
		this.fileName = fileName;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}
}
