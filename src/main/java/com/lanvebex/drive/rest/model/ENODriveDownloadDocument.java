/*
 * Builds a direct download URL for one drive file. get() opens the file, returns null for trashed
 * files, checks out its content unzipped, appends the ticket parameters and stores the URL, the
 * size and the name of the first file. getJson adds that name to the base adaptor JSON.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENODownloadAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

class ENODriveDownloadDocument extends X3DENODownloadAdaptor {

	private String _fileName = "";
	
	public ENODriveDownloadDocument(final Context context) {
		super(context);
	}

	@Override
	public X3DENOIJsonObj get(Map informations) {
		if (!informations.containsKey("physicalid")) {
			return this;
		}
		
		_trace.debug("Start Download Document");
		String URL = "";

		try {
			String xDriveFileId = (String)informations.get("physicalid");

			IX3DDriveNodeFactory xFactory = X3DDriveFactoryService.getNodeFactory();
			IX3DDriveFile xDriveFile = (IX3DDriveFile)xFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, xDriveFileId);
			xDriveFile.open(_context);
			// A trashed file gives no download at all, and no audit event is logged.
			if(xDriveFile.isTrashed(_context)) return null;
			
			Map informationsContent = xDriveFile.getCheckoutInfo(_context,"");
			String zipName = "";
			String selectedFormat = "";
			boolean isZipOutput = false;

			// The array named fileNames holds the "objectids" entry and objectIDs holds the
			// "filenames" entry. checkout receives ids first and names second, the same order as
			// the CAD download, and the title comes from the names.
			String[] fileNames = (String[])informationsContent.get("objectids");
			String[] objectIDs = (String[])informationsContent.get("filenames");
			String[] formats = (String[])informationsContent.get("formats");
			String[] paths = (String[])informationsContent.get("paths");
			String[] locks = (String[])informationsContent.get("locks");
			String[] fileSize = (String[])informationsContent.get("filesize");
			String documentTitle = objectIDs[0];
			
			Map m = ENODriveServices.checkout(_context, fileNames, objectIDs, formats , locks, paths, isZipOutput, documentTitle, selectedFormat);
		
			String action = (String)m.get("action");
			String ticket = (String)m.get("ticket");
		
			String fcsDownloadToken = "__fcs__jobTicket";
			action =  action + "?__fcs__jobTicket=" + XSSUtil.encodeForURL(ticket) + "&jobTicket=" + fcsDownloadToken + "&__fcs__attachment=true";
			
			URL = action;
			_fileCount = 1;
			// The checkout size is taken from the first file only and must parse as a long.
			// Otherwise the catch clears the URL.
			_checkoutSize = Long.parseLong(fileSize[0]);
			if(objectIDs.length > 0)
				_fileName = objectIDs[0];
			
			Map<String, Object> auditInfo = xDriveFile.getDownloadAuditInfo(_context, false);
			I3DXAuditLog.logEvent("3DDrive_Download", auditInfo);
		} catch (Exception ex) {
			// Any failure, including an empty checkout array at index 0, produces an empty URL and
			// a null result.
			URL = "";
		}

		// return path for downloading
		_path = URL;

		if (null == _path || "".equals(_path)) {
			return null;
		}
		
		return this;
	}

	@Override
	public JsonObjectBuilder getJson(StringList selectedInformations, boolean isAdmin) {
		
		JsonObjectBuilder jsonObj = super.getJson(selectedInformations, isAdmin);

		// "filename" stays empty unless get() succeeded.
		jsonObj.add("filename", _fileName);
		
		return jsonObj;
	}
	
	
}
