/*
 * Represents the user's top-level drive folder, reusing ENODriveFolder's folder behaviour and
 * adding usage and quota values. get finds the real root folder ID, asks the parent's get for the
 * "User Usage" and "User Quota" attributes, and then reports the object as "DSROOT" with no
 * parent. setInformations reads those two attributes and converts the quota to bytes. getJson adds
 * usage, quota and a type of "DriveFolder". add, edit and remove always refuse.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;

import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class ENODriveRootFolder extends ENODriveFolder  {

	/**
	 * Starts at -1 until a "User Quota" parameter is read; the value is then passed through
	 * ENODriveServices.getQuotaInByte.
	 */
	protected long _quota;	
	protected long _usage;

	public ENODriveRootFolder(Context jContext) {
		super(jContext);
		_quota = -1;
		_usage = 0;
	}

	@Override
	public JsonObjectBuilder getJson(StringList lSelects, boolean bExpandFirstLevel) {
		JsonObjectBuilder oObjBuild = super.getJson(lSelects, bExpandFirstLevel);
		// An empty select list means a full payload, so all three root fields are added.
		if(lSelects.isEmpty()){
			oObjBuild.add("usage", String.valueOf(_usage));
			oObjBuild.add("quota", String.valueOf(_quota));
			oObjBuild.add("type", "DriveFolder");
		} else {
			// When the first level is expanded, a field is added only if the caller did not
			// already list it in the selects.
			if(bExpandFirstLevel) {
				if(!lSelects.contains("type")){
					oObjBuild.add("type", "DriveFolder");
				}
				if(!lSelects.contains("usage")){
					oObjBuild.add("usage", String.valueOf(_usage));
				}
				if(!lSelects.contains("quota")){
					oObjBuild.add("quota", String.valueOf(_quota));
				}
			} else {
				// Otherwise only the requested keys are written, in the order of the select list.
				Iterator<?> itAttr = lSelects.iterator();
				while (itAttr.hasNext()) {
					String key = (String) itAttr.next();
					if("usage".equals(key)) {
						oObjBuild.add("usage", String.valueOf(_usage));
					} else if("quota".equals(key)) {
						oObjBuild.add("quota", String.valueOf(_quota));
					} else if("type".equals(key)) {
						oObjBuild.add("type", "DriveFolder");
					}
				}
			}
		}
		return oObjBuild;
	}

	@Override
	public void setInformations(Map mParameters) {

		super.setInformations(mParameters);

		Set<Map.Entry> ent = mParameters.entrySet();
		Iterator<Map.Entry> it = ent.iterator();
		while (it.hasNext()) {
			Map.Entry e = it.next();
			String param = (String) e.getKey();	
			// Keys match without regard to case. Usage is parsed as a double and cut to a long, so
			// "12.7" becomes 12. Quota must be an integer string, or Long.parseLong throws
			// NumberFormatException.
			if ("User Usage".equalsIgnoreCase(param)) {
				_usage = (long) Double.parseDouble((String) e.getValue());
			} else if("User Quota".equalsIgnoreCase(param)) {
				_quota = Long.parseLong((String) e.getValue());
			}
		}
		// The conversion runs even when no quota parameter was present, and then it receives -1.
		_quota = ENODriveServices.getQuotaInByte(_context, _quota);	
	}

	@Override
	public X3DENOIJsonObj get(Map mParameters) {
		
		_id = ENODriveServices.getRootFolderID(_context);
		mParameters.put("physicalid", _id);
		StringList res = new StringList();
		res.add("attribute[User Usage]");
		res.add("attribute[User Quota]");
		mParameters.put("selects", res);
		super.get(mParameters);
		// The parent ID is cleared and the ID is replaced by "DSROOT", the alias that
		// ENODriveObjectFactory.getType maps back to DriveRootFolder.
		_parentId = null;
		
		_id = "DSROOT";	
		
		return this;
	}

	@Override
	public String add(Map mParameters) throws MatrixException {
		return null;
	}

	@Override
	public boolean edit(Map mParameters) throws MatrixException {
		return false;
	}

	@Override
	public boolean remove(Map mParameters) throws MatrixException {
		return false;
	}

	@Override
	protected void getActions() {
		// Copy is always disabled and folder creation and download are always allowed, while
		// adding files and uploading folders follow _blockActions.
		if(null == _mapActions) {
			_mapActions = new HashMap<>();
		}
		_mapActions.put("copy", false);
		_mapActions.put("add.file",(!_blockActions));
		_mapActions.put("add.folder", true);
		_mapActions.put("upload.folder",(!_blockActions));
		_mapActions.put("download", true);
	}
}
