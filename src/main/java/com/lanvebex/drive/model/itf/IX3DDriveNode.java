package com.lanvebex.drive.model.itf;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IX3DDriveNode extends IX3DDriveBO {

	/**
	 * Takes the parent folder and an attribute map at creation time; a name conflict is thrown as
	 * XDriveNamingException, listed beside its base type MatrixException so callers can catch it
	 * first.
	 */
	public abstract String create(Context context, String name, String type, String policy, String revision,
			IX3DDriveFolder parentFolder, String comment, Map<String, String> attributes) throws XDriveNamingException, MatrixException;

	/**
	 * There are two ways to set attributes: this one takes a raw Map and reports
	 * FrameworkException, and the next takes an AttributeList and reports MatrixException.
	 */
	public abstract void setAttributeValues(Context context, Map attributes) throws FrameworkException;

	public abstract void setAttributeValues(Context context, AttributeList attributes) throws MatrixException;

	public abstract void open(Context context) throws MatrixException;

	public abstract void close(Context context) throws MatrixException;

	public abstract boolean exists(Context context) throws MatrixException;

	String getObjectId(Context context) throws MatrixException;

	public abstract String getPhysicalId(Context context) throws MatrixException;

	public abstract String getModified(Context context) throws MatrixException;

	/**
	 * Reads several selects at once into a Map; the next overload reads a single field as a
	 * String.
	 */
	public abstract Map getInfo(Context context, StringList strings) throws FrameworkException;

	public abstract String getInfo(Context context, String field) throws FrameworkException;

	public abstract void delete(Context context, IX3DDriveFolder parentFolder) throws MatrixException;

	/**
	 * Receives both the new and the old name along with the parent folder, and reports the outcome
	 * as a boolean.
	 */
	public abstract boolean rename(Context context, String newName, String oldName,
			IX3DDriveFolder parentFolder) throws XDriveNamingException, MatrixException;

	/**
	 * Unlike doClone, clone declares XDriveNamingException; doClone instead takes the new name,
	 * owner, display name and a noTitleCorrection flag directly.
	 */
	public abstract IX3DDriveNode clone(Context context, IX3DDriveFolder parentFolder)
			throws XDriveNamingException, MatrixException;

	public abstract IX3DDriveNode doClone(Context context, String newName, String owner, IX3DDriveFolder parentFolder,
			boolean noTitleCorrection, String displayName) throws MatrixException;

	public abstract boolean move(Context context, IX3DDriveFolder newParent, IX3DDriveFolder oldParent)
			throws XDriveNamingException, MatrixException;

	public abstract Map getCheckoutInfo(Context context, String format);

	public abstract String getUniqueName(Context context);

	/**
	 * toTrash and restore take the same parameters, a parent folder and a trash node, and both can
	 * fail with XDriveNamingException.
	 */
	public abstract void toTrash(Context context, IX3DDriveFolder parentFolder,
			IX3DDriveTrashNode trashFolder) throws XDriveNamingException, MatrixException;

	public abstract void restore(Context context, IX3DDriveFolder parentFolder,
			IX3DDriveTrashNode trashFolder) throws XDriveNamingException, MatrixException;

	public abstract void addToMyDrive(Context context, IX3DDriveFolder sharedFolder) throws MatrixException;

	public abstract void removeFromMyDrive(Context context, IX3DDriveFolder drive) throws MatrixException;

	public abstract void removeFromDrives(Context context, StringList ids) throws MatrixException;

	public abstract boolean changeAlias(Context context, IX3DDriveFolder drive, String name) throws MatrixException;

	public abstract boolean doTransferOwnership(Context context, IX3DDriveFolder newParent, String tenantName);

	/**
	 * recurseLevel, expandLimit and pageSize are shorts, so none of them can exceed 32767.
	 */
	public abstract ExpansionIterator getExpansionIterator(Context context, String relationshipPattern, String typePattern,
			StringList objectSelects, StringList relationshipSelects, boolean getTo, boolean getFrom,
			short recurseLevel, String objectWhere, String relationshipWhere, short expandLimit, short pageSize)
					throws MatrixException;

	public abstract void setDescription(Context context, String description) throws FrameworkException;

	void connect(Context context, String relationshipType, boolean get, IX3DDriveNode sourceNode)
			throws MatrixException;

	void disconnect(Context context, String relationshipType, boolean get, IX3DDriveNode sourceNode)
			throws MatrixException;

	void expandChangeMaturity(Context context, String state) throws MatrixException;

	DomainObject toDomainObject();

	ExpansionIterator getParentIterator(Context context, StringList objSelects,
			StringList relSelects, short recurseLevel, String objectWhere, String relWhere, short expandMax,
			short limit) throws MatrixException;

	ExpansionIterator getChildrenIterator(Context context,
			StringList objSelects, StringList relSelects, short recurseLevel, String objectWhere, String relWhere,
			short expandMax, short limit) throws MatrixException;
	/**
	 * Overload of getChildrenIterator that adds a type argument before the selects.
	 */
	public abstract ExpansionIterator getChildrenIterator(Context context, String type, StringList objSelects, StringList relSelects, short recurseLevel, String objectWhere, String relWhere,
			short expandMax, short limit) throws MatrixException;

	/**
	 * Takes an explicit objectId besides the node it is called on, and returns the count as an
	 * int.
	 */
	int countTotalChildren(Context context, String objectId, short recurseLevel, String objectWhere, String relWhere) throws MatrixException;

	StringList getAllUserWithAccess(Context context) throws MatrixException;

	/**
	 * Returns void, so the users and groups lists passed in are the only way it can hand back
	 * results.
	 */
	void getAllUsersAndGroupsWithAccess(Context context, StringList users, StringList groups) throws MatrixException;

	public abstract MapList findObjects(Context context, String typePattern, String whereExpression, StringList selects)
			throws FrameworkException;

	public abstract MapList findObjects(Context context, String typePattern, String namePattern, String revisionPattern,
			String whereExpression, StringList selects) throws FrameworkException;

	/**
	 * Takes ids as an array and, unlike findObjects, declares MatrixException rather than
	 * FrameworkException.
	 */
	MapList findObjectsbyIds(Context context, String[] ids, StringList selects)
			throws MatrixException;

	void updateClientModified(Context context, String dateModified) throws FrameworkException;

	void updateClientModified(Context context) throws FrameworkException;

	void updateClientCreated(Context context) throws FrameworkException;
	
	String getIdOfDocumentOfSubFolderIfExists(Context context, IX3DDriveFolder parentFolder, String name, String comment) throws MatrixException;
	
	/**
	 * Declares the unchecked NumberFormatException next to FrameworkException, so callers may see
	 * a number-format failure as well as a database one.
	 */
	long  getUsage(Context context) throws NumberFormatException, FrameworkException;
	
	public abstract boolean isTrashed(Context context) throws MatrixException;

	public abstract void removeOldHistory(Context context) throws MatrixException;

	public abstract Map<String, Object> getDownloadAuditInfo(Context context, boolean useRegex) throws MatrixException;

	public abstract Map<String, Object> getTransferOwnershipAuditInfo(Context context) throws MatrixException;

	public abstract void addToFavorite(Context context, IX3DDriveFavoriteNode favoriteNode) throws MatrixException;

	public abstract void removeFromFavorite(Context context, IX3DDriveFavoriteNode favoriteNode)
			throws MatrixException;
}
