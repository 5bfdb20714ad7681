/*
 * Lists every iteration of one drive file as JSON items. get() reads the file id and the MCSurl
 * value from the request map, then calls getIterations. getIterations walks the file's iteration
 * relationships inside a transaction and turns each target object into a map.
 * setContentInformation adds display type, icon, person full names and formatted dates to that
 * map, then builds an iteration object. getJson later writes the collected iterations and their
 * count, so it only has content after a successful get().
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class ENODriveDocumentIterations extends X3DENORestListAdaptor {
	/**
	 * Set in get() from the size of _iterations and written out as "total" by getJson.
	 */
	private int _totalCount = 0;
	/**
	 * Filled by getIterations and read by getJson; get() never clears it, so a second get() on the
	 * same instance adds to it.
	 */
	private List<X3DENOIBusinessObject> _iterations = new ArrayList<X3DENOIBusinessObject>();
	/**
	 * Passed to every getPersonFullName call for this instance, so owner, originator and editor
	 * lookups for all iterations share one map.
	 */
	private Map<String,String> _personNames = new HashMap<String,String>();
	
	public ENODriveDocumentIterations(final Context context) {
		super(context);
	}

	@Override
	public JsonObjectBuilder getJson(StringList selectedInformations, boolean isAdmin) {
		JsonObjectBuilder jsonObj = Json.createObjectBuilder();
		JsonArrayBuilder jsonArrayPath = Json.createArrayBuilder();

		for(X3DENOIBusinessObject iteration:_iterations){
			jsonArrayPath.add(iteration.getJson(selectedInformations,isAdmin));
		}
		jsonObj.add("total", _totalCount);
		jsonObj.add("items", jsonArrayPath);

		return jsonObj;
	}

	@Override
	public X3DENOIJsonObj get(Map informations) {
		String physicalID = "";
		String MCSURL = "";
		StringList additionals = new StringList();
		
		// Only the "physicalid" and "MCSurl" keys are read. A missing key leaves its value as the
		// empty string, which is then passed on to the file lookup or the icon lookup.
		for(@SuppressWarnings("unchecked")
		Iterator<String> informationKeys = informations.keySet().iterator(); informationKeys.hasNext(); )
		{
			String informationKey = informationKeys.next();
			if ("physicalid".equals(informationKey))
			{
				physicalID = (String)informations.get("physicalid");
			}else if ("MCSurl".equals(informationKey))
			{
				MCSURL = (String)informations.get("MCSurl");
			}
		}
		
		// Any exception inside getIterations turns into a null result here rather than a partial
		// listing.
		if(!getIterations(physicalID, MCSURL)) return null;
			
		_totalCount = _iterations.size();
		return this;	
	}
	
	
	/**
	 * Returns true when the expansion finished without an exception. Each relationship target is
	 * added to _iterations as it is read, so items added before a failure stay in the list.
	 */
	private boolean getIterations(String xDriveFileId, String MCSURL){
		_trace.debug("GET ITERATIONS");
		IX3DDriveNodeFactory factory = X3DDriveFactoryService.getNodeFactory();
		StringList selectedInformations = new StringList();
		// Starts from the factory's own selects and then adds the file, checksum and iteration
		// attributes that are read back below.
		factory.getSelects(selectedInformations);
		
		selectedInformations.add("format[generic].file.name");
		selectedInformations.add("format[generic].file.size");
		selectedInformations.add("format[generic].file.checksum");
		selectedInformations.add("attribute[Iteration Master]");
		selectedInformations.add("attribute[Iteration]");
		

		int size = 0;
		BusinessObjectWithSelect current= null;
		boolean isContextStartedHere=false;
		boolean bReturn=true;
		
		try {
			_trace.debug("Getting iterations of " + xDriveFileId);
			// A transaction is started only if none is active, and only then committed or aborted,
			// so a caller's own transaction is left for the caller to end.
			isContextStartedHere=!_context.isTransactionActive();
			if (isContextStartedHere== true)
			{
				_context.start(true);
			}

			IX3DDriveFile xDriveFile = (IX3DDriveFile)factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, xDriveFileId);
			xDriveFile.open(_context);
			// The access right is computed once, on the drive file, and the same value is stored
			// on every iteration.
			EAccessRight xDriveFileAR = ENODriveServices.getCalculatedAccessRight(_context, xDriveFile);
			
			ExpansionIterator it = xDriveFile.getFileIterationsIterator(_context, selectedInformations);
			while (it.hasNext()) {
				RelationshipWithSelect rws = (RelationshipWithSelect) it.next();

				current = rws.getTarget();

				// Relationships whose target is null are skipped, so the total can be smaller than
				// the number of relationships.
				if (null != current) {
					String iterId = current.getSelectData("physicalid");
					String iterType = current.getSelectData("type");
					String revision = "";
					String size_param = "";
					String title_str = current.getSelectData("attribute[Title]");
					String description = current.getSelectData("description");

					Map infos = new HashMap();
					infos.put("Title", title_str);
					infos.put("description", description);
					infos.put("physicalid", iterId);
					infos.put("format[generic].file.name", current.getSelectData("format[generic].file.name"));
					infos.put("format[generic].file.size", current.getSelectData("format[generic].file.size"));					
					// The generic file checksum is exposed under the key "hashmd5".
					infos.put("hashmd5", current.getSelectData("format[generic].file.checksum"));
					infos.put("Extension", current.getSelectData("attribute[Extension]"));
					infos.put("Client Created", ENOModelCommonServices.formatDate(_context, current.getSelectData("attribute[Client Created]") ));
					infos.put("Client Modified", ENOModelCommonServices.formatDate(_context, current.getSelectData("attribute[Client Modified]") ));
					infos.put("Last Modifier", current.getSelectData("attribute[Last Modifier]"));
					infos.put("Originator", current.getSelectData("attribute[Originator]"));
					infos.put("Last Editor", current.getSelectData("attribute[Last Editor]"));
					infos.put("masterid", current.getSelectData("attribute[Iteration Master]"));
					infos.put("iteration", current.getSelectData("attribute[Iteration]"));
					infos.put("accessright", xDriveFileAR);
					infos.put("withactions", "true");
					
					// Owner, modified and originated are passed separately because
					// setContentInformation formats the dates and resolves the owner's full name
					// before storing them.
					X3DENOIBusinessObject iteration = setContentInformation(infos, iterType, current.getSelectData("owner"), current.getSelectData("modified"), current.getSelectData("originated"), MCSURL);
					
					_iterations.add(iteration);
				}
			}

			it.close();
			if (isContextStartedHere== true)
			{
				_context.commit();
			}			
			
		} catch (Exception cause) {
			// Every failure, including a missing file, is logged with the same message.
			_trace.error("Object not found", cause);
			if (isContextStartedHere== true)
			{
				ENODriveServices.abortTransaction(_context);
			}
			bReturn=false;
		}
		return bReturn;
	}
	
	/**
	 * The type is shown through the framework string resource. For "VPLMtyp/DriveFile" the key
	 * "emxFramework.Type.DriveFile" is looked up, and when the lookup returns the key unchanged
	 * the stripped name "DriveFile" is used instead.
	 */
	private X3DENOIBusinessObject setContentInformation(Map infos, String type, String owner, String modified, String created, String MCSURL){
		/* Get content information */
		String typePrefix = "VPLMtyp/";
		String displayType = type.replace(typePrefix, "");
		String property = "emxFramework.Type." + displayType;
		displayType = EnoviaResourceBundle.getProperty(_context, "emxFrameworkStringResource", _context.getLocale(), property);
		if(displayType.equals(property)) displayType = type.replace(typePrefix, "");
		infos.put("type", displayType);
		infos.put("realtype", type);
		
		String icon = ENODriveServices.getIcon(_context, MCSURL, type);
		infos.put("icon",icon);
		
		String fullNamePerson = ENODriveServices.getPersonFullName(_context, owner, _personNames);
		infos.put("owner", owner);
		infos.put("fullnameowner", fullNamePerson);
	
		// The raw originator value is kept in originatorName before the map entry is overwritten
		// with the full name, so the editor fallback below gets a login-style value rather than a
		// display name.
		String originatorName = (String)infos.get("Originator");
		String finalName = ENODriveServices.getPersonFullName(_context, originatorName,_personNames);
		infos.put("Originator", finalName);
			
		String userName = (String) infos.get("Last Editor");
		// When "Last Editor" is empty the originator stands in. A null value would throw here, and
		// getIterations catches that.
		if (userName.isEmpty()) userName = originatorName;
		
		
		finalName = ENODriveServices.getPersonFullName(_context, userName,_personNames);
		infos.put("Last Editor", finalName);
		
		modified = ENOModelCommonServices.formatDate(_context, modified );
		infos.put("modified", modified);
		
		created = ENOModelCommonServices.formatDate(_context, created );
		infos.put("created", created);

		// The object factory builds the iteration from the completed map, which holds both the raw
		// values and the display values.
		return ENODriveObjectFactory.createDocumentIteration(_context,infos);
	}
}
