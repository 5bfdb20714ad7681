/*
 * Edits or removes a CAD file together with the files it expands to. Both edit and remove read the
 * file's title, ask X3DDriveCADServices to expand it, then run the parent document operation on
 * the requested id and a separate ENODriveDocument operation on every other expanded id. Each id
 * that succeeds is appended to _expandIds, and each successful expansion replaces _missingFiles;
 * getExpandDetailsJson reports both, so it gives useful output only after edit or remove. If the
 * expansion fails with anything but XDriveCADException, only the requested id is processed.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.XDriveCADException;
import com.lanvebex.enocommon.services.ENOCSSearchServices;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Define ENO API For CAD File
 * 
 *
 */
public class ENODriveCAD extends ENODriveDocument implements IX3DDriveCAD {
	
	/**
	 * Ids processed successfully. It grows across edit and remove calls on the same instance and
	 * is not cleared here, so a second call also reports the first call's ids.
	 */
	private ArrayList<String> _expandIds = new ArrayList<>();
	/**
	 * Missing files keyed by physical id, taken from the second slot of the expansion result; left
	 * as it was when the expansion throws.
	 */
	private HashMap<String,JsonObject> _missingFiles = new HashMap<>();

	/**
	 * Constructor
	 * @param context
	 */
	public ENODriveCAD(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvebex.drive.rest.model.ENODriveDocument#get(java.util.Map)
	 */
	@Override
	public X3DENOIJsonObj get(Map paramsMap) {
		return super.get(paramsMap);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvebex.drive.rest.model.ENODriveDocument#add(java.util.Map)
	 */
	@Override
	public String add(Map paramsMap) throws MatrixException {
		// Nothing to do
		return null;
	}

	/**
	 * Build array of expandIds and missing files
	 * @return JsonObjectBuilder with expandedIds= [PID1, PID2, PID3, ...] and missingFiles= [PID1, ...]
	 */
	@Override
	public JsonObjectBuilder getExpandDetailsJson() {
		JsonArrayBuilder rc = Json.createArrayBuilder();
		for (String sId : _expandIds) {
			rc.add(sId);
		}
		JsonArrayBuilder missingFileArr = Json.createArrayBuilder();
		// Only the keys are written out; the JsonObject details are dropped.
		_missingFiles.forEach((pid, data) -> {
			missingFileArr.add(pid);
		});
		return Json.createObjectBuilder().add("expandedIds", rc).add("missingFiles", missingFileArr);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvebex.drive.rest.model.ENODriveDocument#edit(java.util.Map)
	 */
	@Override
	public boolean edit(Map paramsMap) throws MatrixException{
		// A set, so an id returned twice by the expansion is processed once, but iteration order
		// is unspecified: the requested id is not necessarily handled first.
		HashSet<String> expandedIds = new HashSet<>();
		String physicalId = (String) paramsMap.get("physicalid");
		String expand = (String) paramsMap.get("expand");
	    try {
	        DomainObject dobj = new DomainObject(physicalId);
	        dobj.open(_context);
	        String fileName = dobj.getInfo(_context, DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
	    	X3DDriveCADServices cadService = new X3DDriveCADServices(new ENOCSSearchServices(_context));
	    	Object[] expandInfo = cadService.expandCADFile(physicalId, fileName, expand);
	    	// The values of the first result map are read as map entries whose keys are the
	    	// expanded physical ids.
	    	for (Map.Entry<String, HashMap<String, String>> entry : (Collection<Map.Entry<String, HashMap<String, String>>>) ((HashMap) expandInfo[0]).values()) {
				expandedIds.add(entry.getKey());
			}
			_missingFiles=(HashMap<String,JsonObject>) expandInfo[1];
		} catch (XDriveCADException xpe) {
	    	throw xpe;
	    } catch (Exception e) {
	    	expandedIds.add(physicalId);
	    }
	    for (String id : expandedIds) {
			boolean succeeded = true;
			// The requested id goes through the parent edit with the caller's parameters
			// unchanged.
			if (id.equals(physicalId)) {
				succeeded &= super.edit(paramsMap);
			} else {
				ENODriveDocument doc = new ENODriveDocument(_context);
				Map<String, Object> modelInformation = new HashMap<>();
				// Other ids reuse every request parameter, with only physicalid replaced.
				modelInformation.putAll(paramsMap);
				modelInformation.put("physicalid", id);
				doc.setInformations(modelInformation);
				modelInformation.put("parentid", (String) paramsMap.get("parentid"));
				modelInformation.put("MCSurl", (String) paramsMap.get("MCSurl"));
				succeeded &= doc.edit(modelInformation);
			}
			// Stops at the first failure; ids already edited stay edited and are already recorded
			// in _expandIds.
			if(!succeeded){
				return false;
			}
			_expandIds.add(id);
		}
	    return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvebex.drive.rest.model.ENODriveDocument#remove(java.util.Map)
	 */
	@Override
	public boolean remove(Map paramsMap) throws MatrixException{
		HashSet<String> expandedIds = new HashSet<>();
		String physicalId = (String) paramsMap.get("physicalid");
		String expand = (String) paramsMap.get("expand");
		try {
	        DomainObject dobj = new DomainObject(physicalId);
	        dobj.open(_context);
	        String fileName = dobj.getInfo(_context, DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
			X3DDriveCADServices cadService = new X3DDriveCADServices(new ENOCSSearchServices(_context));
			Object[] expandInfo = cadService.expandCADFile(physicalId, fileName, expand);
			for (Map.Entry<String, HashMap<String, String>> entry : (Collection<Map.Entry<String, HashMap<String, String>>>) ((HashMap) expandInfo[0]).values()) {
				expandedIds.add(entry.getKey());
			}
			_missingFiles=(HashMap<String,JsonObject>) expandInfo[1];
		} catch (XDriveCADException xpe) {
	    	throw xpe;
	    } catch (Exception e) {
	    	expandedIds.add(physicalId);
	    }
	    // Same flow as edit: the requested id goes through the parent remove, each other id
	    // through its own ENODriveDocument, stopping at the first failure.
	    for (String id : expandedIds) {
			boolean succeeded = true;
			if (id.equals(physicalId)) {
				succeeded &= super.remove(paramsMap);
			} else {
				ENODriveDocument doc = new ENODriveDocument(_context);
				Map<String, Object> modelInformation = new HashMap<>();
				modelInformation.putAll(paramsMap);
				modelInformation.put("physicalid", id);
				doc.setInformations(modelInformation);
				modelInformation.put("lastmodifier", (String) paramsMap.get("lastmodifier"));
				modelInformation.put("MCSurl", (String) paramsMap.get("MCSurl"));
				succeeded &= doc.remove(modelInformation);
			}
			if(!succeeded){
				return false;
			}
			_expandIds.add(id);
		}
	    return true;
	}

}
