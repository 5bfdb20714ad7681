package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.CloneParameters;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * X3D_Drive_Folder Class
 * 
 * 
 * Provide API to manipulate Drive Folder objects
 */
class X3DDriveFolder extends X3DDriveNode implements IX3DDriveFolder {
	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveFolder.class);

	/**
	 * Create a local folder containing all the data of the object identified by the
	 * given OID
	 * 
	 * @param pID DS vault identifier
	 * @throws Exception : if we couldn't create the object with the given Identifier
	 */
	public X3DDriveFolder(String pID) throws Exception {
		super(pID);
	}

	/**
	 * @param context
	 * @param pInMXName
	 * @param pVaultName
	 * @param pTitle     : name of object in Drive
	 * @param pDescription
	 * @param pParent    : folder in which we place the folder being created
	 * @param pParentPath
	 * @param pAttributesCreationMap
	 * @return the PhysicalID of the folder
	 * @exception : MatrixException
	 */
	@Override
	public String create(final Context context, final String pInMXName, final String pVaultName, final String pTitle, final String pDescription,
			final IX3DDriveFolder pParent, final String pParentPath, final Map<String, String> pAttributesCreationMap)
			throws XDriveNamingException, MatrixException {
		_log.entry();
		// Removes the forbidden characters from the name
		String type = "DriveFolder";
		String policy = "Drive Folder";
		String vault = "eService Production";
		// Forbidden characters are stripped before the length cap, so the 128-character limit
		// applies to the cleaned name. A 140-character input with 20 bad characters is kept whole
		// at 120.
		String MXName = getNameWithoutbadChars(pInMXName);
		if (MXName.length() > 128)
			MXName = MXName.substring(0, 128);
		// The revision comes from getUniqueName, so two folders with the same cleaned name still
		// get distinct name and revision pairs.
		String rev = getUniqueName(context);

		try {
			// Title checks run only after the name work, and they throw before any object exists.
			// A null title fails here with a NullPointerException rather than a naming error.
			if (pTitle.isEmpty()) {
				throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_IS_EMPTY);
			}
			if (pTitle.endsWith(".")) {
				throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.FORBIDDEN_CHAR);
			}

			// pParent is dereferenced here, so a null parent fails at this point and the later
			// null check on pParent never protects this call.
			create(context, type, MXName, rev, policy, vault, pParent.getObjectId(context), pParentPath, pTitle);
			// This is the caller's map, not a copy: removing the "null" key changes the caller's
			// map too.
			Map<String, String> attrCreationMapWithTitle = pAttributesCreationMap;
			if (null == attrCreationMapWithTitle) {
				attrCreationMapWithTitle = new HashMap<>();
			} else {
				// Drops an entry keyed by the literal text "null" before the attributes are
				// written.
				attrCreationMapWithTitle.remove("null");
			}

			setAttributeValues(context, attrCreationMapWithTitle);

			if (null != pDescription) {
				setDescription(context, pDescription);
			}

			// handle proper connection if it has a parent
			if (null != pParent) {
				// The folder is linked under its parent only after its attributes and description
				// are set.
				connect(context, "Drive Content", true, pParent);
			}
			String exposedDSID = getPhysicalId(context);
			_log.exit(exposedDSID);
			return exposedDSID;
		} catch (MatrixException e) {
			_log.error("Creation of folder has failed", e);
			throw e;
		}
	}

	/**
	 * Delete the current folder
	 * 
	 * @param context
	 * @param documents
	 * @exception : MatrixException (doesn't handle already deleted files, library
	 *            will return BPSException in that case).<br>
	 */
	@Override
	public void delete(Context context, IX3DDriveFolder documents) throws MatrixException {		
		// Files and folders are collected first and deleted only after the expansion iterator is
		// closed, so the expansion never walks objects that are already gone.
		StringList docsToDelete = new StringList();
		StringList foldersToDelete = new StringList();
		// Folders sorted by expansion level (level 0 is the current folder)
		List<StringList> subFoldersListbyLevel = new ArrayList<StringList>();
		StringList topfolders = new StringList(1);
		// Level 0 holds this folder itself, so the folder is deleted last, after everything below
		// it.
		topfolders.add(getInfo(context, "id"));
		subFoldersListbyLevel.add(topfolders);
		ExpansionIterator folderExpIt = null;
		StringList fields = null;
		fields = new StringList(2);
		fields.add("id");
		fields.add("type");
		String id, type;
		try {
			_log.debug("Delete : start expand");
			// A recurse level of 0 walks the whole subtree, files and folders at every depth. Content
			// others shared, added to a root (Added Shared Content, a kind of Drive Content), is theirs
			// and is left out.
			folderExpIt = getExpansionIterator(context, "Drive Content", "DriveNode", fields, new StringList(), true,
					false, (short) 0, "", "type != 'Added Shared Content'", (short) 0, (short) 0);
			_log.debug("Delete : end expand");
		
			while (folderExpIt.hasNext()) {
				RelationshipWithSelect folderNode = (RelationshipWithSelect) folderExpIt.next();
				BusinessObjectWithSelect entry = folderNode.getTarget();
				id = entry.getSelectData("id");
				type = entry.getSelectData("type");
				if ("DriveFile".equalsIgnoreCase(type)) {
					// A node reached by more than one path is only queued once.
					if (!docsToDelete.contains(id))
						docsToDelete.add(id);
				} else {
					// Find level of current folder based on expansion
					StringList lFinalList;
					short nLevel = folderNode.getLevel();
					// The list grows one slot per level, so any level returned by the expansion
					// can be indexed.
					while (subFoldersListbyLevel.size() <= nLevel) {
						subFoldersListbyLevel.add(new StringList());
					}
					// Get current lower level folder list
					lFinalList = subFoldersListbyLevel.get(nLevel);
					if (null == lFinalList)
						lFinalList = new StringList();
					if (!lFinalList.contains(id))
						lFinalList.add(id);
					// Update the list
					subFoldersListbyLevel.set(nLevel, lFinalList);
				}
			}
			folderExpIt.close();

			// Document deletion
			_log.debug("Deleting documents");
			_log.debug("Deleting {} documents", docsToDelete.size());
			String[] paramsdelete = new String[1];
			// Files go first, so no folder is deleted while it still holds a file.
			for (String docToDelete : docsToDelete) {
				paramsdelete[0] = docToDelete;
				MQLCommand.exec(context, "delete bus $1", paramsdelete);
			}

			_log.debug("Deleting folders");
			// Folder deletion, deepest level first
			for (int i = subFoldersListbyLevel.size() - 1; i >= 0; i--) {
				foldersToDelete.addAll(subFoldersListbyLevel.get(i));
			}
			_log.debug("Deleting {} folders", foldersToDelete.size());
			for (String folderToDelete : foldersToDelete) {
				paramsdelete = new String[] { folderToDelete };
				MQLCommand.exec(context, "delete bus $1", paramsdelete);
			}
			_log.debug("End delete");
		} catch (Exception e) {
			_log.error("Error while deleting documents " + String.join(",", docsToDelete) + " or folders "
					+ String.join(",", foldersToDelete));
			_log.error("Fail to delete", e);
			// A failure partway through leaves the earlier deletions in place. The error log lists
			// every queued id, deleted or not.
			throw new MatrixException(e);
		}
	}


	@Override
	public IX3DDriveNode doClone(Context pContext, final String pTitle, final String pOwnerName,
			final IX3DDriveFolder pDestinationFolder, final boolean pNoTitleCorrection, final String pDisplayName)
			throws XDriveNamingException, MatrixException {

		IX3DDriveFolder nodecreated = null;
		IX3DDriveNodeFactory nodeFactory;
		nodeFactory = new X3DDriveNodeFactory();
		try {
			String cleanName = getNameWithoutbadChars(pTitle);
			if (cleanName.length() > 128)
				cleanName = cleanName.substring(0, 128);
			final String newName = cleanName;
			// The clone gets a fresh unique revision, so it cannot clash with the source's name
			// and revision.
			final String newRev = getUniqueName(pContext);

			// files are not copied with the clone
			CloneParameters cloneSettings = new CloneParameters();
			cloneSettings.setNewName(newName);
			cloneSettings.setNewRev(newRev);
			cloneSettings.setNewVault("eService Production");
			// Only the folder object is cloned here. Its children are cloned one by one below.
			cloneSettings.setCopyFiles(false);

			BusinessObject bo = _domainObject.clone(pContext, cloneSettings);

			String clonedOID = bo.getObjectId();
			// Access on the clone is granted through ownership inherited from the destination
			// folder, for the given owner.
			MQLCommand.exec(pContext, "mod bus $1 add ownership bus $2 as $3 owner $4",
					new String[] { clonedOID,
							pDestinationFolder.getObjectId(pContext), "all", pOwnerName });
			bo.open(pContext);
			ConnectParameters connectPar = new ConnectParameters();
			connectPar.setRelType("Drive Content");
			connectPar.setTarget(pDestinationFolder.getObjectId(pContext));
			connectPar.setFrom(true);
			bo.connect(pContext, connectPar);

			nodecreated = (IX3DDriveFolder) nodeFactory.getDriveNode(pContext,
					IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, clonedOID);
			// clone all the children into the new folder
			StringList children = new StringList(2);
			children.add("id");
			children.add("attribute[Title]");
			// Only the direct children are listed; a child folder clones its own children in turn.
			ExpansionIterator childIt = getExpansionIterator(pContext, "Drive Content", "DriveNode", children, new StringList(), true,
					false, (short) 1, "", "", (short) 0, (short) 0);
			while (childIt.hasNext()) {
				RelationshipWithSelect folderNode = (RelationshipWithSelect) childIt.next();
				BusinessObjectWithSelect entry = folderNode.getTarget();
				String docId = entry.getSelectData("id");
				String title = entry.getSelectData("attribute[Title]");

				IX3DDriveNode child = nodeFactory.getDriveNode(pContext,
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, docId);
				child.open(pContext);
				child.doClone(pContext, title, pOwnerName, nodecreated, true, null);
				child.close(pContext);
			}

			childIt.close();

		} catch (MatrixException e) {
			_log.error("Clone has failed.", e);
			throw e;
		}

		return nodecreated;
	}

	/**
	 * Change the owner of the folder (change the owner of all the children of the
	 * folder)
	 * 
	 * @param context
	 * @param pNewOwner
	 * @throws MatrixException
	 */
	@Override
	protected boolean changeOwner(final Context context, final String pNewOwner) throws MatrixException {
		boolean result = false;

		// Children are processed only when the folder's own owner change succeeds, and the result
		// reports that.
		if (super.changeOwner(context, pNewOwner)) {
			expandChangeOwner(context, pNewOwner);
			result = true;
		}
		return result;
	}

	/**
	 * Change the owner of all the children of the folder (only content + files)
	 * 
	 * @param context
	 * @param pNewOwner
	 * @throws MatrixException
	 */
	private void expandChangeOwner(final Context context, final String pNewOwner) throws MatrixException {
		_log.debug("expandChangeOwner " + pNewOwner);
		StringList children = new StringList(1);
		StringList modified = new StringList();

		children.add("physicalid");
		ExpansionIterator childIt = getExpansionIterator(context, "Drive Content", "DriveNode", children, null, true,
				false, (short) 0, "", "", (short) 0, (short) 0);
		while (childIt.hasNext()) {
			RelationshipWithSelect folderNode = (RelationshipWithSelect) childIt.next();
			BusinessObjectWithSelect entry = folderNode.getTarget();
			// A failure in the database layer stops the loop and is rethrown. Any other failure on
			// one child is logged and skipped.
			if (null != entry) {
				String childID = entry.getSelectData("physicalid");
				_log.debug("Will change owner of " + childID + "to " + pNewOwner);
				// The modified list stops a node reached by more than one path from being updated
				// twice.
				if (!modified.contains(childID)) {
					try {
						MQLCommand.exec(context, "mod bus $1 owner $2", new String[] { childID, pNewOwner });
						modified.add(childID);
					} catch (MatrixException e1) {
						_log.error("MATRIX EXCEPTION " + childID, e1);
						throw e1;
					} catch (Exception e) {
						_log.error("Can't find or open " + childID, e);
					}
				}
			}
		}
		childIt.close();
	}

	/**
	 * Compute the checkout information for the files directly contained in the
	 * current folder.
	 * 
	 * @param PathId folder Id in which the download is made
	 * @return Map including all the necessary information for Content server
	 *         (filenames, formats, objectids, paths, locks, filesize)
	 */
	@Override
	public Map getCheckoutInfo(final Context context, final String PathId) {
		Map info = new HashMap();
		List<String> filenames = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		List<String> formats = new ArrayList<>();
		List<String> relpath = new ArrayList<>();
		List<String> locks = new ArrayList<>();
		StringList children = new StringList(2);
		long totalSize=0;
        // Only direct files are listed (recurse level 1), and their sizes are summed. For example,
        // files of 10 and 20 bytes give a filesize of 30.
        children.add(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
        children.add("id");
        children.add("format[generic].file.size");
		StringList rels = new StringList(0);
	
		try {
			ExpansionIterator contentIterator=getExpansionIterator(context, "Drive Content", "DriveFile", children,
					rels, true, false, (short)1, "", "", (short) 0, (short) 0);
			while (contentIterator.hasNext())
	        {
	        	RelationshipWithSelect folderNode = (RelationshipWithSelect) contentIterator.next();
				BusinessObjectWithSelect bws = folderNode.getTarget();
				 String title,childsId;
			        if (null!=bws) {
			        	title = bws.getSelectData(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
			        	childsId = bws.getSelectData("id");
			        	// A file with no generic size gives an empty select value, and parseLong
			        	// then throws.
			        	long childsize = Long.parseLong(bws.getSelectData("format[generic].file.size"));
			        	_log.debug("Download file " + title);
			        	filenames.add(title);
			        	ids.add(childsId);
			        	formats.add(FORMAT_GENERIC);
			        	// Every file gets the same target path, PathId, and is never locked.
			        	relpath.add(PathId);
			        	locks.add("false");
						totalSize +=childsize;
			        }
	        }
			contentIterator.close();
		} catch (MatrixException e) {
			_log.error("Fail getting checkoutinfos", e);
			return null;
		}
		
		// An empty folder returns null, the same as a query failure, so callers cannot tell the
		// two apart.
		if (filenames.size() == 0) return null;
		info.put("filenames", filenames.toArray(new String[]{}));
		info.put("objectids", ids.toArray(new String[]{}));
		info.put("formats", formats.toArray(new String[]{}));
		info.put("paths", relpath.toArray(new String[]{}));	
		info.put("locks", locks.toArray(new String[]{}));
		info.put("filesize", totalSize);	
		return info;
	}

	/**
	 * Returns an available name for the folder
	 * @param context
	 */
	@Override
	public String getUniqueName(final Context context) {
		// The result is "auto_" followed by generated text, 15 being the length passed to the
		// generator.
		return _domainObject.getUniqueName("auto_", 15);
	}

	/**
	 * Change the maturity of the content, recursively.<br>
	 * Function uses a cache storing the different FolderIDs already processed (do
	 * not process next two times an ID)
	 * 
	 * @param context
	 * @param Maturity : [Trashed | Other]
	 * @throws MatrixException
	 */
	@Override
	public void expandChangeMaturity(final Context context, final String Maturity) throws MatrixException {
		_log.debug("expandChangeMaturity " + Maturity);
		StringList children = new StringList(1);
		StringList modified = new StringList();
		children.add("physicalid");
		ExpansionIterator childIt = getExpansionIterator(context, "Drive Content", "DriveNode", children, null, true,
				false, (short) 0, "", "", (short) 0, (short) 0);
		while (childIt.hasNext()) {
			RelationshipWithSelect folderNode = (RelationshipWithSelect) childIt.next();
			BusinessObjectWithSelect entry = folderNode.getTarget();
			if (null != entry) {
				String childID = entry.getSelectData("physicalid");
				_log.debug("Will change maturity of " + childID + "to " + Maturity);
				if (!modified.contains(childID)) {
					try {
						DomainObject currentBus = new DomainObject(childID);
						currentBus.open(context);
						String current = currentBus.getInfo(context, "current");
						_log.debug("Current maturity of " + childID + " is " + current);
						// Only the Trashed request on a node in the Exists state promotes the
						// node. A Trashed request leaves nodes in other states as they are; any
						// other request demotes the node.
						if ("Trashed".equalsIgnoreCase(Maturity) && "Exists".equalsIgnoreCase(current)) {
							// 1) Promote to Trashed
							currentBus.promote(context);
							// 2) Delete share relation between current node and its parents
							StringList busSelects = new StringList();
							busSelects.add("id"); // parent folder ID
							ExpandParams eParam = ExpandParams.getParams();
							eParam.setId(currentBus.getObjectId(context));
							eParam.setRelPattern("Added Shared Content");
							eParam.setTypePattern("DriveFolder");
							// Only "Added Shared Content" links that start at the trashed node are
							// followed, one level deep, and each of them is then disconnected.
							eParam.setGetTo(false);
							eParam.setGetFrom(true);
							eParam.setRecurse((short) 1);
							eParam.setObjWhere("");
							eParam.setRelWhere("");
							eParam.setEndObjWhere("");
							eParam.setLimit((short) 0);
							eParam.setCheckHidden(true);
							eParam.setPreventDuplicates(true);
							eParam.setSubstituteIndxName(true);
							eParam.setDerivedTypes(true);
							eParam.setBusSelects(busSelects);
							eParam.setRelSelects(new StringList());
							eParam.setPageSize((short) 0);
							eParam.setFixedPoints(null);
							eParam.setIsList(true);
							eParam.setFilters(null);
							ExpansionIterator itParents = currentBus.getExpansionIterator(context, eParam);
							while (itParents.hasNext()) {
								RelationshipWithSelect parent = (RelationshipWithSelect) itParents.next();
								entry = parent.getTarget();
								if (null != entry) {
									String parentID = entry.getSelectData("id");
									// Unshare
									MQLCommand.exec(context, "disconnect bus $1 rel $2 to $3",
											new String[] { childID, "Added Shared Content", parentID });
								}
							}
							itParents.close();
						} else if (!"Trashed".equalsIgnoreCase(Maturity)) {
							currentBus.demote(context);
						}
						currentBus.close(context);
						modified.add(childID);
					} catch (MatrixException e1) {
						_log.error("MATRIX EXCEPTION " + childID, e1);
						throw e1;
					} catch (Exception e) {
						_log.error("Can't find or open " + childID, e);
					}
				}
			}
		}
		childIt.close();
	}

	@Override
	public long getUsage(Context context) throws NumberFormatException, FrameworkException {
		long size = 0;
		StringList children = new StringList();
		children.add("format[generic].file.size");
		children.add("type");
		ExpansionIterator childIt = null;
		try {
			// The walk goes through the sub-folders; only the files have a size
			childIt = this.getExpansionIterator(context, "Drive Content", "DriveNode", children, null, true, false,
					(short) -1, "", "", (short) 0, (short) 0);

			while (childIt.hasNext()) {
				RelationshipWithSelect folderNode = (RelationshipWithSelect) childIt.next();
				BusinessObjectWithSelect entry = folderNode.getTarget();
				if ("DriveFile".equalsIgnoreCase(entry.getSelectData("type"))) {
					size += Long.parseLong(entry.getSelectData("format[generic].file.size"));
				}
			}

		} catch (MatrixException e) {
			_log.error("Fail getSize", e);
		} finally {
			if (null != childIt)
				childIt.close();
		}
		return size;
	}

	public String getUniqueTitle(Context context, String pTitle)
			throws MatrixException {
		// The title is checked against the objects already in this folder.
		return getUniqueAliasForObjectAddedInFolder(context, this, null, pTitle, true);
	}
}
