package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.lanvebex.i3dx.log.I3DXAuditLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Zips several files and folders, given as a list of ids, into one download.
 */
class ENODriveDownloadMultiple extends ENODriveDownloadFolder  {
	
	/**
	 * 
	 * @param context the database context
	 */
	public ENODriveDownloadMultiple ( Context context) {
		
		super(context);
	}

	/**
	 * Build the download URL of several files and folders
	 */
	@SuppressWarnings("unchecked")
	public X3DENOIJsonObj get(Map params)  {
		
		// Without ids the object is returned unchanged rather than null.
		if (!params.containsKey ("ids")) return this; // nothing to do
		
		_trace.debug("Start Download Multiple");
		_path = "";
		// expand case
		boolean bExpand = !"FALSE".equalsIgnoreCase((String) params.getOrDefault ( "expand", "FALSE"));
		// ids must be a StringList; any other type throws ClassCastException.
		StringList slIds = (StringList) params.get( "ids");
		Iterator<String> itr = (Iterator<String>) slIds.iterator();
		// to keep parent folder name
		String strParentFolderName = "";
		// pointer on each sub elements
		List<Map<String,String[]>> lDocuments = new ArrayList<Map<String,String[]>>();
		try {
			// start transaction
			this._context.start(false);
			while(itr.hasNext()){
				String id = itr.next();
				// A failure on one id is logged and skipped, so the others are still zipped.
				try {
					// Get checkout info
					Map<String,String[]> mapMultiple = addCheckout(id, bExpand);
					// if element exist 
					if (  null != mapMultiple && !mapMultiple.isEmpty()) 
						lDocuments.add(mapMultiple);
					// retrieve parent node in selection to get folder name
					if ( strParentFolderName.isEmpty()) 
						strParentFolderName=getParentFolderName(id);
					
				} catch (MatrixException ex) {
					_trace.error("Fail getting IDS to download",ex);
				}
			}
			// check if list is empty
			if ( lDocuments.size()==0) {
				ENODriveServices.abortTransaction(_context);
				return null;
			}
			// init final map
			List<String> lObjectIds =  new ArrayList<>();
			List<String> lFFileNames =  new ArrayList<>();
			List<String> lFormats =  new ArrayList<>();
			List<String> lPaths =  new ArrayList<>();
			List<String> lIsLocked =  new ArrayList<>();
			for ( Map<String,String[]> mapMultiple:lDocuments) {
				String[] astrObjIds = mapMultiple.get("objectids");
				String[] astrFileNames = mapMultiple.get("filenames");
				String[] astrFormats = mapMultiple.get("formats");
				String[] astrPaths = mapMultiple.get("paths");
				String[] astrIsLocked = mapMultiple.get("locks");
				// A file gives its size as a one-element array, a folder as a Long total.
				Object size = ((Map) mapMultiple).get("filesize");
				_checkoutSize += (size instanceof Long) ? (Long) size : Long.parseLong(((String[]) size)[0]);
				lObjectIds.addAll(Arrays.asList(astrObjIds));
				lFFileNames.addAll(Arrays.asList(astrFileNames));
				lFormats.addAll(Arrays.asList(astrFormats));
				lPaths.addAll(Arrays.asList(astrPaths));
				lIsLocked.addAll(Arrays.asList(astrIsLocked));
				// Cleared once copied, since only the merged lists are used afterwards.
				mapMultiple.clear();
			}
            String[] astrObjectList = lObjectIds.toArray(new String[0]);
            // The merged lists stay parallel because each source map adds the same number of
            // entries to every list.
            this._path = getDownloadURL ( strParentFolderName, lFFileNames.toArray(new String[0]), astrObjectList,lFormats.toArray(new String[0]),
            		lPaths.toArray(new String[0]),lIsLocked.toArray(new String[0]));
            this._context.commit();
            
		} catch (MatrixException e) {
            _trace.error("Fail getting URL to download",e);
            ENODriveServices.abortTransaction(_context);
            this._path = "";
		} catch (RuntimeException e) {
			ENODriveServices.abortTransaction(_context);
			throw e;
		} 
		if ( null != _path && !"".equals(_path) ) {
			return this;
		}
		return null;
	}
	/**
	 * Get the checkout info of a file or folder
	 * 
	 * @param id the object id
	 * @param bExpand whether folders are expanded recursively
	 * @return the checkout info
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	private Map<String,String[]> addCheckout(String id , boolean bExpand) throws MatrixException {
		
		String strType;
		
		Map<String,String[]> mapDocuments = null;
		if (  "sharedwithme".equalsIgnoreCase(id)) {
			return getDocumentsSharedWithMe();
		} else {
			// Only DSROOT is mapped to the root id; the file branch below still uses the raw id.
			String strPID =id;
			// case root folder 
			if ( "DSROOT".equalsIgnoreCase(id)) {
				strType = "DriveFolder";
				// Get Root Folder ID
				strPID = ENODriveServices.getRootFolderID (this._context);
			} else {
				strType = ENOModelCommonServices.getTypeFromID(_context,strPID);
			}
			IX3DDriveNode driveNode = null;
			IX3DDriveNodeFactory driveNodeFactory = X3DDriveFactoryService.getNodeFactory();
			
			// Any type other than DriveFolder is opened as a drive file.
			if ( "DriveFolder".equals(strType)) {
				
				IX3DDriveFolder driveNodeFolder = (IX3DDriveFolder)driveNodeFactory.getDriveNode ( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, strPID);
				// open
				driveNodeFolder.open( this._context);
				// expand case
				if (bExpand) {
					mapDocuments = expandAllFolder (driveNodeFolder );
				} else {
					mapDocuments = getDocumentsUnderFolder (driveNodeFolder );
				}
				driveNode = driveNodeFolder;
				
			} else {
				
				IX3DDriveFile driveNodeFile = (IX3DDriveFile)driveNodeFactory.getDriveNode ( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, id);
				// open
				driveNodeFile.open( this._context);
				mapDocuments = driveNodeFile.getCheckoutInfo(this._context,"");
				driveNode = driveNodeFile;
			}

			// Logged for each id as it is read, before the outer transaction commits.
			I3DXAuditLog.logEvent("3DDrive_Download", driveNode.getDownloadAuditInfo(this._context,bExpand));

		}
		return mapDocuments;
	}	
	/**
	 * Get the name of the parent folder of an object
	 * 
	 * @param id the object id
	 * @return the parent folder name
	 */
	private String getParentFolderName(String id ) {
		// default name
		String strParentFolderName = "SharedWithMe";
		// shared with me or root folder: set to 3DDrive
		if ( "sharedwithme".equalsIgnoreCase(id) 
				||  "DSROOT".equalsIgnoreCase(id)) {
			strParentFolderName= "3DDrive";
		} else {
			StringList slSelect = new StringList();
			slSelect.add("attribute[Title]");
			// Indicate whether or not a transaction is necessary
			boolean neededOpen = false;
			// retrieve folder name 
			try {
				// Check if not in transaction 
				if ( !this._context.isTransactionActive()) {
					neededOpen = true;
				}
				IX3DDriveNode driveNodeDC = X3DDriveFactoryService.getNodeFactory().getDriveNode( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, id);
				// Start a transaction if necessary
				if (neededOpen) {
						this._context.start(false);
				}
				ExpansionIterator itr = driveNodeDC.getParentIterator(this._context, slSelect, null, (short)1,"","",(short)1,(short)1);
				// Get first result
				if (itr.hasNext()) {
					// Get parent node
					BusinessObjectWithSelect relDocs = ((RelationshipWithSelect) itr.next()).getTarget();
					if  ( null != relDocs ) {
						// Get Name
						strParentFolderName = relDocs.getSelectData("attribute[Title]");
					}
				}
				// force the closing of the iterator
				itr.close();
				// close transaction if necessary
				if (neededOpen) {
					this._context.commit();
				}
			} catch (MatrixException ex) {
				// Only a transaction opened here is aborted; a caller's transaction stays open.
				if (neededOpen) {
					ENODriveServices.abortTransaction( this._context);
				}
			}
			
		}
		return strParentFolderName;
	}

}
