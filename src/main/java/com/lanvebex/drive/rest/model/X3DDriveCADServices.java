package com.lanvebex.drive.rest.model;

import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Expands a CAD assembly through the search service into every file it references.
 * mostRecentModifiedDate holds the latest modified date among the files registered during one
 * expandCADFile call.
 */
public class X3DDriveCADServices {
	private ENOCSSearchServices searchService;
	private String mostRecentModifiedDate = "";
	
	public X3DDriveCADServices(ENOCSSearchServices searchService) {
		this.searchService = searchService;
	}
	
	/**
	 * Search CAD components by same folder mode
	 * Documents are expected to be in the same folder as the parent
	 * @param results files to search
	 * @param linksFiles receives the found files
	 * @param errors receives the files not found
	 * @param fileContainer
	 * @param processingErrors
	 * @param currentFolderId
	 * @param relativeRootPath
	 * @return found files, missing files and the searched files
	 * @throws Exception 
	 */
	public Object[] searchBySameFolder(
			HashMap<String, JsonObject> results, HashMap<String, JsonObject> linksFiles, HashMap<String, JsonObject> errors,
			HashMap fileContainer, ArrayList<String> processingErrors, String currentFolderId, String relativeRootPath
			) throws Exception
	{
		// Recursion ends because getChildrenFromParents skips parents already in fileContainer and
		// returns only children not yet in it, so each pass handles only newly found parents.
		// Children missed in one pass go to errors and are not searched again here.
		linksFiles.putAll(this.searchService.doSearchByCurrentFolder(results, currentFolderId));
		
		errors.putAll(this.getMissingFSIds(results, linksFiles.keySet()));
		
		HashMap<String, JsonObject> children = this.getChildrenFromParents(linksFiles.values(), fileContainer, processingErrors, relativeRootPath);
		if(!children.isEmpty()) {
			this.searchBySameFolder(children, linksFiles, errors, fileContainer, processingErrors, currentFolderId, relativeRootPath);
		}
		// The returned maps are the same objects that were passed in.
		return new Object[]{linksFiles, errors, results};
		
	}
	
	/**
	 * Result slots: 0 fileContainer mapping fsid to an entry of physicalid and path, 1 the files
	 * the path search still did not find, 2 the main file extension, 3 its parent folder id, 4 the
	 * most recent modified date, 5 the dependency count. In force mode a missing index or missing
	 * link info does not throw.
	 */
	public Object[] expandCADFile(String fsid, String parentLabel, String mode) throws Exception {
		HashMap<String, Map.Entry> fileContainer = new HashMap<String, Map.Entry>();
		HashMap<String, JsonObject> linksFiles = new HashMap<String, JsonObject>();
		HashMap<String, JsonObject> results = new HashMap<String, JsonObject>();
		HashMap<String, JsonObject> errors = new HashMap<String, JsonObject>();
		ArrayList<String> processingErrors = new ArrayList<String>();
		String parentId = "";
		String relativePath = "";
		String fileextension = "";
		int nbOfRelFiles = 0;
		// Reset so that a date from an earlier call on this instance does not carry over.
		this.mostRecentModifiedDate = "";

		try {
			// Get main file
			linksFiles = this.searchService.doSearchById(fsid);
			if (linksFiles.isEmpty() && !mode.equalsIgnoreCase("force")) {
				throw new XDriveCADException(XDriveConflictException.EXDriveNamingErr.CAD_MAIN_NOT_INDEXED, parentLabel);
			}

			// The main file's parent folder is the folder searched for its children.
			JsonObject currentFolder = linksFiles.values().iterator().next();
			parentId = currentFolder.getString("parentid");
			fileextension = currentFolder.getString("fileextension");
			// Step zip mode changes how child ids are formatted in getChildrenFromParents, so it
			// must be set before the first call to it.
			if (fileextension.equalsIgnoreCase("stpxz") || fileextension.equalsIgnoreCase("stpz")) {
				this.searchService.setUseStepZipMode(true);
			}

			HashMap<String, JsonObject> children = this.getChildrenFromParents(linksFiles.values(), fileContainer, processingErrors, relativePath);

			// Get same folder files if there are missing files
			if (!children.isEmpty()) {
				// Fresh maps, so the main file's own search result is not mixed in with the
				// children found.
				linksFiles = new HashMap<String, JsonObject>();
				errors = new HashMap<String, JsonObject>();
				this.searchBySameFolder(children, linksFiles, errors, fileContainer, processingErrors, parentId,
						relativePath);

				// Get other files not in the same folder (ex: gml)
				if (!errors.isEmpty()) {
					if (supportsRelativePath(fileextension)) {
						// results is passed as the errors argument, so it receives what the path
						// search still could not find.
						searchByRelativePath(linksFiles, errors, fileContainer, results, processingErrors,
								relativePath);
					} else {
						searchByAbsolutePath(linksFiles, errors, fileContainer, results, processingErrors, parentId,
								relativePath);
					}
				}
			}

			// processingErrors lists assembly fsids whose link processing status is not OK.
			if (!processingErrors.isEmpty() && !mode.equalsIgnoreCase("force")) {
				throw new XDriveCADException(XDriveConflictException.EXDriveNamingErr.CAD_LINKINFO_MISSING, processingErrors);
			}
		} catch (Exception ex) {
			throw ex;
		} 

		// The main file is in the container, so it is not counted. Example: a main file with three
		// referenced files gives 4 entries and a count of 3.
		nbOfRelFiles = fileContainer.size() - 1;

		return new Object[] {fileContainer, results, fileextension, parentId, this.mostRecentModifiedDate, nbOfRelFiles};
	}
	
	/**
	 * Search CAD components by relative path mode
	 * Documents are expected to be in relative path from the parent
	 * @param linksFiles
	 * @param filesToSearch files to search
	 * @param fileContainer
	 * @param errors receives the files not found
	 * @param processingErrors
	 * @param relativeRootPath
	 */
	private void searchByRelativePath(
			HashMap<String, JsonObject> linksFiles, HashMap<String, JsonObject> filesToSearch, HashMap fileContainer,
			HashMap errors, ArrayList<String> processingErrors, String relativeRootPath
			) throws Exception
	{
		try {
			HashMap<String, JsonObject> results = this.searchService.doSearchByRelativePath(filesToSearch);
			errors.putAll(this.getMissingFSIds(filesToSearch, results.keySet()));
			this.getChildrenFromParents(results.values(), fileContainer, processingErrors, relativeRootPath);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Search CAD components by absolute path mode
	 * @param linksFiles receives the found files
	 * @param filesToSearch files to search
	 * @param fileContainer
	 * @param errors receives the files not found
	 * @param processingErrors
	 * @param currentFolderId
	 * @param relativeRootPath
	 */
	private void searchByAbsolutePath(
			HashMap<String, JsonObject> linksFiles, HashMap<String, JsonObject> filesToSearch, HashMap fileContainer,
			HashMap errors, ArrayList processingErrors, String currentFolderId, String relativeRootPath
			) throws Exception
	{
		// Children of newly found parents are looked for in currentFolderId first, and only those
		// still missing are searched again by absolute path. Recursion stops when no parent brings
		// a child that is not already in fileContainer.
		HashMap<String, JsonObject> results = this.searchService.doSearchByAbsolutePath(filesToSearch);
		linksFiles.putAll(results);
		errors.putAll(this.getMissingFSIds(filesToSearch, results.keySet()));
		HashMap<String, JsonObject> children = this.getChildrenFromParents(linksFiles.values(), fileContainer, processingErrors, relativeRootPath);
		
		if(!children.isEmpty()) {
			// Search in same folders
			HashMap<String, JsonObject> sameFolderFiles = this.searchService.doSearchByCurrentFolder(children, currentFolderId);
			this.searchByAbsolutePath(sameFolderFiles, this.getMissingFSIds(children, sameFolderFiles.keySet()), fileContainer, errors, processingErrors, currentFolderId, relativeRootPath);
		}
	}
	
	/**
	 * Filter existing ids
	 * @param originIds
	 * @param foundIds
	 * @return the origin ids that were not found
	 */
	private HashMap<String, JsonObject> getMissingFSIds(HashMap<String, JsonObject> originIds, Set<String> foundIds) {
		// Shallow copy: originIds is left unchanged and the JsonObject values are shared. Example:
		// origin keys a, b and c with b found give a and c.
		HashMap<String, JsonObject> result = (HashMap<String, JsonObject>) originIds.clone();
		for (String key : foundIds ) {
			result.remove(key);
		}
		return result;
	}
	
	/**
	 * Get all childrenFSIDs on parents and check duplicated files and with different ids which are not indexed
	 * @param responses
	 * @param container
	 * @param missingCADFileLinkInfo 
	 * @param relativeRootPath 
	 * @return children not yet in the container
	 * @throws Exception 
	 */
	private HashMap<String, JsonObject> getChildrenFromParents(Collection<JsonObject> responses, HashMap<String, Map.Entry> container, ArrayList missingCADFileLinkInfo, String relativeRootPath) throws Exception {

		HashMap<String, JsonObject> results = new HashMap<String, JsonObject>();

		for (JsonObject jsonObject : responses) {
			if (jsonObject.containsKey("fsid")) {
				String fsid = jsonObject.getString("fsid");
				String physicalid = jsonObject.getString("physicalid");
				String type = jsonObject.getString("fileextension");
				String unexpandedPath = "";
				String fileModifiedDate = jsonObject.getString("modified");
				

				// Get relative path of the CAD file
				unexpandedPath = unexpandedPath.replaceFirst(relativeRootPath, "");

				// One fsid must map to one physicalid; reaching the same fsid through a different
				// object is a conflict.
				if(container.containsKey(fsid) && !container.get(fsid).getKey().equals(physicalid)) {
					throw new XDriveCADException(XDriveConflictException.EXDriveNamingErr.CAD_DUPLICATED_FILE, jsonObject.getString("label"));
				}

				// A file already registered is skipped, so reference cycles between assemblies do
				// not loop.
				if (!container.containsKey(fsid)) {
					container.put(fsid, new AbstractMap.SimpleEntry(physicalid, unexpandedPath));
					this.checkAndSetMostRecentModifiedDate(fileModifiedDate);
					
					if (isNode(type)) {

						// An assembly whose link processing status is missing or not OK cannot be
						// expanded, so its fsid is recorded instead of its children.
						if (!jsonObject.containsKey("processingstatus_cadfile_xcad") || !"OK".equals(jsonObject.getString("processingstatus_cadfile_xcad"))) {
							missingCADFileLinkInfo.add(fsid);
						} else {
							JsonArray childrenIds = jsonObject.getJsonArray("fschildrenids");
							for (int i = 0; i < childrenIds.size(); i++) {
								String cId = childrenIds.getString(i);
								// Child ids are normalized the same way as container keys, so the
								// containsKey test compares like with like.
								cId = ENOModelCommonServices.formatStepPath(cId, this.searchService.isUseStepZipMode());

								if (!container.containsKey(cId)) {
									// The value is the parent object, not the child. When two
									// parents reference one child, the later parent is kept.
									results.put(cId, jsonObject);
								}
							}
						}
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * Keeps the most recent of the stored date and the given one.
	 * @param fileModifiedDate date in yyyy/MM/dd HH:mm:ss format
	 * @throws ParseException 
	 */
	private void checkAndSetMostRecentModifiedDate(String fileModifiedDate) throws ParseException {
		// The first date is stored without parsing. Later dates must match the pattern, or a
		// ParseException stops the expansion.
		if (this.mostRecentModifiedDate == "") {
			this.mostRecentModifiedDate = fileModifiedDate;
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			long mrmd =  format.parse(this.mostRecentModifiedDate).getTime();
			long fmd =  format.parse(fileModifiedDate).getTime();
			
			if ( fmd > mrmd) {
				this.mostRecentModifiedDate = fileModifiedDate;
			}
		}
	}
	
	/**
	 * Tells whether the file extension is an assembly that can reference other files.
	 * @param type file extension
	 * @return
	 */
	static boolean isNode(String type) {
		// Matching ignores case.
		switch(type.toLowerCase()) {
			case "catproduct":
			case "sldasm":
			case "gml":
			case "stpx":
			case "stpxz":
			case "dwg":
			case "dxf":
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Tells whether the file extension references its children by relative path.
	 * @param type file extension
	 * @return
	 */
	static boolean supportsRelativePath(String type) {
		// Every assembly type except catproduct and sldasm.
		switch(type.toLowerCase()) {
			case "gml":
			case "stpx":
			case "stpxz":
			case "dwg":
			case "dxf":
				return true;
			default:
				return false;
		}
	}
}
