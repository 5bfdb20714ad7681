package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * This adaptor gives the accessright of a driveNode on a specified group
 */
public abstract class X3DDriveAccessGroupAdaptor extends X3DDriveGroupAdaptor {

	// AccessRight of the group on this file

	protected EAccessRight _accessright = EAccessRight.none;

	protected Map<String, Boolean> _actions = new HashMap<>();

	public X3DDriveAccessGroupAdaptor(Context context) {
		super(context);
	}

	/**
	 * Adds "accessright" to the base JSON. "actions" is added only after getActions has filled
	 * _actions, and only the actions that are allowed are listed.
	 */
	@Override
	public JsonObjectBuilder getJson(StringList selects, boolean JSONOutput) {
		// Get the basic informations
		JsonObjectBuilder json = super.getJson(selects, JSONOutput);

		// Add the access right of the group
		json.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));

		// Get the rights allow to the file
		if (!_actions.isEmpty()) {

			JsonArrayBuilder actions = Json.createArrayBuilder();

			// Check what actions are authorized on the file
			_actions.forEach((action, allowed) -> {

				if (allowed)
					actions.add(action);
			});

			json.add("actions", actions);
		}

		return json;
	}

	@Override
	public void setInformations(Map config) {
		Set<?> keys = config.keySet();
		Iterator<?> itr = keys.iterator();

		String key = "";
		while (itr.hasNext()) {
			key = (String) itr.next();

			if ("id".equals(key)) {
				_physicalid = (String) config.get("id");
			}

			// This is a separate if rather than an else-if, so "id" is handled and the uri/title
			// chain is still checked.
			if ("uri".equals(key)) {
				_groupURI = (String) config.get("uri");

			} else if ("title".equals(key)) {
				_title = (String) config.get("title");

			} else if ("members".equals(key)) {

				// Throws NumberFormatException when "members" is not numeric text.
				_nbMembers = Integer.parseInt((String) config.get("members"));

			} else if ("accessright".equals(key)) {

				// Expects the EAccessRight object itself, not its string form.
				_accessright = ((EAccessRight) config.get("accessright"));

			}
		}
	}

	/**
	 * Loads the group basics and reads this group's right on the file in a read transaction.
	 * Returns null when the file id or uri is empty, or on any error. If the group has no grant,
	 * _accessright keeps its previous value.
	 */
	@Override
	public X3DENOIJsonObj get(Map in) {
		String idFile = "";

		// Get the informations
		Set<?> keys = in.keySet();
		Iterator<?> itr = keys.iterator();

		String key;
		while (itr.hasNext()) {
			key = (String) itr.next();

			if ("physicalid".equals(key))
				idFile = (String) in.get(key);

			else if ("uri".equals(key))
				_groupURI = (String) in.get(key);
		}

		if ("".equals(idFile) || "".equals(_groupURI))
			return null;

		try {
			_context.start(false);

			super.get(in);

			IAccessRightsNavigationServices navigationServices = AccessRightsServicesProvider
					.getAccessRightsNavigationServices();

			// Get the access of the groups on this object
			Map<?, ?> allAccessRights = navigationServices.getGroupsGrantedOnObject(_context, idFile);

			_context.commit();
			
			// If this group has access on the object
			if (allAccessRights.containsKey(_groupURI)) {
				// Get the access Right
				_accessright = (EAccessRight) allAccessRights.get(_groupURI);
			}

			return this;

		} catch (Exception e) {
			ENODriveServices.abortTransaction(_context);
			return null;
		}
	}

	/**
	 * Fills the share actions for a member who has right ak, where isOwner means the current
	 * user owns the file. All five keys are always written, so getJson outputs the actions
	 * whenever this has been called.
	 */
	public void getActions(EAccessRight ak, boolean isOwner) {

		// Done by the owner or member with "Edit & share" or "Read & share" access
		boolean share = isOwner
				|| ak == EAccessRight.edit_share || ak == EAccessRight.read_share;

		boolean groupOwn = (_accessright == EAccessRight.edit_share || _accessright == EAccessRight.read_share);

		// Done by the owner only if the group cannot share the object
		boolean reshare = isOwner && !groupOwn;

		boolean edit = false;

		boolean read = false;

		boolean remove = false;

		boolean noreshare = false;

		if (share) {
			// Compare the access rights by their rank
			int groupRight = _accessright.ordinal();
			int memberRight = ak.ordinal();

			// Compares ordinal ranks, so it depends on the order of the EAccessRight constants:
			// rank 3 and above counts as the upper tier. Edit is offered when the member is at
			// rank 3 or above and the group is below it.
			edit = (memberRight >= 3 && groupRight < 3);

			read = (groupRight >= 3);

			remove = share;

			// Done by the owner if the group can share the object
			noreshare = (isOwner && groupOwn);
		}

		_actions.put("share.edit", edit);
		_actions.put("share.read", read);
		_actions.put("share.reshare", reshare);
		_actions.put("share.noreshare", noreshare);
		_actions.put("share.remove", remove);
	}
}
