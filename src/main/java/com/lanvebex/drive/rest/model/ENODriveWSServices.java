/*
 * Static helpers for the REST layer: one sets the application and role on the user's database
 * context, and two strip fields from JSON responses. The array filter applies the object filter to
 * each element, and the object filter edits its input in place and returns it.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.ENOICSMember;
import com.lanvebex.ENOCsm.interfaces.ENOICSRole;
import com.lanvebex.ENOCsm.services.ENOCSCommonServices;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODriveWSServices {

	/**
	 * On premise, restores the member's role in the fixed collab space and returns the member, or
	 * null when no role exists; otherwise restores VPLMCreator under the user name with the _drv
	 * suffix and returns null.
	 */
	public static ENOICSMember setRoleonContext(Context context) throws MatrixException {
		context.setApplication("VPLM");
		String roleName = context.getUser() + "_drv";
		String organizationName = PropertyUtil.getSchemaProperty(context,"role_CompanyName");
		if(ENOCSCommonServices.isOnPremise(context)){
			String collabSpace = "3DS Private Collab Space";
			ENOICSMember member = ENOCSCommonServices.getCurrentUserInCS(context, collabSpace);
			ENOICSRole role = member.getRole();
			if(null != role){
				ENOCSCommonServices.restoreRole(context, role.getRole(), collabSpace,organizationName);
				return member;
			}
		}else{
			ENOCSCommonServices.restoreRole(context, "VPLMCreator",roleName, organizationName);
		}
		return null;
	}

	/**
	 * The filter is comma-separated: a plain name removes that top-level key, and field.sub
	 * removes sub inside the nested object field. Only the first dot splits, so a.b.c removes key
	 * b.c under a, and missing keys are skipped.
	 */
	public static JSONObject filterJSON(JSONObject json, String filter) throws MatrixException{
		JSONObject filteredJSON = json;
		for(String subfilter : filter.split(",")){
			int dotIndex = subfilter.indexOf('.');
			if(dotIndex == -1){
				if(filteredJSON.contains(subfilter)){
					filteredJSON.remove(subfilter);
				}
			}else{
				String field = subfilter.substring(0,dotIndex);
				String subfield = subfilter.substring(dotIndex+1);
				if(filteredJSON.contains(field)){
					JSONObject jUnderField = filteredJSON.getJSONObject(field);
					if(jUnderField.contains(subfield)){
						jUnderField.remove(subfield);
						filteredJSON.put(field, jUnderField);
					}
				}
			}
		}
		return filteredJSON;
	}

	public static JSONArray filterJSON(JSONArray jsonArray, String filter) throws MatrixException{
		JSONArray filteredJSON = new JSONArray();
		for(int index = 0; index < jsonArray.length(); index++){
			filteredJSON.put(filterJSON(jsonArray.getJSONObject(index), filter));
		}
		return filteredJSON;

	}

}
