/*
 * Finds a medium-size preview image URL for one drive file. get needs both "physicalid" and
 * "MCSurl". It opens the file node through the drive node factory and, for image or office
 * extensions, requests URLs for the "mxMedium Image" format file, storing the first URL as _path.
 * get never sets _id, so setInformations must supply "physicalid" first; otherwise getJson returns
 * null.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.DomainConstants;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class ENODriveThumbnailDocument implements X3DENOIPreview {

	protected String _id;
	protected String _path;
	protected Context _context;
	static final XLogger _trace = XLoggerFactory.getXLogger(ENODriveThumbnailDocument.class);
	

	/**
	 * 
	 * Default constructor for Preview of Document
	 * @param jContext Current context of the user
	 */
	public ENODriveThumbnailDocument(Context jContext) {
		_context = jContext;
		_id = "";
		_path = "";
	}

	@Override
	public X3DENOIJsonObj get(Map mParameters) {
		// If either key is missing, get returns null, and ENODriveThumbnailList drops the preview.
		if (mParameters.containsKey("physicalid") && mParameters.containsKey("MCSurl")) {
			try {
				String sId = (String) mParameters.get("physicalid");
				String sMCSURL = (String) mParameters.get("MCSurl");

				IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
				IX3DDriveFile file = (IX3DDriveFile) factory.getDriveNode(_context,IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE,sId);
				file.open(_context);
				
				String extension = file.getInfo(_context,"attribute[Extension]");
				// Any other extension leaves _path unchanged and still returns this.
				if (ENODriveServices.checkImageExt(extension) || ENODriveServices.isOffice(extension)) {
					String sName = file.getInfo(_context,"format[mxMedium Image].file.name");
					_trace.debug("File : "+sName);
					
					// A null or empty file name means there is no medium image, so no URL is
					// requested.
					if (null != sName && !sName.isEmpty()) {
						String[] sResultMCSID = file.getFileURLs(_context,sId,DomainConstants.MVL_FORMAT_MX_MEDIUM_IMAGE,sName,sMCSURL);

						// Only the first returned URL is used; a null or empty first entry resets
						// the path to "".
						if (null != sResultMCSID[0] && 0 < sResultMCSID[0].length()) {
							_path = sResultMCSID[0];
						}
						else {
							_path = "";
						}
					}
				}
			} catch (Exception e) {
				_trace.error("Unable to get Thumbnail of Document", e);
				return null;
			}
		} else {
			return null;
		}
		return this;
	}
	
	@Override
	public JsonObjectBuilder getJson(StringList lSelects, boolean bExpandFirstLevel) {
		JsonObjectBuilder oObjBuild;
		// An empty ID yields null, which the thumbnail list skips.
		if("".equals(_id)) {
			return null;
		}
		oObjBuild = Json.createObjectBuilder();
		oObjBuild.add("id", _id);
		oObjBuild.add("thumbnail", _path);
		return oObjBuild;
	}

	@Override
	public JsonObjectBuilder getJson() {

		// Uses an empty select list without expansion; the two-argument version ignores both
		// arguments anyway.
		return getJson(new StringList(), false);
	}

	@Override
	public void setInformations(Map mParameters) {
		// Only keys present in the map overwrite the current values.
		if (mParameters.containsKey("physicalid")) {
			_id = (String)mParameters.get("physicalid");
		}
		if (mParameters.containsKey("thumbnail")) {
			_path = (String)mParameters.get("thumbnail");
		}
	}

	public String add(Map mParameters) throws MatrixException {
		return null;
	}

	public boolean edit(Map mParameters) throws MatrixException {
		return false;
	}

	public boolean remove(Map mParameters) throws MatrixException {
		return false;
	}

	public String getPath() {
		return _path;
	}
	
}
