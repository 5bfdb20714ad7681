/*
 * Models one file version of a document, filled either from a key/value map by setInformations or
 * from the database by get, and turned into JSON by getJson. get opens the CommonDocument named by
 * the master id and selects the active file version id, name, modification date, size, version and
 * checksum into the fields that getJson later writes. It returns null when no master id is set or
 * the info query fails. Otherwise it returns this, whether or not the fields were filled.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.ENOCSVersionAdaptor;
import com.lanvebex.ENOCsm.interfaces.ENOICSJsonObj;
import com.lanvebex.ENOCsm.services.ENOCSContentServices;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.ServletUtil;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODriveVersion extends ENOCSVersionAdaptor{

	private String _extension = "";
	private String _mimeType = "";
	/**
	 * -1 marks a size that is unknown or that could not be parsed from the stored value.
	 */
	private long _size = -1;
	private int _version = 0;
	private String _hashmd5 = "";

	public ENODriveVersion(Context context) {
		super(context);
	}

	@Override
	public void setInformations(Map data) {
		super.setInformations(data);
		for(Object key: data.keySet()){
			if("extension".equals(key)){
				_extension = (String) data.get("extension");
			}else if("mimetype".equals(key)){
				_mimeType = (String) data.get("mimetype");
			}else if("size".equals(key)){
				_size = Long.parseLong((String) data.get("size"));
			}else if("version".equals(key)){
				_version = Integer.valueOf((String)data.get("version"));
			}
		}
	}

	@Override
	public JSONObject getJson() {
		JSONObject jsonObject = super.getJson();
		try {
			jsonObject.remove("actions");
			jsonObject.put("created", _modified);
			jsonObject.put("extension",_extension);
			jsonObject.put("mimetype", _mimeType);
			jsonObject.put("size", _size);
			jsonObject.put("version", _version);
			jsonObject.put("hashmd5", _hashmd5);
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public ENOICSJsonObj get(Map data) {
		// A masterid in the map replaces the current one; without it the id set earlier is used.
		if(data.containsKey("masterid")){
			_masterid = (String) data.get("masterid");
		}

		if(!"".equals(_masterid)){
			CommonDocument commDocument = null;

			try {
				//connect to document
				commDocument = new CommonDocument(_masterid);
				commDocument.open(_context);
			} catch (Exception e) {
				_trace.exception("Error while getting document " + _masterid, e);
			}

			//Get file version for the document
			_trace.debug("STEP 2 :  Getting the file");
			// The generic-format selects are read below as single strings, while the active
			// version id, modified date and version come back as lists.
			StringList lstSelect = new StringList(6);
			lstSelect.addElement(CommonDocument.SELECT_ACTIVE_FILE_VERSION_ID);
			lstSelect.addElement("format[generic].file.name");
			lstSelect.addElement("format.file.modified");
			lstSelect.addElement("format[generic].file.size");
			lstSelect.addElement(CommonDocument.SELECT_ACTIVE_FILE_VERSION);
			lstSelect.addElement("format[generic].file.checksum");
			Map mapDocInfo = null;
			try {
				mapDocInfo = commDocument.getInfo(_context, lstSelect);
			} catch (FrameworkException e) {
				_trace.exception("Error while getting document informations", e);
				return null;
			}

			StringList lstFileInfo = (StringList)mapDocInfo.get(CommonDocument.SELECT_ACTIVE_FILE_VERSION_ID);

			// Fields are filled only when exactly one active file version exists; otherwise this
			// is returned with its fields unchanged.
			if(null != lstFileInfo && lstFileInfo.size() == 1){

				String fileName = (String)mapDocInfo.get("format[generic].file.name");
				StringList fileModified = (StringList)mapDocInfo.get("format.file.modified");
				String size = (String)mapDocInfo.get("format[generic].file.size");
				StringList fileVersion = (StringList)mapDocInfo.get(CommonDocument.SELECT_ACTIVE_FILE_VERSION);
				String md5sum = (String)mapDocInfo.get("format[generic].file.checksum");
				String docVersionId = (String) lstFileInfo.get(0);

				try {
					// The exposed id is the physical id of the version object; if the query fails,
					// _id keeps its previous value.
					_id = MqlUtil.mqlCommand(_context,"print bus $1 select physicalid dump", new String[] { docVersionId });
				} catch (FrameworkException e) { }


				_title = fileName;
				_filename = fileName;
				// Takes the text after the last dot, so report.v2.pdf gives pdf; with no dot
				// lastIndexOf is -1 and the whole name is kept.
				_extension = _filename.substring(_filename.lastIndexOf('.') + 1);
				_mimeType = ServletUtil.getMimeType(_filename);
				_modified = ENOCSContentServices.formatDate(_context, (String) fileModified.get(0));
				try{
					_size = Long.parseLong(size);
				}catch(NumberFormatException e){
					_size = -1L;
				}
				// The active version must be a numeric string, or this throws
				// NumberFormatException.
				_version = Integer.valueOf((String) fileVersion.get(0));
				_hashmd5 = md5sum;
			}



		}else{
			return null;
		}
		return this;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public long getSize() {
		return _size;
	}

	public String getHashMD5() {
		return _hashmd5;
	}

}
