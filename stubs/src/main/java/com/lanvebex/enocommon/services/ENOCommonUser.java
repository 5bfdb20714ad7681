// Stand-in for the host platform's user (person or group) of the REST model.
package com.lanvebex.enocommon.services;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIUser;
import com.lanvebex.ENOCsm.interfaces.X3DENOIUserBO;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A person or a group. It is filled from a map (keys physicalid, id, type, title, email,
 * members), or loaded through the business object given under "userbo": by physical id, else by
 * login or group name, else, with "withpending", as a pending user made for the email.
 */
@SuppressWarnings("rawtypes")
class ENOCommonUser implements X3DENOIUser {

	private String _physicalid = "";
	private String _id = "";
	private String _type = "";
	private String _title = "";
	private String _email = "";
	private long _members = -1;
	private X3DENOIUserBO _userbo;

	ENOCommonUser(Map<String, Object> values) {
		set(values);
	}

	private static String text(Object value) {
		return null == value ? "" : value.toString();
	}

	private void set(Map<String, Object> values) {
		_physicalid = text(values.getOrDefault("physicalid", _physicalid));
		_id = text(values.getOrDefault("id", _id));
		_type = userType(text(values.getOrDefault("type", _type)));
		_title = text(values.getOrDefault("title", _title));
		_email = text(values.getOrDefault("email", _email));
		if (values.get("members") instanceof Number) {
			_members = ((Number) values.get("members")).longValue();
		}
		if (values.get("userbo") instanceof X3DENOIUserBO) {
			_userbo = (X3DENOIUserBO) values.get("userbo");
		}
	}

	/**
	 * @return "Person" for a person, the group type for a group, else ""
	 */
	private static String userType(String type) {
		if ("Person".equalsIgnoreCase(type)) {
			return "Person";
		}
		if ("Group".equalsIgnoreCase(type) || "Group Proxy".equalsIgnoreCase(type)) {
			return ENOCSCollabSpaceConstant.TYPE_GROUP;
		}
		return null == type ? "" : type;
	}

	public X3DENOIUser get(Context context, Map<String, Object> values) throws MatrixException {
		set(values);
		if (null == _userbo) {
			return _physicalid.isEmpty() ? null : this;
		}
		X3DENOIUserBO found = null;
		if (!_physicalid.isEmpty()) {
			found = _userbo.getFromID(context, _physicalid);
		}
		else if (!_id.isEmpty()) {
			found = ENOCSCollabSpaceConstant.TYPE_GROUP.equals(_type) ? _userbo.getGroup(context, _id) : _userbo.getPerson(context, _id);
		}
		else if (!_email.isEmpty() && Boolean.TRUE.equals(values.get("withpending"))) {
			found = _userbo.synchroNewPendingUser(context, _email);
		}
		if (null == found) {
			return null;
		}
		StringList selects = new StringList();
		for (String select : new String[] { "type", "name", "physicalid", "attribute[First Name]", "attribute[Last Name]", "attribute[Email Address]", "attribute[Group URI]", "attribute[Title]" }) {
			selects.add(select);
		}
		Map info = found.getInfo(context, selects);
		_physicalid = text(info.get("physicalid"));
		_type = userType(text(info.get("type")));
		if ("Person".equals(_type)) {
			_id = text(info.get("name"));
			_title = (text(info.get("attribute[First Name]")) + " " + text(info.get("attribute[Last Name]"))).trim();
			_email = text(info.get("attribute[Email Address]"));
		}
		else {
			_id = text(info.get("attribute[Group URI]"));
			_title = text(info.get("attribute[Title]"));
			_members = found.getInfoList(context, "from[Group Member].to").size();
		}
		return this;
	}

	public JsonObjectBuilder getJson(StringList fields, boolean withActions) {
		JsonObjectBuilder json = Json.createObjectBuilder().add("id", _id).add("physicalid", _physicalid).add("type", _type).add("title", _title);
		if ("Person".equals(_type)) {
			json.add("email", _email);
		}
		else {
			json.add("members", _members);
		}
		return json;
	}

	public String getID() {
		return _id;
	}

	public String getPhysicalID() {
		return _physicalid;
	}

	public String getType() {
		return _type;
	}
}
