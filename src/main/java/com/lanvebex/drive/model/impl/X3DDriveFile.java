package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveFileIteration;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveTrashNode;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.fcs.mcs.Checkin;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDefaultPolicy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.CloneParameters;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.MQLCommand;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 3DDrive file object manager.<br>
 *
 */
class X3DDriveFile extends X3DDriveNode implements IX3DDriveFile {

	private static XLogger     _log    = XLoggerFactory.getXLogger(X3DDriveFile.class);

	/**
	 * constructor of X3DDriveFile
	 * @param physicalId
	 * @throws Exception
	 */
	public X3DDriveFile(String physicalId) throws Exception
	{
		super(physicalId);
	}

	/**
	 * Creates new File object
	 * <em>file_url : URL of file in server</em><br>
	 * <em>title : the title of the file</em><br>
	 * <em>parentFolder : parent folder</em><br>
	 * <em>mapMetadata : a map of metadata to add to file</em><br>
	 * <em>receipt : the checkin receipt, taken from mapMetadata</em>
	 *
	 * @param context context of MQL
	 * @param name base name of the object
	 * @param revision revision of the object
	 * @param title file name and title
	 * @param description description of the file, may be null
	 * @param parentFolder parent folder
	 * @param file_url URL of file in server
	 * @param mapMetadata metadata to set on the file
	 * @return physical id of the new File object
	 */
	@Override
	public String create(Context context, String name, String revision, String title, String description, IX3DDriveFolder parentFolder, String file_url, Map<String, String> mapMetadata) throws XDriveNamingException, MatrixException {
		_log.entry();
		if (null == parentFolder) return null;
		try {
			name = getNameWithoutbadChars(name);
			String doc_type          = "DriveFile";
			String doc_policy        = "Drive File";
			String doc_rev           = revision;
			String doc_vault         = "eService Production";
			String doc_relationship  = "Drive Content";
			String receipt           = "";
			// A null map is replaced by an empty one. Otherwise the "null" key is dropped so it is
			// never written as an attribute.
			if (mapMetadata == null)
				mapMetadata = new HashMap<String, String>();
			else
				mapMetadata.remove("null");
			// The receipt travels inside the metadata map but is not an attribute, so it is taken
			// out before setAttributeValues runs. With no receipt, the checkin gets an empty
			// string.
			if (mapMetadata.containsKey("receipt")) {
				receipt = mapMetadata.get("receipt");
				mapMetadata.remove("receipt");
			}

			// Names longer than 100 characters are cut before the unique suffix is appended; the
			// suffix comes from getUniqueName (separator "-" and length 11).
			if (name.length() > 100)
				name = name.substring(0, 100);
			name += getUniqueName(context);

			_log.debug("Start create");
			//super must create the object
			super.create(context, doc_type, name, doc_rev, doc_policy, doc_vault, parentFolder.getObjectId(context), file_url, title);

			String docId = super.getPhysicalId(context);

			_log.debug("Connect to parent");
			super.connect(context, doc_relationship, true, parentFolder);
			// The title may differ from the requested one when the folder already holds a file
			// with that title, which is why the checked-in file is renamed afterwards.
			String uniqueTitle = getUniqueNameForFileInFolder(context, parentFolder, docId, title);
			mapMetadata.put(ATTRIBUTE_TITLE, uniqueTitle);
			// The extension is derived from the unique title, not the original one, so both
			// attributes stay consistent.
			mapMetadata.put("Extension", getExtension(context, uniqueTitle));
			//create appropriated attributes for this file type
			_log.debug("Set Attribute values");
			setAttributeValues(context, mapMetadata);
			if(description != null){
				setDescription(context, description);
			}
			String format = FORMAT_GENERIC;
			_log.debug("Checkinfile");
			// The file is checked in under its original title, since the receipt refers to that
			// name; only after checkin can it be renamed to the unique title.
			checkinFile(context,docId,title,format,receipt);
			if (!title.equals(uniqueTitle)) {
				MQLCommand.exec(context, "mod bus $1 rename format $2 file $3 $4", new String[]{getObjectId(context), "generic", title, uniqueTitle});
			}
			// The physical id is read again after checkin and rename and returned to the caller.
			docId = getPhysicalId(context);
			_log.exit(docId);
			return docId;
		}
		catch (MatrixException me) {
			_log.error("Creation of file has failed", me);
			throw me;
		}
	}

	//============================================================= DELETE
	/**
	 * Deletes the file and its iterations
	 * @param context context of MQL
	 * @param parentFolder parent of the node
	 */
	@Override
	public void delete(Context context, IX3DDriveFolder parentFolder) throws MatrixException
	{
		// Iterations are removed before the file itself, while the file object still exists for
		// the expansion to start from.
		deleteIterations(context);
		_domainObject.remove(context,false);
	}

	/**
	 * Delete the file iterations
	 * @param context
	 * @throws MatrixException
	 */
	private void deleteIterations(Context context) throws MatrixException {
		StringList selects = new StringList();
		selects.add("physicalid");
		ExpansionIterator iter = getFileIterationsIterator(context, selects);
		while (iter.hasNext()) {
			RelationshipWithSelect r = (RelationshipWithSelect) iter.next();
			BusinessObjectWithSelect bo = r.getTarget();
			String iterationPhyId = bo.getSelectData("physicalid");
			//Delete the iteration = delete BO
			deleteOneIteration(context, iterationPhyId);
		}
		iter.close();
	}

	/**
	 * Delete one iteration
	 * @param context matrix context
	 * @param iterationPhyId physical id of the file iteration
	 */
	public void deleteOneIteration(Context context, String iterationPhyId) throws MatrixException {
		try {
			IX3DDriveFileIteration iter = new X3DDriveFileIteration(iterationPhyId);
			iter.open(context);
			// Only the Drive Iteration link from this file is disconnected; the iteration object
			// itself is not removed here.
			iter.toDomainObject().disconnect(context, new RelationshipType("Drive Iteration"), true, this._domainObject);
		} catch (Exception e) {
			_log.error("Fail to delete iteration " + iterationPhyId, e);
			throw new MatrixException(e);
		}
	}

	//============================================================= RENAME
	/**
	 * Update the name. This method is only used to rename the node.
	 * @param context the eMatrix <code>Context</code> object
	 * @param oldName the current name
	 * @param newName the new name
	 * @param parentFolder parent folder
	 */
	@Override
	public boolean rename(Context context, String oldName, String newName, IX3DDriveFolder parentFolder) throws XDriveNamingException, MatrixException
	{
		// The extension attribute and the stored file name are updated only when the base rename
		// succeeds; a false result leaves both unchanged.
		if (super.rename(context, oldName, newName, parentFolder)) {
			String extOld = getExtension(context, oldName);
			String extNew = getExtension(context, newName);
			// Extensions are compared case-insensitively, so a change such as "a.TXT" to "a.txt"
			// leaves the Extension attribute untouched.
			if (!extOld.equalsIgnoreCase(extNew)) {
				setAttributeValue(context, "Extension", extNew);
			}
			MQLCommand.exec(context, "mod bus $1 rename format $2 file $3 $4", new String[]{getObjectId(context), "generic", oldName, newName});
			return true;
		}
		return false;
	}

	/**
	 * Clones a 3DDriveFile in the current folder. If the name is still duplicated, return an error
	 * @param context matrix context
	 * @param name name of the clone
	 * @param owner owner of the clone
	 * @param parentFolder current folder where to create the clone
	 * @param noTitleCorrection skip the check for an existing name
	 * @param displayName display name
	 * @return clone node
	 */
	@Override
	public IX3DDriveNode doClone(Context context, String name, String owner, IX3DDriveFolder parentFolder, boolean noTitleCorrection, String displayName) throws MatrixException {
		// The conflict check uses the display name when one is given, otherwise the name; it is
		// skipped when noTitleCorrection is true.
		if (!noTitleCorrection && isDocumentorSubFolderExists(context, parentFolder, (displayName!=null?displayName:name), null) ) {
			throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_NOT_UNIQUE);
		}
		IX3DDriveNodeFactory factory = new X3DDriveNodeFactory();

		IX3DDriveFile driveFile  = null;
		try {
			String clonePhyId;

			String clone_uniqueName = getNameWithoutbadChars(displayName!=null?displayName:name); 
			// Cut title to keep extension
			if (clone_uniqueName.length() > 116) {
				clone_uniqueName = clone_uniqueName.substring(0, 116);
			}
			clone_uniqueName += getUniqueName(context);

			final CloneParameters cloneParameters = new CloneParameters();
			cloneParameters.setNewName(clone_uniqueName);
			cloneParameters.setNewRev("0");
			cloneParameters.setNewVault("eService Production");
			cloneParameters.setCopyFiles(true);
			BusinessObject clone_bo = _domainObject.clone(context, cloneParameters);
			String cloneObjectId = clone_bo.getObjectId(context);
			_log.debug(cloneObjectId);
			//OWNER
			MQLCommand.exec(context, "mod bus $1 add ownership bus $2 as $3 owner $4", new String[]{cloneObjectId, parentFolder.getObjectId(context), "all", owner});
			DomainObject domObj = DomainObject.newInstance(context, clone_bo);
			domObj.open(context);
			clonePhyId = domObj.getInfo(context, "physicalid");

			//CONNECTION
			ConnectParameters connectParameters = new ConnectParameters();
			connectParameters.setRelType("Drive Content");
			connectParameters.setTarget(parentFolder.getObjectId(context));
			connectParameters.setFrom(true);
			clone_bo.connect(context, connectParameters);
			//RENAME
			String newTitle = getUniqueNameForFileInFolder(context, parentFolder, clonePhyId, displayName != null ? displayName : name);
			_log.debug("Title : " + name + " is equal ? " + newTitle); 
			// This compares against name, not displayName, so when a display name is given a
			// rename is attempted even if the title equals it.
			if (!name.equals(newTitle)) {
				AttributeList list = new AttributeList(1);
				list.add(new Attribute(new AttributeType("Title"), newTitle));
				clone_bo.setAttributeValues(context, list);

				MQLCommand.exec(context, "mod bus $1 rename format $2 file $3 $4", new String[]{clonePhyId, "generic", name, newTitle});
			}

			driveFile = (IX3DDriveFile) factory.getDriveNode(context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, clonePhyId);
		} catch (MatrixException e_me) {
			_log.error("Clone has failed.", e_me);
			throw e_me;
		}
		return driveFile;
	}

	/**
	 * Get LOCK => true/false 
	 * Get FILENAMES => file title 
	 * Get OBJECTIDS => object id 
	 * Get FORMATS => generic 
	 * Get PATHS
	 * Get FILESIZE
	 * @param context matrix context
	 * @param path remote path where to store the file to checkout
	 * @return file information for checkout
	 */
	@Override
	public Map getCheckoutInfo(Context context, String path) {
		Map map = new HashMap();

		String fileFullname = "";
		String objectId = "";
		String fileSize = "";
		String aliasName = "";
		String objectPath = path;

		StringList selectList = new StringList(4); 
		selectList.add("id");
		selectList.add("format[generic].file.size");
		selectList.add(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
		// This alias is selected but not read from the result.
		selectList.add("from[Added Shared Content].attribute[MyDrive Alias]");
		try {
			Map info = getInfo(context, selectList );
			fileFullname = (String)info.get(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
			objectId = (String)info.get("id");
			fileSize = (String)info.get("format[generic].file.size");
		} catch (FrameworkException e) {
			// Any failure reading the object info makes the whole result null, not a partially
			// filled map.
			return null;
		}

		map.put("filenames", new String[] {
				fileFullname
		});
		map.put("objectids", new String[] {
				objectId
		});
		map.put("formats", new String[] {
				FORMAT_GENERIC
		});
		map.put("paths", new String[] {
				path
		});
		// Each key maps to a one-element array; locks is always reported as "false".
		map.put("locks", new String[] {
				"false"
		});
		map.put("filesize", new String[] {
				fileSize
		});
		return map;
	}

	/**
	 * Get a unique name for an Object ID
	 * @param context
	 * @return unique name
	 */
	@Override
	public String getUniqueName(Context context) {
		return _domainObject.getUniqueName("-", 11);
	}

	/**
	 * Set Node to trash
	 *
	 * @param context the eMatrix <code>Context</code> object
	 * @param parentFolder : parent folder of the node
	 * @param oTrashNode the eMatrix <code>IX3DDriveTrashNode</code> object
	 * @exception MatrixException
	 */
	@Override
	public void toTrash (Context context, IX3DDriveFolder parentFolder, IX3DDriveTrashNode oTrashNode) throws XDriveNamingException, MatrixException
	{
		super.toTrash(context, parentFolder, oTrashNode);
		// Removing the recent action runs with the pushed context. Failures are logged and
		// swallowed, so the trash operation already done stays in effect.
		ContextUtil.pushContext(context);
		try {
			String owner = parentFolder.getInfo(context, "owner");
			if (hasRecentAction(context, owner)) {
				removeRecentAction(context, owner);
			}
		}
		catch(Exception e_MQL){
			_log.error("Fail to remove recent action", e_MQL);
		} finally {
			ContextUtil.popContext(context);
		}
	}

	/**
	 * Restores the node from trash and records a RESTORED recent action for the folder owner.
	 */
	@Override
	public void restore(Context context, IX3DDriveFolder parentFolder, IX3DDriveTrashNode oTrashNode) throws XDriveNamingException, MatrixException
	{
		super.restore(context, parentFolder, oTrashNode);
		// Unlike toTrash, a failure here is rethrown. The context is popped on both the error path
		// and the normal path.
		ContextUtil.pushContext(context);
		try {

			addRecentAction(context, parentFolder.getInfo(context, "owner"), IX3DDriveConstants.EX3DDRIVE_INTERACTION.RESTORED, null, false);

		}
		catch(Exception e_MQL){
			ContextUtil.popContext(context);
			throw new MatrixException(e_MQL);
		}
		ContextUtil.popContext(context);

	}
	//============================================================= UPDATE FILE
	/**
	 * Updates some field after file checkin action (upload, restore...).
	 * Created iteration if needed.<br>
	 * @param context context of MQL
	 * @param physicalId search physical id
	 * @param fileName name of the file, must be the current title
	 * @param receipt checkin receipt
	 * @param newIteration create new iteration before updating
	 * @throws MatrixException 
	 */
	public void updateFile(Context context, String physicalId, String fileName, String receipt, boolean newIteration ) throws MatrixException {
		
		String selectedTitle = getInfo(context, "attribute[Title]");
        // A checkin under a name other than the current title is refused before any iteration is
        // created.
        if (!selectedTitle.equals(fileName)) {
            throw new XDriveNamingException(XDriveConflictException.EXDriveNamingErr.NAME_IS_DIFFERENT);
        }
        // When requested, the current content is copied into an iteration first, so the checkin
        // that follows does not lose it.
        if (newIteration)
			createNewIteration(context);
	    
		String format = FORMAT_GENERIC;
		checkinFile(context, physicalId, fileName, format, receipt);

		setAttributeValue(context, "Last Editor", context.getUser());
	}

	private void checkinFile(Context context, String physicalId, String fileName, String format, String receipt) throws MatrixException {
		ArrayList<BusinessObjectProxy> boplList = new ArrayList<BusinessObjectProxy>();
		boplList.add(new BusinessObjectProxy(physicalId, format, fileName, false, false));
		Checkin.doIt(context, receipt, boplList);
		
	}

	/**
	 * Commits thumbnails
	 * 
	 * 
	 * @param context
	 * @param physicalId physical id of the object to update
	 * @param fileName name of the thumbnail file
	 * @param receipt checkin receipt
	 * @throws MatrixException
	 */
	public void commitThumbnail(Context context, String physicalId, String fileName, String receipt) throws MatrixException {
		checkinFile(context, physicalId, fileName, MVL_FORMAT_MX_MEDIUM_IMAGE, receipt);
	}

	/**
	 * Gets the URLs of a file of a business object
	 * @param context
	 * @param businessObjectPhysicalId
	 * @param format
	 * @param fileName
	 * @param temporaryPath
	 * @return file URLs
	 * @throws Exception
	 */
	public String[] getFileURLs(Context context, String businessObjectPhysicalId, String format, String fileName, String temporaryPath) throws Exception {

		BusinessObjectProxy businessObjectProxy = new BusinessObjectProxy(businessObjectPhysicalId, format, fileName, false, false);
		ArrayList<BusinessObjectProxy> businessObjectProxies = new ArrayList<BusinessObjectProxy>();
		businessObjectProxies.add(businessObjectProxy);
		return FileURL.getFileURLs(context, temporaryPath, businessObjectProxies, new FileURLDefaultPolicy());
	}

	/**
	 * Creates a new Iteration object
	 * @param context
	 * @return physical id of the iteration
	 * @throws MatrixException 
	 */
	public String createNewIteration(Context context) throws MatrixException {
		String iterationPhyId = null;
		try {
			// This call also prunes old and surplus iterations before the new index is returned.
			int iterationIndex = getIndexOfNewIteration(context);
			IX3DDriveFileIteration iter = new X3DDriveFileIteration("");
			// The new iteration takes the highest existing index plus one; with no iterations, it
			// gets index 1.
			iterationPhyId = iter.create(context, getInfo(context, "physicalid"), iterationIndex + 1);
		} catch (Exception e) {
			_log.error("Fail to create new iteration", e);
			throw new MatrixException(e);
		}
		return iterationPhyId;
	}

	/**
	 * Get the index of the last iteration.
	 * Iterations older than <code>iterationsDays</code> are deleted,<br>
	 * then the oldest ones are deleted if there are more than <code>iterationsNumber</code> - 1.<br>
	 * 
	 * 
	 * <em>iterationsDays : number of days to keep the iterations</em><br>
	 * @param context
	 * @return index of the last iteration
	 * @throws MatrixException
	 */
	private int getIndexOfNewIteration(Context context) throws MatrixException {
		int newIndex = 0;
		StringList selects = new StringList();
		selects.add("attribute[Iteration]");
		selects.add("physicalid");
		selects.add("originated");
		String fileId = getPhysicalId(context);
		int daysOfIterations = getNumberOfDaysForIteration(context);
		LocalDateTime fromDate = X3DDriveDateService.getDateXdaysBeforeToday(daysOfIterations);
		ExpansionIterator iter = getFileIterationsIterator(context, selects);
		// The map is ordered by index, newest first, so the entries past the limit are the oldest
		// ones.
		Map<Integer, String> iterationsKept = new TreeMap<Integer, String>(Collections.reverseOrder());
		while (iter.hasNext()) {
			RelationshipWithSelect r = (RelationshipWithSelect) iter.next();
			BusinessObjectWithSelect bo = r.getTarget();
			String iterationPhyId = bo.getSelectData("physicalid");
			Integer index = Integer.valueOf(bo.getSelectData("attribute[Iteration]"));
			LocalDateTime dateOrig = X3DDriveDateService.parseDate(bo.getSelectData("originated"));

			//Compute the new index
			if (index > newIndex) newIndex = index;

			// With a day count of 0, fromDate is the current day, so iterations that are older are
			// removed.
			if (daysOfIterations >= 0 && dateOrig.isBefore(fromDate)) {
				//Iteration too old, remove it
				try {
					deleteOneIteration(context, iterationPhyId);
				} catch (MatrixException me) {
					_log.error("Delete of iteration " + iterationPhyId + " fails", me);
					throw me;
				}
			} else {
				//Keep the iteration, newest first
				iterationsKept.put(index, iterationPhyId);
			}
		}
		iter.close();
		//Remove selected iterations if there are too many
		int iterationsNumber = getNumberOfIterations(context)-1;
		// If the page property is missing, the limit is 0 and iterationsNumber becomes -1; the
		// loop then starts at 0.
		if (iterationsKept.size() > iterationsNumber) {
			Object[] keys = iterationsKept.keySet().toArray();
			for (int i = Math.max(iterationsNumber, 0); i < keys.length; i++) {
				String iterationId = iterationsKept.get(keys[i]);
				try {
					deleteOneIteration(context, iterationId);
				} catch (MatrixException me) {
					_log.error("Delete of iteration " + iterationId + " fails", me);
					throw me;
				}
			}
		}
		return newIndex;
	}

	private int getLastIteration(Context context) {
		int lastIteration = 0;
		try {
			StringList selects = new StringList();
			selects.add("attribute[Iteration]");
			selects.add("physicalid");
			String select_isDriveIteration = "from[Drive Iteration]";
			selects.add(select_isDriveIteration);

			String fileId = getPhysicalId(context);
			ExpansionIterator iter = getFileIterationsIterator(context, selects);
			while (iter.hasNext()) {
				RelationshipWithSelect r = (RelationshipWithSelect) iter.next();
				BusinessObjectWithSelect bo = r.getTarget();
				String iterationPhyId = bo.getSelectData("physicalid");
				String isDriveIteration = bo.getSelectData(select_isDriveIteration);
				// Iterations found without an outgoing Drive Iteration link are reconnected to
				// this file during the scan.
				if ("false".equalsIgnoreCase(isDriveIteration)) {
					// connect Drive Iteration
					MQLCommand.exec(context, "connect bus $1 rel $2 to $3", new String[]{iterationPhyId, "Drive Iteration", fileId});
				}
				int index = Integer.valueOf(bo.getSelectData("attribute[Iteration]"));
				if (index > lastIteration)
					lastIteration = index;
			}

			iter.close();
		} catch (Exception e) {
			// Any failure is logged and the highest index found so far is returned, which may be
			// 0.
			_log.error("", e);
		}
		return lastIteration;
	}

	/**
	 * Restore one iteration as last one
	 * @param context
	 * @param iterationId
	 * @throws MatrixException
	 */
	public void restorePreviousIteration(Context context, String iterationId) throws MatrixException {
		try {
			// The current content is first saved as a new iteration, so restoring an old one keeps
			// the version being replaced.
			int iterationIndex = getLastIteration(context);
			IX3DDriveFileIteration iter = new X3DDriveFileIteration("");
			iter.create(context, getInfo(context, "physicalid"), iterationIndex + 1);

			String fileName = getInfo(context, "attribute[Title]");

			String fileId = getObjectId(context);
			//Delete current file
			MQLCommand.exec(context, "delete bus $1 format $2 file $3", new String[]{fileId, "generic", fileName});
			//Move from iteration ID
			MQLCommand.exec(context, "mod bus $1 move from $2 $3", new String[]{fileId, iterationId, "all"});
			//Delete old iteration	
			MQLCommand.exec(context, "delete bus $1", new String[]{iterationId});
			//Rename fileId
			String modRenameRequest = "mod bus $1 rename format $2 file $3 $4";
			String realFileName = getInfo(context, "format[generic].file.name");
			// The moved file keeps the iteration's file name; it is renamed back to the current
			// title when the two differ.
			if (!fileName.equals(realFileName) ) {
				MQLCommand.exec(context, modRenameRequest, new String[]{fileId, "generic", realFileName, fileName});
			}
		} catch (Exception e) {
			String msgErr = "Fail restoring iteration " + iterationId;
			_log.error(msgErr, e);
			throw new MatrixException(e);
		}
	}

	private int getNumberOfIterations(Context context) {
		String res = "";
		try {
			res = MQLCommand.exec(context, "print page $1 select $2", new String[]{"3DDriveControlCenter", "property[iterationsnumber]"});
			// If the property is absent or unreadable, 0 is returned. The number is whatever
			// follows "iterationsnumber value " in the output.
			if (res.indexOf("value") == -1) return 0;
			String[] result = res.split("iterationsnumber value ");
			return Integer.parseInt(result[1].trim());
		} catch (Exception e) {
			_log.error("Fail getting number of iterations", e);
			return 0;
		}
	}

	private int getNumberOfDaysForIteration(Context context) {
		String res = "";
		try {
			res = MQLCommand.exec(context, "print page $1 select $2", new String[]{"3DDriveControlCenter", "property[iterationsdays]"});
			// -1 is returned when the property is missing or cannot be parsed, so no iteration
			// expires by age.
			if (res.indexOf("value") == -1) return -1;
			String[] result = res.split("iterationsdays value ");
			return Integer.parseInt(result[1].trim());
		} catch (Exception e) {
			_log.error("Fail getting days of iterations", e);
			return -1;
		}
	}

	public ExpansionIterator getFileIterationsIterator(Context context, StringList selects) {
		ExpansionIterator iter = null;
		try {
			iter = this.getExpansionIterator(context, 
					"Drive Iteration", 
					"DriveFile", 
					selects, null, 
					true, false, 
					(short)1, "", "", 
					(short)0, (short)0);
		} catch (MatrixException e) {
			_log.error("Fail to get Expansion Iterator", e);
		}
		// Returns null when the expansion fails; callers here use the iterator without checking.
		return iter;
	}

	//========================================================================
	/**
	 * Records a recent action of a person on this file.
	 * @param context 
	 * @param ownerName user name 
	 * @param interactionType type of interaction.
	 * @param connectionId existing recent content connection, null or empty to create a new one
	 * @param resetInteractionType reset the interaction type of the connection first
	 * @throws MatrixException
	 */
	public void addRecentAction(Context context, String ownerName, IX3DDriveConstants.EX3DDRIVE_INTERACTION interactionType, String connectionId, boolean resetInteractionType) throws MatrixException {
		// A null or empty connection id creates a new Drive Recent Content link from the person.
		// Otherwise the existing link's interaction type is updated.
		if (null==connectionId || connectionId.isEmpty()) {
			MQLCommand.exec(context, "connect bus $1 $2 $3 rel $4 to $5 $6 $7", true, false, new String[]{"Person", ownerName, "-", "Drive Recent Content", getPhysicalId(context), "Interaction Type", interactionType.toString()});
		} else {
			String removeInteractionRequest = 
					"mod connection $1 $2 $3 ";
			if (resetInteractionType) {
				// Reset interaction type of previous action
				MQLCommand.exec(context, removeInteractionRequest, true, false, new String[]{connectionId, "Interaction Type", IX3DDriveConstants.EX3DDRIVE_INTERACTION.NOINTERACTION.toString()});
			}
			// Update current action
			MQLCommand.exec(context, removeInteractionRequest, true, false, new String[]{connectionId, "Interaction Type", interactionType.toString()});
		}
	}
	public void removeRecentAction(Context context, String ownerName) throws MatrixException {
		MQLCommand.exec(context, "disconnect bus $1 $2 $3 rel $4 to $5", true, false, new String[]{"Person", ownerName, "-", "Drive Recent Content", getPhysicalId(context)});
	}

	private boolean hasRecentAction(Context context, String ownerName) {
		boolean res = false;
		String expandCmd = "expand bus $1 $2 $3 from rel $4 select rel $5 select bus where $6 dump $7";
		try {
			String filter = "physicalid==" + getPhysicalId(context);
			String recentAction = MQLCommand.exec(context, expandCmd, new String[]{"Person", ownerName, "-", "Drive Recent Content", "physicalid", filter, "|"});
			// Any non-empty expansion output means a link to this file exists. On error, false is
			// returned.
			res = !recentAction.isEmpty();
		} catch (MatrixException e) {
			_log.error("Fail get has recent", e);
		}
		return res;
	}
}
