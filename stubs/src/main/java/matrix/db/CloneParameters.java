// Stand-in for the host platform's clone parameters (matrix.db.CloneParameters).
package matrix.db;

/**
 * Name, revision, vault and whether files are copied, for a clone.
 */
public class CloneParameters {

	String newName;
	String newRev;
	String newVault;
	boolean copyFiles;

	public void setNewName(String name) {
		newName = name;
	}

	public void setNewRev(String rev) {
		newRev = rev;
	}

	public void setNewVault(String vault) {
		newVault = vault;
	}

	public void setCopyFiles(boolean copy) {
		copyFiles = copy;
	}
	public String getNewName() {
		return newName;
	}

	public String getNewRev() {
		return newRev;
	}

	public String getNewVault() {
		return newVault;
	}

	public boolean isCopyFiles() {
		return copyFiles;
	}
}
