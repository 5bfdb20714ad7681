/*
 * Builds previews for a batch of file IDs and returns them as a single "previews" array. get makes
 * one thumbnail object per ID through ENODriveObjectFactory.createThumbnail and keeps only those
 * whose own get succeeds. getJson then writes each kept preview.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class ENODriveThumbnailList extends X3DENORestListAdaptor {

	private List<X3DENOIPreview> _previews;

	/**
	 * Default constructor of Thumbnail List
	 * 
	 * @param jContext Current context of the user
	 */
	public ENODriveThumbnailList(Context jContext) {
		super(jContext);
		_previews = new ArrayList<>();
	}

	public X3DENOIJsonObj get(Map mParameters) {
		// Without both keys nothing is added and the list is returned as it is.
		if (mParameters.containsKey("ids") && mParameters.containsKey("MCSurl")) {
			StringList lIds = (StringList) mParameters.get("ids");
			String MCSurl = (String) mParameters.get("MCSurl");
			Map<String, Object> mTmpParameters;
			X3DENOIPreview preview;
			for (Iterator<?> iterator = lIds.iterator(); iterator.hasNext();) {
				String sId = (String) iterator.next();
				// A fresh map is needed for each ID because the factory's getType writes
				// "realtype" into the map and prefers it on later calls. Reusing one map would
				// apply the first ID's type to every ID.
				mTmpParameters = new HashMap<>();
				mTmpParameters.put("MCSurl", MCSurl);
				mTmpParameters.put("physicalid", sId);
				preview = ENODriveObjectFactory.createThumbnail(_context, mTmpParameters);			
				// Non-file types get null from the factory and failed lookups return null, so both
				// are skipped. Repeated calls to get append to the list without clearing it.
				if (null != preview && null != preview.get(mTmpParameters)) {
					_previews.add(preview);
				}
			}
		}
		return this;
	}

	public JsonObjectBuilder getJson(StringList lSelects, boolean bExpandFirstLevel) {	

		JsonObjectBuilder oObjBuildResult = Json.createObjectBuilder();
		JsonArrayBuilder oArray = Json.createArrayBuilder();
		JsonObjectBuilder oAssist;
		for (X3DENOIPreview preview: _previews) {
			oAssist = preview.getJson(lSelects,bExpandFirstLevel);
			// Previews without an ID return null and are left out of the array.
			if(null != oAssist)
				oArray.add(oAssist);
		}
		oObjBuildResult.add("previews",oArray);
		return oObjBuildResult;
	}
}
