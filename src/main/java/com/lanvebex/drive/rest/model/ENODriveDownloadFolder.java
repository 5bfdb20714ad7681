package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENODownloadAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Download adaptor that zips the files of one folder, optionally its whole tree, and exposes the
 * zip URL, the file count and the total checkout size.
 */
class ENODriveDownloadFolder extends X3DENODownloadAdaptor  {
	
	/**
	 * 
	 * @param context the database context
	 */
	public ENODriveDownloadFolder ( Context context) {
		
		super(context);
	}

	/**
	 * Add JSON to response 
	 */
	@Override
	public JsonObjectBuilder getJson(StringList toInclude, boolean recurse ){

		// The count and size fields are added only when either key is requested; both are then
		// added together.
		JsonObjectBuilder job = super.getJson(toInclude, recurse);
		// add only if requested
		if (toInclude.contains("count")||toInclude.contains("size") ) {
			// add node info
			job.add("count",this._fileCount);
			job.add("size",this._checkoutSize);
			
		}
		return job;
	}
	

	/**
	 * Build the download URL of the content of a folder
	 */
	@SuppressWarnings("unchecked")
	public X3DENOIJsonObj get(Map params) throws MatrixException  {
		
		// Without a physicalid the object is returned unchanged with an empty path, not null.
		if (!params.containsKey ("physicalid")) return this; // nothing to do
		
		_trace.debug("Start Download Folder");
		// The path is reset first so that any early return or failure leaves no URL from an
		// earlier call.
		_path = "";
		// expand case
		boolean bExpand = !"FALSE".equalsIgnoreCase((String) params.getOrDefault ( "expand", "FALSE"));
		
		String pPath = "" ;
		try {
			// Checkout info and the zip checkout run in one transaction; every early exit below
			// aborts it, and only the full path commits.
			this._context.start( false); 
			
			String physicalId = (String) params.get( "physicalid"); 
			// Get Node Factory 
			String strParentFolderName = "";
			IX3DDriveNodeFactory driveNodeFactory = X3DDriveFactoryService.getNodeFactory();
			
			// Special Case: Root Folder
			if ( "DSROOT".equalsIgnoreCase(physicalId)) {
				// DSROOT is replaced by the real root folder id before the shared-with-me test, so
				// the root follows the regular folder branch.
				physicalId = ENODriveServices.getRootFolderID (this._context);
				
			} 
			
			// init result map 
			Map mapDocuments = null;
			IX3DDriveFolder driveNode;
			
			// Special Case: Shared With Me Folder
			if ( "sharedwithme".equalsIgnoreCase(physicalId)) {
				driveNode = (IX3DDriveFolder)driveNodeFactory.getDriveNode ( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVESHAREDWITHME, physicalId);
				// This fixed name becomes the zip file name, giving "Shared With Me.zip".
				strParentFolderName = "Shared With Me";
				// Get Child Nodes
				mapDocuments = getDocumentsSharedWithMe ();
				// check if result
				if ( null == mapDocuments || mapDocuments.size ()==0) {
					ENODriveServices.abortTransaction(_context);
					// A null return means there is nothing to download, as opposed to returning
					// this with an empty path.
					return null;
				}
			} else { // regular folder
				driveNode = (IX3DDriveFolder)driveNodeFactory.getDriveNode ( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, physicalId);
				// open
				driveNode.open( this._context);
				// expand case
				if (bExpand) {
					// Both branches put "FolderName" into the map; the cast below relies on it.
					mapDocuments = expandAllFolder (driveNode );
				} else {
					mapDocuments = getDocumentsUnderFolder (driveNode );
				}
				if ( null == mapDocuments ) {
					ENODriveServices.abortTransaction(_context);
					return null;
				}
				// Name
				strParentFolderName = ((String[]) mapDocuments.get("FolderName"))[0];
			}
			
			// All five arrays are parallel, one entry per file, and getDownloadURL pairs them by
			// index.
			String[] astrObjIds = (String[]) mapDocuments.get("objectids");
			String[] astrFileNames = (String[]) mapDocuments.get("filenames");
			String[] astrFormats = (String[]) mapDocuments.get("formats");
			String[] astrPaths = (String[]) mapDocuments.get("paths");
			String[] astrIsLocked = (String[]) mapDocuments.get("locks");
			// Unboxing: both producers store filesize as a Long, so a missing key would throw
			// NullPointerException here.
			long l_Size = (Long) mapDocuments.get("filesize");
			pPath = getDownloadURL ( strParentFolderName, astrFileNames, astrObjIds, astrFormats, astrPaths, astrIsLocked);
			// Store the number of files to download 
			_fileCount = astrObjIds.length;
			// Stored for getJson, which reports it as "size".
			_checkoutSize = l_Size;

            // Committed before the audit log, so the download is logged only after the transaction
            // succeeds.
            this._context.commit();
            
			mapDocuments.clear();
			
			I3DXAuditLog.logEvent("3DDrive_Download", driveNode.getDownloadAuditInfo(this._context,bExpand));
			
		} catch (MatrixException e) {
			
			// Any database failure aborts the transaction and makes the method return null.
			ENODriveServices.abortTransaction(_context);
			pPath = "";
			
		} catch (RuntimeException e) {
			ENODriveServices.abortTransaction(_context);
			throw e;
		} 
		 this._path = pPath;
		// A non-empty path is the only success signal; every other outcome returns null.
		if ( null != _path && !"".equals(_path) ) {
			return this;
		}
		return null;
	}
	

	/**
	 * Get the checkout info of the files directly under a folder
	 * 
	 * @param folderNode the folder
	 * @return the checkout info with the folder name, null if the folder is trashed or has no checkout info
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	protected Map getDocumentsUnderFolder( IX3DDriveFolder folderNode ) throws MatrixException {
		Map mapDocuments = null;
		String pFolderName = "";
		// A trashed folder yields null, which the caller treats as nothing to download.
		if (folderNode.isTrashed(this._context)) return null;
		
		// get Folder Name
		pFolderName = folderNode.getInfo(this._context, "attribute[Title]");
		  
		// The folder title is passed through, and the returned map is then tagged with it as
		// "FolderName".
		mapDocuments = folderNode.getCheckoutInfo(this._context,pFolderName);
		
		// check if folder is not empty
		if ( null != mapDocuments ) {
			mapDocuments.put( "FolderName", new String[] {pFolderName});
		} else {
			return null;
		}
		return mapDocuments;
		
	}
	/**
	 * Get the checkout info of the drive files shared with the current user
	 * 
	 * @return the checkout info, null if there is no shared file
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	protected Map getDocumentsSharedWithMe( ) throws MatrixException {
		Map<String,Object> mapDocuments = null;
		mapDocuments = new HashMap<String,Object>();
		List<String> lFileNames = new ArrayList<String>();
		List<String> lObjectIds = new ArrayList<String>();
		List<String> lFormats = new ArrayList<String>();
		List<String> lPaths = new ArrayList<String>();
		List<String> lIsLocked = new ArrayList<String>();
		
		String[] ptIds = null;

		// objects shared with the current user, keyed by object id
		Map mapSharedObjects = null; 
		// Failures while listing shared objects are swallowed, leaving the map null, so keySet
		// below would throw NullPointerException.
		try {
			mapSharedObjects = AccessRightsServicesProvider.getAccessRightsNavigationServices().getObjectsSharedWithMe(this._context);
		} catch (Exception e) {}
		// Retrieve Object IDs as a String array 
		Set keyset = mapSharedObjects.keySet();
		// Ids are the keys of the shared-objects map; its values are not used.
		ptIds = (String[]) keyset.toArray(new String[keyset.size()]);
		
		long l_totalSize = 0;
		try {
			StringList slSelect = new StringList();
			slSelect.add("type");
			slSelect.add("id");
			slSelect.add("attribute[Title]");
			slSelect.add("format[generic].file.size");
			// Get a drive Node to run the lookup
			IX3DDriveNode driveNode = X3DDriveFactoryService.getNodeFactory().getDriveNode (_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT,"");
			// Use the findObjectsbyIds util function
			MapList objectList = driveNode.findObjectsbyIds(_context, ptIds, slSelect);
			// Only objects of type DriveFile are kept; folders shared with the user are left out.
			if ( null != objectList) {
				Iterator itr = objectList.iterator();
				while (itr.hasNext()) {
					
					// for each id 
					Map mapObj = (Map) itr.next();
					if ( null == mapObj ) continue;
					// check if only drive file 
					if ("DriveFile".equals(mapObj.get("type"))) {
						
						// Get Title / ID
						lFileNames.add((String ) mapObj.get("attribute[Title]"));
						lObjectIds.add((String ) mapObj.get("id"));
						// Shared files go at the top level of the zip with no sub-path and are
						// never flagged as locked.
						lPaths.add("");
						lIsLocked.add("false");
						lFormats.add(DomainConstants.FORMAT_GENERIC);
						// Sizes are summed across files, for example 100 and 250 give 350; a
						// missing or non-numeric size throws NumberFormatException.
						l_totalSize+=Long.parseLong((String ) mapObj.get("format[generic].file.size"));

					}
				}
			}
		} catch (MatrixException ex) {
				_trace.error("Fail getting Documents shared with me",ex);
				
				return null;

		}
		 
		// An empty list, including when nothing shared is a file, returns null rather than an
		// empty map.
		if (lFileNames.size()==0 ) {
			return null;
		}
		
		// put results to map 
		mapDocuments.put("filenames", lFileNames.toArray(new String[0]));
		mapDocuments.put("objectids", lObjectIds.toArray(new String[0]));
		mapDocuments.put("formats", lFormats.toArray(new String[0]));
		mapDocuments.put("paths", lPaths.toArray(new String[0]));
		mapDocuments.put("locks", lIsLocked.toArray(new String[0]));
		// Stored as a boxed Long, which get() unboxes, unlike the String[] entries.
		mapDocuments.put("filesize", l_totalSize);
		return mapDocuments;
		
	}
	/**
	 * Check out the files into a zip and build its download URL
	 * 
	 * @param parentFolderName name of the zip file
	 * @param astrFileNames file names
	 * @param objectIdList object ids
	 * @param objectFormatList formats
	 * @param objectPathList paths inside the zip
	 * @param astrIsLocked lock flags
	 * @return the download URL, empty if there is no object
	 * @throws FrameworkException
	 */
	protected String getDownloadURL(
			 String parentFolderName,
			 String[] astrFileNames,
			 String[] objectIdList,
			 String[]  objectFormatList,
			 String[] objectPathList,
			 String[] astrIsLocked ) throws FrameworkException {
		
		String pDownloadURL = "";
		
		// With no objects, no checkout is made and the empty string means no URL.
		if (objectIdList.length==0 ) {
			return "";
		} else {
			// build file ZIP name
			String strZipFileName = parentFolderName+".zip";
			
			// The files are checked out into a single zip named after the parent folder, for
			// example "Docs.zip".
			Map mapURL = ENODriveServices.checkout(this._context, objectIdList, astrFileNames, objectFormatList, astrIsLocked, objectPathList, true, strZipFileName, "");
			String action = (String)mapURL.get("action");
			String fcsTicket = (String)mapURL.get("ticket");
			// URL-encode the ticket
			fcsTicket  = XSSUtil.encodeForURL(fcsTicket);
			// Result shape: action?__fcs__jobTicket=<encoded
			// ticket>&jobTicket=__fcs__jobTicket&__fcs__attachment=true.
			pDownloadURL = action+"?__fcs__jobTicket="+fcsTicket+"&jobTicket=__fcs__jobTicket";
			// download as attachment
			pDownloadURL+="&__fcs__attachment=true";
			return pDownloadURL;
	
		}
	}	
	
	
	/**
	 * Get the checkout info of all the files in the folder tree
	 * 
	 * @param parentDriveNode the root folder
	 * @return the checkout info with the folder name, null if the folder is trashed or has no file
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	protected Map expandAllFolder( IX3DDriveNode parentDriveNode ) throws MatrixException {
		
		Map<String,Object> mapListDocuments =null; 
		// A trashed root folder yields null, so the caller returns null.
		if ( parentDriveNode.isTrashed(_context)) return null;
		 StringList slSelect = new StringList();
		 slSelect.add("type");
		 slSelect.add("attribute[Title]");
		 slSelect.add("physicalid");
		 slSelect.add("id");
		 slSelect.add("format[generic].file.size");
		 // Get Folder Name
		 Map mapInfo =  parentDriveNode.getInfo(this._context, slSelect);
		 String strParentFolderName = (String) mapInfo.get("attribute[Title]");
		// Set expand limit to 0
		short nExpandLimit = 0;
		String strRelationshipPattern = "";
		String strObjectPattern = "";
		short nRecurseToLevel = 0; 
		short nObjectFilter = 0; 
		// get children
		ExpansionIterator iter = parentDriveNode.getChildrenIterator( this._context,slSelect,
        		null,
        		nExpandLimit,
        		strRelationshipPattern,
        		strObjectPattern,
        		nRecurseToLevel,
        		nObjectFilter);
		
		List<Map<String, String>> lListDocuments = new ArrayList<Map<String, String>>();
		// Physical ids already seen, so an object reached twice in the tree is listed only once.
		StringList slObjectsIds = new StringList();
        // Main Loop
        // Iterate through the open iterator
        if (iter.hasNext()) {
            // Get first
            RelationshipWithSelect relDocs = (RelationshipWithSelect) iter.next();
            // The first relationship's level becomes the reference level for the top of the tree.
            short level = relDocs.getLevel();
            BusinessObjectWithSelect objectRoot = relDocs.getTarget();
            // Recursive treatment
            treatObjectMapRecursively(iter,
            		strParentFolderName,
            		level,
            		objectRoot,
        			lListDocuments,
        			slObjectsIds);
        }
        // Free memory
        iter.close();
       	
        
		// Check length of documents
		if (lListDocuments.size()!=0) {
			// The map stays null when no file was found, so an empty tree gives the same null as a
			// trashed folder.
			mapListDocuments  = new HashMap<String,Object>();
			List<String> listPhysicalIds =  new StringList();
			List<String> listObjectIds =  new StringList();
			List<String> lFileNames =  new StringList();
			List<String> lFormats =  new StringList();
			List<String> lPaths =  new StringList();
			List<String> lIsLocked =  new StringList();
			List<String> lFileSizes =  new StringList();
			lListDocuments.forEach(mapFile ->  {
				listObjectIds.add(mapFile.get("objectids"));
				listPhysicalIds.add(mapFile.get("physicalid"));
				lFileNames.add(mapFile.get("filenames"));
				lFormats.add(DomainConstants.FORMAT_GENERIC);
				// Locks are "FALSE" here but "false" in the shared list; both spellings reach
				// checkout.
				lIsLocked.add("FALSE");
				lPaths.add(mapFile.get("paths"));
				lFileSizes.add(mapFile.get("filesize"));

			});
			
			mapListDocuments.put("physicalid",listPhysicalIds.toArray(new String[0]));
			mapListDocuments.put("objectids",listObjectIds.toArray(new String[0]));
			mapListDocuments.put("filenames",lFileNames.toArray(new String[0]));
			mapListDocuments.put("formats",lFormats.toArray(new String[0]));
			mapListDocuments.put("locks",lIsLocked.toArray(new String[0]));
			mapListDocuments.put("paths",lPaths.toArray(new String[0]));
			
			// reduce().get() is safe because the list is non-empty here; a missing size would
			// throw NumberFormatException.
			long l_totalSize =lFileSizes.stream().map(lo -> Long.parseLong(lo))
					 .reduce(Long::sum).get();
			mapListDocuments.put("filesize", l_totalSize);
			// put parrent folder name
			mapListDocuments.put( "FolderName", new String[] {strParentFolderName});


		}
		
		return mapListDocuments;
	}
	/**
	 * Recursive function to process the ExpansionIterator
	 *
	 * @param iter The iterator
	 * @param parentFolderName The path of the folder holding the current level
	 * @param iRootLevel The level of the root node
	 * @param rootObject The Business Object root node
	 * @param lListDocuments The list receiving the found files
	 * @param slObjectsIds The physical ids already processed
	 * @return RelationshipWithSelect The last processed Database relationship (with its business object as TARGET)
	 * @throws MatrixException If operation fails
	 */
	@SuppressWarnings("unchecked")
	private RelationshipWithSelect treatObjectMapRecursively(	ExpansionIterator iter,
			 String parentFolderName,
	         short iRootLevel,
	         // Business Object TARGET
	         BusinessObjectWithSelect rootObject,
	 		 List<Map<String, String>> lListDocuments,
	 		 StringList slObjectsIds )
	throws MatrixException {
		// Loop tag
		boolean bLoop = true;
		// Result relationship
		RelationshipWithSelect relResult = null;
		// Current relationship
		RelationshipWithSelect relTempo;
		// Use recursive method on all the children
		BusinessObjectWithSelect objectTempo = rootObject;
		// Stays as set from the previous step; if it goes below iRootLevel the loop ends and the
		// caller resumes at that level.
		short nextLevel;
		// path of the children of the last folder met at this level
		String strChildFolderName = parentFolderName;
		 // map of user object's data (used in list return mode)
	    Map<String, String> docElement;
	    // Main Loop
	    while (bLoop) {
	    	// reset map
	    	docElement = new HashMap<String, String>();
			// An object already in slObjectsIds is skipped, but the walk still descends under it.
			String strPhysicalID = objectTempo.getSelectData("physicalid");
			// skip objects already processed
			if (!slObjectsIds.contains(strPhysicalID)) {
				String strType = objectTempo.getSelectData("type");
				String strTitle = objectTempo.getSelectData("attribute[Title]");
				
				// check type drive file
				if ("DriveFile".equalsIgnoreCase(strType) ) {
					
					String strObjectsIds = objectTempo.getSelectData("id");
					String strFileSizes = objectTempo.getSelectData("format[generic].file.size");

					docElement.put( "physicalid",strPhysicalID);
					docElement.put( "filenames",strTitle);
					docElement.put( "objectids",strObjectsIds);
					// A file's zip path is the folder path of its level, for example "Root/Sub".
					docElement.put( "paths",parentFolderName);
					docElement.put( "filesize",strFileSizes);
					// add to list
					lListDocuments.add(docElement);
					// update object Ids
					slObjectsIds.add(strPhysicalID);
					
				} else if ("DriveFolder".equalsIgnoreCase(strType) ) {
					// Only the last folder met at this level sets the path given to the deeper
					// nodes that follow it.
					strChildFolderName=parentFolderName+"/"+strTitle;
					// update object Ids
					slObjectsIds.add(strPhysicalID);
					
				} 
			}
			// Move to next object
	        bLoop = iter.hasNext();
	        if (bLoop) {
	            // Get the new node to process +
	            // the relationship that link both levels
	            relTempo = (RelationshipWithSelect) iter.next();
	            // Recorded before any recursion so the caller always gets the last relationship
	            // consumed.
	            relResult = relTempo;
	            // Get level of current processed nodes
	            nextLevel = relTempo.getLevel();
	            // Get current object
	            objectTempo = relTempo.getTarget();
	            // if next level is deeper than the current level
	            if (nextLevel > iRootLevel) {
	                // Process the branch that follows the current node
	                relResult = treatObjectMapRecursively(iter,
                    		 strChildFolderName,
                    		 nextLevel,
             				// Business Object TARGET
             				objectTempo,
             				lListDocuments,
             				slObjectsIds);
	                // Now set level back to the last level processed
                    if (null!=relResult) {
                        // Replace current relationship
                        relTempo = relResult;
                        // Set current level to the one of the current relationship
                        nextLevel = relTempo.getLevel();
                        // The recursion has already consumed this node, so the loop goes on from
                        // it without calling next again.
                        objectTempo = relTempo.getTarget();
                    } else {
                        // Exit loop
                        bLoop = false;
                    }
	            }
	            // Check if we are at the right level
	            if (nextLevel < iRootLevel) {
	                // Loop tag set to stop
	                bLoop = false;
	            }
	        }
			
	    }

	    // Return last relationship processed
	    return relResult;
	}
	


}
