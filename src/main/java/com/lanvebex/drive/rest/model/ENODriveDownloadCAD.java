/*
 * Builds a download link for a CAD drive file together with the files it references. get() expands
 * the file through X3DDriveCADServices into its referenced files, the files it could not find, its
 * original type and a folder id. A "gml" file downloads its whole folder, kept to the expanded
 * files with paths relative to that folder. Other types check out only the expanded ids through
 * getCheckoutFiles. getDownloadURL turns the result into a checkout URL, zipped when more than one
 * file is counted. getJson adds the missing files, in a detailed form when setInformations has
 * switched on debug.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class ENODriveDownloadCAD extends ENODriveDownloadFolder {

	/**
	 * Set from the second expansion result, keyed by the missing file's id. getJson reads it.
	 */
	private HashMap<String, JsonObject> _missingFiles = new HashMap<String, JsonObject>();
	/**
	 * Set only by setInformations, so it must be called before getJson for debug output.
	 */
	private boolean _debug = false;
	
	public ENODriveDownloadCAD(final Context context) {
		super(context);
	}

	@Override
	public X3DENOIJsonObj get(Map informations) throws MatrixException {
		// Without a "physicalid" key this returns itself with no path set.
		if (!informations.containsKey("physicalid")) {
			return this;
		}
		
		String expandStr = (String)informations.get("expand");

		_trace.debug("Start Download CAD Expanded");
		_path = ""; // set _path empty, the returned _path is set below.
		String URL = "";

		try {
			String xDriveFileId = (String)informations.get("physicalid");

			IX3DDriveNodeFactory xFactory = X3DDriveFactoryService.getNodeFactory();
			IX3DDriveFile xDriveFile = (IX3DDriveFile)xFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, xDriveFileId);
			xDriveFile.open(_context);
			
			// The file's Title serves both as the root name for the expansion and as the zip name,
			// before ".zip" is added.
			String filenameWithoutExtension = xDriveFile.getInfo(_context,"attribute[Title]");
			HashMap fileList = new HashMap();
			HashMap<String, String> filesWeHaveAccessTo = new HashMap<String, String>();
			String originalTypeOfFile ="";	
			String folderObjId="";
			// Expand - visit all links
			XDriveCADException xde = null;

			try {
				X3DDriveCADServices expandService = new X3DDriveCADServices(new ENOCSSearchServices(_context));
				
				// The result array holds, in order, the file map, the missing files, the original
				// file type and the folder object id.
				Object[] returnData = expandService.expandCADFile(xDriveFileId,filenameWithoutExtension,expandStr);
				fileList = (HashMap)returnData[0];
				_missingFiles = (HashMap<String, JsonObject>)returnData[1];
				originalTypeOfFile = (String)returnData[2];
				folderObjId = (String)returnData[3];
				
				// Each value of fileList is itself a map entry from a file id to its path. Only
				// "gml" downloads keep the path; the other branch puts an empty path for each id.
				for (Map.Entry<String, String> cadFileMap : (Collection<Map.Entry<String, String>>) fileList.values()) {
					String cadFileId = cadFileMap.getKey();

					if (originalTypeOfFile.equalsIgnoreCase("gml"))
						filesWeHaveAccessTo.put(cadFileId, cadFileMap.getValue());
					else
						filesWeHaveAccessTo.put(cadFileId, "");

				}
			} catch (XDriveCADException ex) {
				// The CAD exception is held and rethrown after the URL is built, so the caller
				// receives it with the URL attached.
				xde = ex;
				filesWeHaveAccessTo.put(xDriveFileId, "");
			} catch (Exception ex) {
				// Any failure in the expansion falls back to downloading just the requested file,
				// and originalTypeOfFile stays empty.
				filesWeHaveAccessTo.put(xDriveFileId, "");
			}

			Map<String, String[]> information = null;
		
			if(originalTypeOfFile.equalsIgnoreCase("gml")){
				
				// "DSROOT" is turned into the real root folder id before the folder node is looked
				// up.
				if("DSROOT".equalsIgnoreCase(folderObjId)){
					folderObjId = ENODriveServices.getRootFolderID(_context);
				}
				
				IX3DDriveFolder xFolder = (IX3DDriveFolder)xFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, folderObjId);
				xFolder.open(_context);
				// For "gml" the whole folder is expanded, and the loop below filters it back down
				// to the expanded ids.
				information = expandAllFolder(xFolder);
			}else
				information = getCheckoutFiles(filesWeHaveAccessTo);
				
			
			// getCheckoutFiles can return null. The get() calls below would then throw, and the
			// general catch turns that into an empty URL and a null result.
			String[] filenames = information.get("filenames");
			String[] objectids = information.get("objectids");
			String[] locks = information.get("locks");
			String[] formats = information.get("formats");
			String[] paths = information.get("paths");

			// These arrays are sized by the number of expanded files. Only the "gml" branch fills
			// them; the other branch replaces them with the checkout arrays.
			String[] submittedFilenames = new String[fileList.size()];
			String[] submittedObjectIds = new String[fileList.size()];
			String[] submittedLocks = new String[fileList.size()];
			String[] submittedFormats = new String[fileList.size()];
			String[] submittedPaths = new String[fileList.size()];
			
			
			if(originalTypeOfFile.equalsIgnoreCase("gml")){
				
				// keep only the folder files that are part of the expanded CAD file, with paths relative to the folder
				String objectIdsSubmitted[] = information.get("physicalid");
				String fullPathFolderName = information.get("FolderName")[0];
				
				int i = 0;
				// The "physicalid" array of the folder listing lines up by index with the other
				// arrays, so index j picks one file across all of them, and i counts the matches.
				for(int j = 0; j < objectIdsSubmitted.length; j++){
					if(filesWeHaveAccessTo.containsKey(objectIdsSubmitted[j])){
						submittedObjectIds[i] = objectids[j];
						submittedFilenames[i] = filenames[j];
						submittedFormats[i] = formats[j];
						submittedPaths[i] = paths[j];
						
						// Paths are made relative to the folder. For a folder "Models/City",
						// "Models/City/roofs" becomes "roofs", "Models/City" becomes "", and any
						// other path is kept as it is.
						if(paths[j].startsWith(fullPathFolderName + "/")){
							submittedPaths[i] = submittedPaths[i].substring(fullPathFolderName.length() + 1);
						}
						else if(paths[j].equals(fullPathFolderName))
							submittedPaths[i]= "";
						
						submittedLocks[i] = locks[j];
						i++;
						
					}
				}
				
			}else{
			
				submittedFilenames = filenames;
				submittedObjectIds = objectids; 
				submittedLocks = locks;
				submittedFormats = formats;
				submittedPaths = paths;
				
			}
			
			// The count comes from the full objectids array and not from the submitted subset.
			// getZipOutput reads it to decide whether to zip.
			_fileCount = objectids.length;
			URL = getDownloadURL(filenameWithoutExtension, submittedFilenames, submittedObjectIds, submittedFormats, submittedPaths,  submittedLocks);
			
			
			// The URL is built before the held exception is thrown, so a partial expansion still
			// reports a usable download.
			if(xde != null) { 
				xde.addData("url", URL);
				throw xde;
			}
			
			// With "open" set to TRUE, the file is recorded as opened among recent items in its
			// own transaction. The finally block calls abortTransaction even when addToRecent or
			// commit throws.
			if ("TRUE".equalsIgnoreCase((String)informations.get("open"))) {
				_context.start(true);
				try {
					ENODriveServices.addToRecent(_context, xDriveFile, _context.getUser(), IX3DDriveConstants.EX3DDRIVE_INTERACTION.OPENED);
					_context.commit();
				} finally {
					ENODriveServices.abortTransaction(_context);
				}
			}

			// The audit flag is true only when "expand" equals "true", ignoring case.
			Map<String, Object> auditInfo = xDriveFile.getDownloadAuditInfo(_context, "true".equalsIgnoreCase(expandStr));
			I3DXAuditLog.logEvent("3DDrive_Download", auditInfo);
			
		} catch(XDriveCADException xde) { 
			// The held CAD exception is rethrown here, so the general catch below does not swallow
			// it.
			throw xde;
		} catch (Exception ex) {
			// Any other failure clears the URL, which makes get() return null below.
			URL = "";
		}

		// return path for downloading
		_path = URL;

		if (null == _path || "".equals(_path)) {
			return null;
		}
		
		return this;
	}

	/**
	 * Returns a HashMap of string arrays with the following keys:
	 * 
	 * filenames: titles of the files to download   ex)[Eiffel Tower.gml, Eiffel Tower.dae]
	 * objectids: ids of the files to download
	 * formats:   format of each file, always generic
	 * paths:     relative path of each file
	 * locks:     lock flag of each file, always "false"
	 * 
	 * @param fileList physical ids of the files mapped to their paths
	 * @return the checkout information, or null if no file was found or the lookup failed
	 * @throws MatrixException
	 */
	protected HashMap<String, String[]> getCheckoutFiles(HashMap<String, String> fileList) throws MatrixException {
		HashMap<String, String[]> result = new HashMap<String, String[]>();
		List<String> filenames = new ArrayList<String>();
		List<String> objectids = new ArrayList<String>();
		List<String> formats = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		List<String> locks = new ArrayList<String>();

		
		// The map keys are the physical ids to fetch. Each returned row's "physicalid" is used to
		// read its path back from the same map.
		Collection originalFileList = fileList.keySet();
		String[] physIds = (String[]) originalFileList.toArray(new String[originalFileList.size()]);
		try {
			StringList selectList = new StringList();
			selectList.add("type");
			selectList.add("id");
			selectList.add("physicalid");
			selectList.add("attribute[Title]");

			MapList dataList = X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, "").findObjectsbyIds(_context, physIds, selectList);
			if (dataList != null) {
				for(@SuppressWarnings("unchecked") 
				Iterator<Map<String, String>> itr=(Iterator<Map<String, String>>)dataList.iterator(); itr.hasNext();) {
					Map<String, String> d = itr.next();
					if (null == d) {
						continue;
					}
					String type = d.get("type");
					// Only rows of type "DriveFile" are kept, so other content types among the ids
					// produce no download entry.
					if ("DriveFile".equals(type)) {
						String fileNm = d.get("attribute[Title]");
						filenames.add(fileNm);
						objectids.add(d.get("id"));	
						formats.add(DomainConstants.FORMAT_GENERIC);	
						
						String physId = d.get("physicalid");
						String path = fileList.get(physId);
						
						// Only the first leading slash is removed, so "/a/b" becomes "a/b".
						if(path.startsWith("/"))
							path = path.replaceFirst("/", "");
						paths.add(path);
						
						
						locks.add("false");	
					}				
				}
			}
		} catch (MatrixException ex) {
			_trace.error("Fail getting checkout for CAD Files", ex);
			return null;
		}
		
		// No matching file and a failed lookup both give null, and get() treats either as a
		// failure.
		if (filenames.size() == 0) {
			return null;
		}

		result.put("filenames",filenames.toArray(new String[] {}));
		result.put("objectids",objectids.toArray(new String[] {}));
		result.put("formats",formats.toArray(new String[] {}));
		result.put("paths",paths.toArray(new String[] {}));
		result.put("locks",locks.toArray(new String[] {}));

		return result;
	}

	
	@Override
	protected String getDownloadURL(String fileName, String[] fileNames,String[] objectIDs, String[] formats, String[] paths, String[] locks) throws FrameworkException{
		String downloadURL = "";
    // With no object ids the empty URL is returned, which makes get() return null.
    if (objectIDs.length == 0) return downloadURL; // nothing to download

// ===== Call checkout
    String zipName = fileName+".zip";
    String selectFormat = "";
    // The output is zipped only when _fileCount is above 1, for example 3 files. A single file is
    // checked out as it is.
    boolean isZipOutput = this.getZipOutput();
    Map m = ENODriveServices.checkout(_context, objectIDs, fileNames, formats , locks, paths, isZipOutput, zipName, selectFormat);

    String action = (String)m.get("action");
    String ticket = (String)m.get("ticket");

    String fcsDownloadToken = "__fcs__jobTicket";
    // The checkout action URL gets the encoded ticket, a fixed jobTicket value and the attachment
    // flag as query parameters.
    action =  action + "?__fcs__jobTicket=" + XSSUtil.encodeForURL(ticket) + "&jobTicket=" + fcsDownloadToken + "&__fcs__attachment=true";
    
    return action;
  }

	/**
	 * Debug output is on only when "expand" equals "debug", ignoring case.
	 */
	public void setInformations(Map informations) {
			String debug = (String)informations.get("expand");
			_debug = "debug".equalsIgnoreCase(debug);
	}

	@Override
	public JsonObjectBuilder getJson(StringList selectedInformations, boolean isAdmin) {
		
		JsonObjectBuilder jsonObj = super.getJson(selectedInformations, isAdmin);

		// add expand details to json object
		JsonArrayBuilder missingFiles = Json.createArrayBuilder();
		// In debug mode each missing file becomes an object with its id and its parent's details,
		// plus the first pointer path that contains the id, ignoring case. If no pointer matches,
		// "originalpath" is left out.
		if(_debug) {
			_missingFiles.forEach((key, data) -> {
				JsonObjectBuilder mfObj = Json.createObjectBuilder();

				JsonObjectBuilder parent = Json.createObjectBuilder();
				parent.add("fsid", data.getString("fsid"));
				parent.add("physicalid", data.getString("physicalid"));
				parent.add("originallocation", data.getString("originallocation"));
				parent.add("drivefolderpath", data.getString("drivefolderpath"));
				
				mfObj.add("fsid", key);
				mfObj.add("parent", parent);

				JsonArray pointers = data.getJsonArray("originalpointed");
				for(int i = 0; i < pointers.size(); i++) {
					String pointer = pointers.getString(i);
					// Find the first pointed path that contains the missing file id
					if(pointer.toLowerCase().indexOf(key.toLowerCase()) > -1) {
						mfObj.add("originalpath", pointer);
						break; 
					}
				}

				missingFiles.add(mfObj);
			});
		} else {
			// Without debug, only the ids of the missing files are listed.
			_missingFiles.forEach((key, data) -> {
				missingFiles.add(key);
			});
		}
		
		JsonObjectBuilder expandDetails = Json.createObjectBuilder().add("missingFiles", missingFiles);
		
		jsonObj.add("expandDetails", expandDetails);
		
		return jsonObj;
	}
	
	/**
	 * Depends on _fileCount, which get() sets, so this gives false before any download has been
	 * built.
	 */
	protected boolean getZipOutput() {
		return _fileCount  > 1 ? true : false;
	}
	
}
