/*
 * Counts the files and folders under a drive folder and totals their file sizes, returning them as
 * JSON with the physical id. get resolves the aliases DSROOT (also reading the user's usage and
 * quota) and TRASH, opens a transaction when none is active, walks the folder's children iterator
 * through treatExpandRecursively, and aborts that transaction at the end. Failures inside its try
 * block are logged and make get return null, while sharedwithme returns at once with nothing
 * computed. add, edit and remove only return null or false.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class XDriveFolderSizeComputer implements X3DENOIRest {

	protected String	   _id;
	protected long		   _size;
	protected long		   _foldercount;
	protected long		   _filecount;
	/**
	 * _quota and _usage are set only for DSROOT, and getJson writes them only when they are not
	 * null.
	 */
	protected String	   _quota;
	protected String	   _usage;

	protected Context	   _context;
	protected static final XLogger	_trace = XLoggerFactory.getXLogger(XDriveFolderSizeComputer.class);

	
	public XDriveFolderSizeComputer( Context iContext ) {
		_context = iContext;
		_id = "";
		_size = 0L;
		_foldercount = 0L;
		_filecount = 0L;
		_quota = null;
		_usage = null;
	}

	public JsonObjectBuilder getJson() {
		return getJson(new StringList(), false);
	}

	@Override
	public JsonObjectBuilder getJson(StringList iFields, boolean iFullFormat) {
	    // build JSON
    	JsonObjectBuilder result = Json.createObjectBuilder();
    	result.add("physicalid", _id );
    	// size is sent as a string, while folders and files are JSON numbers.
    	result.add("size", Long.toString(_size) );
    	result.add("folders", _foldercount  );
    	result.add("files", _filecount  );
    	if (null != _quota)
    	    result.add("quota", _quota  );
    	if (null != _usage)
    	    result.add("usage", _usage  );
    	
        return result;
	}

	public void setInformations(Map iMapInfo) {
		_id = (String) iMapInfo.getOrDefault("physicalid", "");
	}

	public X3DENOIJsonObj get(Map iParam) throws MatrixException {

		_id = (String) iParam.getOrDefault("physicalid", "");
		// Parsed before the try block, so a non-numeric recurse throws NumberFormatException to
		// the caller; a missing value gives 0.
		short recurse_level = Short.parseShort((String) iParam.getOrDefault("recurse", "0"));
		
		boolean startTrans = false;
		String strOID = null;
		try {
			String id = _id;
			
			// sharedwithme is answered before any transaction with the values already held, which
			// are zero counts for a fresh object.
			if ( "sharedwithme".equalsIgnoreCase(id) ) {
				return this;
			}

			// Start transaction is if not already started
			startTrans = !_context.isTransactionActive();
			if (startTrans)
	            _context.start(true);

			StringList attribs = new StringList();
			// get Folder Parameters
			if ( "DSROOT".equalsIgnoreCase(id) ) {
				id = ENODriveServices.getRootFolderID(_context);
				
				attribs.add("attribute[User Usage]");
				attribs.add("attribute[User Quota]");
			}
			else if ( "TRASH".equalsIgnoreCase(id) ) {
				id = ENODriveServices.getTrashID(_context);
			}			

			IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();

			_trace.debug("get node");
			IX3DDriveFolder folder = (IX3DDriveFolder) factory.getDriveNode(_context,	IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, id);
			
			// attribs is non-empty only for DSROOT, so only the root folder is opened for usage
			// and quota.
			if (!attribs.isEmpty()) {
				folder.open(_context);
				Map info = folder.getInfo(_context, attribs);
				_usage = (String) info.get("attribute[User Usage]");
				// A usage such as 1024.0 is trimmed to 1024; a missing usage raises
				// NullPointerException, which is caught below so that get returns null.
				if (_usage.endsWith(".0")) {
					_usage = _usage.substring(0, _usage.length() - 2);
				}

				_quota = (String) info.get("attribute[User Quota]");
				// The quota is parsed as a whole number and converted by getQuotaInByte before
				// being kept as text.
				long dQuota = Long.parseLong(_quota);
				long lQuota = ENODriveServices.getQuotaInByte(_context, dQuota);
				_quota = Long.toString(lQuota);
			}
			
			StringList selects = new StringList();
			selects.add("type");
			selects.add("format[generic].file.size");

			StringList selectRels = new StringList();

			_trace.debug("get iterator");
			ExpansionIterator xpnItr = folder.getChildrenIterator(
					_context,
					selects, // object selects
					selectRels, // rel selects
					recurse_level, "", "", (short) 0, (short) 0);

			_trace.debug("treat result");
			// The counters are reset only here, after the folder lookups, so a successful get
			// reports only this call's children.
			_size = 0L;
			_foldercount = 0L;
			_filecount = 0L;

			// Treat folder
			if (xpnItr.hasNext()) {
				RelationshipWithSelect nodeRelswSelect = (RelationshipWithSelect) xpnItr.next();
				int nStartLevel = nodeRelswSelect.getLevel();
				BusinessObjectWithSelect nodeObjws = nodeRelswSelect.getTarget();
				treatExpandRecursively(xpnItr, nodeObjws, nStartLevel);
			}

			_trace.debug("close");
			xpnItr.close();

			_trace.debug("end");
			// The transaction was used only for reads, so it is aborted rather than committed.
			if (startTrans)
				_context.abort();
			
			_trace.debug("abort");


		} catch (MatrixException ex) {
			if (startTrans)
			    ENODriveServices.abortTransaction(_context);
			_trace.error("Fail to get folder " + _id + " size or count", ex);
			return null;
		} catch (NumberFormatException ex) {
			if (startTrans)
			    ENODriveServices.abortTransaction(_context);
			_trace.error("Wrong value of result : " + strOID, ex);
			return null;
		} catch ( NullPointerException ex) {
			if (startTrans)
			    ENODriveServices.abortTransaction(_context);
			_trace.error("Wrong value of result : " + strOID, ex);
			return null;
		}
		return this;
	}

	/**
	 * Consumes the iterator in the order it gives and counts each object once, recursing whenever
	 * the next relationship is deeper. It returns the first relationship shallower than
	 * nStartLevel, still uncounted, or null when the iterator ends. For levels 1,2,2,1, the
	 * level-1 call counts the first object, recurses at 2 for both level-2 objects, gets the last
	 * one back and counts it, then returns null.
	 */
	private RelationshipWithSelect treatExpandRecursively( ExpansionIterator xpnItr, BusinessObjectWithSelect nodeObjs, int nStartLevel) throws MatrixException {
		boolean hasNext = true;
		RelationshipWithSelect nodeRelswSelect = null; 
		int nCurrentLevel = nStartLevel;

		while (hasNext) {
			nodeRelswSelect = null;

			String type = nodeObjs.getSelectData("type");
			 if ("DriveFile".equals(type)) {
				_filecount++;
		        String filesize = nodeObjs.getSelectData("format[generic].file.size");
				// A file whose size is not numeric throws NumberFormatException, which makes get
				// return null.
				_size += Long.parseLong(filesize);
			 } else if ( "DriveFolder".equals(type) ) {
				_foldercount++;
			 }

			hasNext = xpnItr.hasNext();
			if (hasNext) {
				nodeRelswSelect = (RelationshipWithSelect) xpnItr.next();
				nCurrentLevel = nodeRelswSelect.getLevel();
				nodeObjs = nodeRelswSelect.getTarget();
				if (nCurrentLevel > nStartLevel) {
					nodeRelswSelect = treatExpandRecursively(xpnItr, nodeObjs, nCurrentLevel);
					if (null != nodeRelswSelect) {
						nCurrentLevel = nodeRelswSelect.getLevel();
						nodeObjs = nodeRelswSelect.getTarget();
					}
					else {
						hasNext = false;
					}
				}
				// A shallower relationship belongs to an outer call, so the loop stops and hands
				// it back uncounted.
				if (nCurrentLevel < nStartLevel) {
					hasNext = false;
				}
			}
		}
		return nodeRelswSelect;
	}
	

	public boolean edit(Map iParam) throws MatrixException {
		return false;
	}

	public boolean remove(Map iParam) throws MatrixException {
		return false;
	}

	public String add(Map iParam) throws MatrixException {
		return null;
	}

}
