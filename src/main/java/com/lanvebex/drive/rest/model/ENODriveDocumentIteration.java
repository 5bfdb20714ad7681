/*
 * Represents one stored iteration of a drive file. setInformations fills its fields from a map,
 * getActions builds the action map, and getJson turns the state into JSON that also carries the
 * master id and the allowed actions. remove deletes the iteration node by physical id inside a
 * transaction. get returns the object itself without reading its parameters.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFileIteration;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

class ENODriveDocumentIteration extends ENODriveDocument {

	/** Iteration master id **/
	private String _iterationMaster = "";
	/**
	 * Parsed from the "iteration" entry only when no master id is given.
	 */
	private int _iteration = 0;
	
	/**
	 * Constructor
	 * 
	 * @param context_p
	 *            User Context
	 */
	public ENODriveDocumentIteration(Context context_p) {
		super(context_p);
	}
	
	@Override
	public JsonObjectBuilder getJson(StringList actions_p, boolean recent_p){

		JsonObjectBuilder result =  Json.createObjectBuilder();
		
		
		//Files attributes
		result.add("title", _name);
		result.add("description", _description);
		result.add("type", "DriveFile");
		result.add("mimetype", _mimeType);
		result.add("size", _size);
		result.add("id", _id);
		result.add("icon", _iconType);
		result.add("owner", _owner);
		result.add("fullnameowner", _ownerFullName);
		result.add("originator", _originatorFullName);
		result.add("modified", _clientmodified);
		result.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));
		result.add("hashmd5", _hashmd5);	
		result.add("extension", _extension);
		result.add("lastmodifier", _lastmodifier);
		result.add("created", _originated);
		result.add("masterid", _iterationMaster);
		
	
		//Only if action active
		if(null!=_mapActions)
		{
			//actions allowed on the file (permissions depending)
			JsonArrayBuilder allowedActions = Json.createArrayBuilder();		
			// Only actions mapped to true are listed; the whole array is omitted while the action
			// map has not been built.
			for(String keyAction : _mapActions.keySet()) {
				if (_mapActions.get(keyAction))
					allowedActions.add(keyAction);
			}
			result.add("actions",  allowedActions);
		}
		result.add("lasteditor", _lasteditor);		
	
		
		return result;
		
	}
	
	
	@Override
	public void setInformations(Map informations_p) {
		super.setInformations(informations_p);
		// masterid takes precedence: when both keys are present, the iteration number keeps its
		// old value. A non-numeric iteration throws NumberFormatException.
		if (informations_p.containsKey("masterid")) {
			_iterationMaster = (String) informations_p.get("masterid");
		}
		else if (informations_p.containsKey("iteration")) {
			_iteration = Integer.parseInt((String)informations_p.get("iteration"));
		}
	}

	@Override
	protected void getActions() {
		_mapActions = new HashMap<String, Boolean>();
		_mapActions.put("download", true);

		// Download is always allowed; restore needs edit or edit_share rights, so a read-only
		// iteration offers only download.
		if (_accessright.equals(EAccessRight.edit)
				|| _accessright.equals(EAccessRight.edit_share)) 
		{
			_mapActions.put("restore", true);
		}
	}
	
	@Override
	public X3DENOIJsonObj get(Map params_p) {	
		return this;
	}

	@Override
	public boolean remove(Map params_p) throws MatrixException {
		// Returns false without touching the database when no physical id is given.
		if (!params_p.containsKey("physicalid"))
			return false;
		String id = (String) params_p.get("physicalid");
		boolean result = false;
		boolean startedTransaction = false;
		try {
			IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();
			// Opens a transaction only if the caller has none, and records this so that only a
			// transaction opened here is aborted on failure.
			if (!_context.isTransactionActive()) {
				_context.start(true);
				startedTransaction = true;
			}
			IX3DDriveFileIteration fileIterationNode = (IX3DDriveFileIteration) nodeFactory.getDriveNode(_context,
					IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILEITERATION, id);
			fileIterationNode.open(_context);
			fileIterationNode.delete(_context, null);
			// Commits even when the transaction was opened by the caller.
			_context.commit();
			result = true;
		} catch (Exception e) {
			// Any failure is logged and turned into a false result instead of being rethrown.
			_log.error("Delete iteration", e);
			if (startedTransaction && _context.isTransactionActive()) {
				_context.abort();
			}
		}
		return result;
	}

	@Override
	public String add(Map params_p) throws MatrixException {
		return null;
	}
	
	
}
