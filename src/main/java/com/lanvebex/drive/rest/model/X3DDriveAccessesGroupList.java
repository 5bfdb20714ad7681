/*
 * Lists every group that has an access right on a drive file, one X3DDriveAccessGroup per group,
 * and outputs them as a JSON array under "accesses". get reads the group rights in a read
 * transaction. When "withactions" is "TRUE" in any case, it also reads the current user's
 * ownership and calculated right once. It then builds and fills one adaptor per group; getJson
 * only renders the adaptors that get collected.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class X3DDriveAccessesGroupList extends X3DENORestListAdaptor {

	/**
	 * Appended to by get and read by getJson.
	 */
	private List<X3DDriveAccessGroup> _accesses;

	public X3DDriveAccessesGroupList(Context context) {
		super(context);
		_accesses = new ArrayList<>();
	}

	public X3DENOIJsonObj get(Map in) {
		// Without "physicalid", null is returned and nothing is listed.
		if (!in.containsKey("physicalid"))
			return null;

		// Get the document ID
		String fileID = (String) in.get("physicalid");

		// should we export the actions ?
		boolean actionsExport = "TRUE".equalsIgnoreCase((String) in.get("withactions"));

		try {

			IAccessRightsNavigationServices navigationServices = AccessRightsServicesProvider
					.getAccessRightsNavigationServices();

			_context.start(false);

			// Get the access of the groups on this object
			Map<?, ?> allAccessRights = navigationServices.getGroupsGrantedOnObject(_context, fileID);

			boolean user3DOwner = false;
			EAccessRight ak = EAccessRight.none;
			// The owner flag and the user's calculated right are computed once here and shared by
			// every group's actions.
			if (actionsExport) {
				// Get the Drive node
				IX3DDriveNodeFactory xdriveNodeFactory = X3DDriveFactoryService.getNodeFactory();
				IX3DDriveNode fileObject = xdriveNodeFactory.getDriveNode(_context,
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, fileID);

				fileObject.open(_context);

				user3DOwner = _context.getUser().equalsIgnoreCase(fileObject.getInfo(_context, "owner"));

				// Get the Access Right of the user on this node
				ak = ENODriveServices.getCalculatedAccessRight(_context, fileObject);

				fileObject.close(_context);
			}

			_context.commit();

			// Entries with a null or empty group URI are skipped.
			for (Map.Entry<?, ?> item : allAccessRights.entrySet()) {
				// Get the uri of the group
				String groupURI = (String) item.getKey();
				if (null == groupURI || groupURI.isEmpty())
					continue;

				// Get the access Right
				EAccessRight accessRight = (EAccessRight) item.getValue();
				Map<String, Object> request = new HashMap<>();
				request.put("uri", groupURI);
				request.put("accessright", accessRight);

				X3DDriveAccessGroup adaptor = new X3DDriveAccessGroup(_context);
				adaptor.setInformations(request);
				// physicalid is added after setInformations, which does not read it, because get
				// needs it together with uri to reread this group's right in its own read
				// transaction.
				request.put("physicalid", fileID);
				adaptor.get(request);

				if (actionsExport) {
					adaptor.getActions(ak, user3DOwner);
				}

				_accesses.add(adaptor);
			}
		} catch (Exception e) {
			// On failure the transaction is aborted and this is still returned, holding whatever
			// groups were added before the error.
			try {
				_context.abort();
			} catch (MatrixException e1) {
				e1.printStackTrace();
			}
		}

		return this;
	}

	public JsonObjectBuilder getJson(StringList selects, boolean JSONOutput) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder accesses = Json.createArrayBuilder();

		for (X3DDriveAccessGroup access : _accesses) {
			accesses.add(access.getJson(selects, JSONOutput).build());
		}

		json.add("accesses", accesses.build());

		return json;
	}
}
