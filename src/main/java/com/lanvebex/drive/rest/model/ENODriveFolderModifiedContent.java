package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Content of a folder modified since a given date<br>
 * Contains children of a rest Businessobject :  
 * <ul>
 * <li>files</li> 
 * <li>Folders</li>
 * </ul></br>
 * 
 * Handles the content of the Root and of shared with me<br>
 */
public class ENODriveFolderModifiedContent extends X3DENORestListAdaptor
{

	/** Shared With Me datas. */
	private static final String SELECT_SHARED_PARENTID = "from[Sharing Access].to.name";
	
	/** Number of elements returned. */
	private int _totalCount;
	
	/** Number of elements by page. */
	private short _limit;
	
	/** Date of last modification. */
	private String _modified;
	
    /** CONTENT DATAS. */

	/** All contents (files and folders). */
	private List<X3DENOIBusinessObject> _contents;

	private Map<String, String>         _personNames;

	/**
	 * Constructs the model object with a client context
	 * @param pContext the client context
	 */
	public ENODriveFolderModifiedContent( Context pContext )
	{
		super(pContext);

		_totalCount = 0;
		_limit = 0;
		_modified = "";
		_contents       = new ArrayList<X3DENOIBusinessObject>();
		_personNames    = new HashMap<String, String>();

	}
	
	/**
	 * Builds the Json equivalent of emxDrive.totalset
	 * @param pSelects StringList containing information to be registered in the map if found
	 * @return the Json object of the user files :<br>
	 *  <p>{ total : <i>nb of object returned</i>,</p>
	 *  <p>limit : <i>The limit asked</i>,</p>
	 *  <p>items : [{<i>object information</i>},<i>...</i>, ...]</p>
	 *  <p>modified : <i>Timestamp of modification</i>, contains the latest timestamp
	 *  <br>}</p>
	 */
	@Override
	public JsonObjectBuilder getJson(StringList pSelects, boolean pByDefault)
	{
		JsonObjectBuilder result = Json.createObjectBuilder();

		JsonArrayBuilder itemList = Json.createArrayBuilder();

		for (X3DENOIBusinessObject item : _contents) 
		{
			itemList.add(item.getJson(pSelects,pByDefault));
		}
		
		result.add("total",_totalCount);
		result.add("limit",_limit);
		result.add("modified",_modified);
		result.add("items",itemList);

		return result;
	}
	
	/**
	 * Entry point for ENOMODELGet for this class
	 * Used to print result
	 */
	@Override
	public X3DENOIJsonObj get(Map pParameters)
	{
		String physicalId= "";
		String mcsURL = "";
		String withActions="false";

		// Unknown keys are ignored. A missing physicalid stays "", which matches neither handled
		// folder.
		for (String key : (Set<String>) pParameters.keySet()) 
		{
			if ("physicalid".equals(key)) 
			{
				physicalId = (String) pParameters.get("physicalid");
			}
			else if ("limit".equals(key)) 
			{
				String strLimit=(String) pParameters.get("limit");
				// A non-numeric limit throws NumberFormatException out of get.
				_limit = (Integer.valueOf(Integer.parseInt(strLimit))).shortValue();
			}
			else if ("modified".equals(key)) 
			{
				_modified = (String) pParameters.get("modified");
			}
			else if ("MCSurl".equals(key)) 
			{
				mcsURL = (String) pParameters.get("MCSurl");
			}
			else if ("withactions".equals(key))
			{
				withActions= (String) pParameters.get("withactions");
			}
		}

		
		getChildrenModified(_limit,mcsURL,physicalId,_modified,withActions);
		// This counts the items returned, capped by the limit, not the number of objects matched.
		_totalCount = _contents.size();
		
		return this;
	}

	/**
	 * Get the modified objects since a certain date and put them in the list of objects
	 */
	private void getChildrenModified(short pLimit,String pMCSURL,String pPhysicalID,String pLastUpdate,String pWithActions) 
	{
		_trace.debug("GET CHILDREN");
		String currentFolder = pPhysicalID;

		IX3DDriveNodeFactory factory=X3DDriveFactoryService.getNodeFactory();
		
		StringList selectsForBO=new StringList();
		factory.getSelects(selectsForBO);
		selectsForBO.add("from[Drive Content].to.physicalid");
		selectsForBO.add("format[generic].file.name");
		selectsForBO.add("format[generic].file.size");
		selectsForBO.add("format[generic].file.checksum");

		String lastUpdateDate = pLastUpdate;
		String currentDateStr = "";
		long currentDate = 0;
		
		// "0" means a full listing: no date bounds, lastUpdateDate stays "0" and currentDate stays
		// 0.
		if (!"0".equals(pLastUpdate)) 
		{
			try 
			{
				// The timestamp is taken as seconds since the epoch. For example, "1700000000"
				// becomes 1700000000000 ms.
				Date lastUpdate = new Date(Long.parseLong(pLastUpdate)*1000);
				// The bounds are written in this pattern with the context locale, because the
				// where clause compares them with attribute[Client Modified] as quoted text.
				SimpleDateFormat dateformat=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", _context.getLocale());
				lastUpdateDate=dateformat.format(lastUpdate);
				Date currentDateDate = new Date();
				currentDate = currentDateDate.getTime()/1000;
				currentDateStr = dateformat.format(currentDateDate);
			} 
			catch (Exception e) 
			{
				_trace.error("Error while formatting date "+lastUpdateDate, e);
				// On an unparsable timestamp this returns with no items, and _modified keeps the
				// value the client sent.
				return;
			}
		}

		boolean startedHere = false;
		try
		{
			_trace.debug("Getting modified content of "+currentFolder);

			//Start transaction
			startedHere = !_context.isTransactionActive();
			// A transaction is started only when none is active. startedHere ensures we commit or
			// abort only what we opened.
			if (startedHere) _context.start(false);

			//Get StringList to cross between managed-content and objects-found
			MapList objectFound=null;
			String currentUser=_context.getUser();
			String rootID = ENODriveServices.getRootFolderID(_context);
			String trashID = ENODriveServices.getTrashID(_context);

			// Only "sharedwithme" and "DSROOT" are handled. Any other id leaves objectFound null,
			// which yields no items and the fallback timestamp.
			if ("sharedwithme".equalsIgnoreCase(currentFolder)) 
			{
				selectsForBO.add(SELECT_SHARED_PARENTID);
				objectFound=getSharedWithMeModified(currentUser, selectsForBO,lastUpdateDate,true);
			} 
			else if ("DSROOT".equalsIgnoreCase(currentFolder)) 
			{
				String where = "current==const Exists && physicalid!="+trashID;
					
				String select = "attribute[Client Modified]";
				// With a timestamp, all DriveNode objects are searched whose Client Modified lies
				// strictly between the last update and now. Without one, the root folder is
				// expanded instead.
				if (!"0".equals(pLastUpdate)) 
				{
					//Search between date of last update
					where = where + " && "+select+" > '"+lastUpdateDate+"' && "+select+" < '"+currentDateStr+"'";
					
					String types = "DriveNode";
					_trace.debug("Where clause is : "+where);
					IX3DDriveNode root=factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, "");
					objectFound=root.findObjects(_context,types,where,selectsForBO);
				} 
				else 
				{
					
					IX3DDriveNode root=factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, rootID);
					root.open(_context);
					Map rootInfo=root.getInfo(_context, selectsForBO);
					//Root, looking for all content
					ExpansionIterator expItr = root.getChildrenIterator(_context, selectsForBO, null, (short)0, where, "", (short)0,(short)0);
					objectFound=new MapList();
					StringList PIDChecker = new StringList();
					// The root is seeded first, with its info as the first entry, so it is listed
					// once even if the expansion reaches it again. Later duplicates are skipped by
					// physicalid.
					PIDChecker.add(rootID);
					objectFound.add(rootInfo);
					
					while(expItr.hasNext()) 
					{
						//Get data from business object
						RelationshipWithSelect relWithSelect = (RelationshipWithSelect)expItr.next();
						BusinessObjectWithSelect bows = relWithSelect.getTarget();
						String pid = bows.getSelectData("physicalid");
						if(!PIDChecker.contains(pid)) 
						{
							Map mapToPut = new HashMap();
							for(int i=0;i<selectsForBO.size();i++) 
							{
								String nextSel = (String) selectsForBO.get(i);
								mapToPut.put(nextSel,bows.getSelectData(nextSel));
							}
							objectFound.add(mapToPut);
							PIDChecker.add(pid);
						}
					}
					expItr.close();
				}
			}
			
			long maxModification = 0;
			
			//let's construct data and fill files & folders list
			if (null != objectFound) 
			{
				_trace.debug("ObjectFound : "+objectFound.size());
				Iterator resultFound = objectFound.iterator();
				// The loop stops once pLimit items are collected. With no "limit" parameter,
				// _limit stays 0 and no items are returned, though _modified is still computed.
				while (pLimit > _contents.size() && resultFound.hasNext()) 
				{
					Map object = (Map)resultFound.next();

					if (null != object) 
					{
						X3DENOIBusinessObject item = null;
						String gotPhysicalID = (String)object.get("physicalid");
						// The root's real id is reported as "DSROOT", and the same mapping is
						// applied to the parentid below.
						if (rootID.equals(gotPhysicalID)) gotPhysicalID = "DSROOT";
						String gotType = (String)object.get("type");
						String title = "";
						String description = "";
						String parentID=null;

						title = (String)object.get("attribute[Title]");
						description = (String)object.get("description");
						
						//If object is shared with current user : parentid will be sharedwithme, otherwise "from[Drive Content].to.physicalid"
						if (currentUser.equals((String)object.get(SELECT_SHARED_PARENTID))) 
						{
							parentID="sharedwithme";
						} 
						else 
						{
							parentID=(String)object.get("from[Drive Content].to.physicalid");
						}
						if (rootID.equals(parentID))
						{
							parentID="DSROOT";
						}
						Map mapVals = new HashMap();
						_trace.debug("Object " + title + " has type " + gotType+" and parentid "+parentID);

						mapVals.put("Title", title);
						mapVals.put("description", description);
						mapVals.put("physicalid", gotPhysicalID);
						mapVals.put("parentid", parentID);

						//Last modified is defined as the max of modified of sub-objects
						String ownerName = (String)object.get("owner");
						String modifName = (String)object.get("modified");
						String dateMod = ENOModelCommonServices.formatDate(_context, modifName);
						// formatDate must return a numeric string. Otherwise the
						// NumberFormatException ends the listing through the catch block.
						long modifDate = Long.valueOf(dateMod);
						if (modifDate > maxModification) 
						{
							maxModification = modifDate;
						}

						String originatorName = (String)object.get("originated");
						
						String gotSize=toString(object.get("format[generic].file.name"));
						String gotName=toString(object.get("format[generic].file.size"));;
						String gotChecksum=(String)object.get("format[generic].file.checksum");
						_trace.debug(gotChecksum);
						mapVals.put("format[generic].file.name", gotSize);
						mapVals.put("format[generic].file.size", gotName);
						mapVals.put("hashmd5", object.getOrDefault("format[generic].file.checksum", ""));
						mapVals.put("Extension", object.get("attribute[Extension]"));
						mapVals.put("Client Created", ENOModelCommonServices.formatDate(_context, (String)object.get("attribute[Client Created]")));
						mapVals.put("Client Modified", ENOModelCommonServices.formatDate(_context, (String)object.get("attribute[Client Modified]")));
						mapVals.put("Last Modifier", object.get("attribute[Last Modifier]"));
						mapVals.put("Originator", object.getOrDefault("attribute[Originator]",""));
						mapVals.put("withactions",pWithActions);
						mapVals.put("shared", object.getOrDefault("from[Sharing Access]","false"));
						
						item = this.setContentInformation(mapVals, gotType, ownerName, modifName, originatorName,pMCSURL, new StringList(), false);
						_contents.add(item);
					}
				}

			}
			
			//If no modified date then put 1 second less than current time
			if (0 == maxModification) 
			{
				// If nothing was found, this is the current time minus one second. For example,
				// now = 1000 gives "999". When "0" was requested, currentDate stays 0, so the
				// result is "-1".
				maxModification = currentDate-1;
			}
			
			// This replaces the requested timestamp with the newest modification seen, so the
			// client can send it back as its next "modified".
			_modified = Long.toString(maxModification);
			
			//Commit transaction
			if (startedHere) _context.commit();
		}
		catch (Exception e)
		{
			_trace.error("Fail getting content",e);
			// The transaction is aborted only if it was opened here. The exception is swallowed,
			// so get still returns the items added before the failure.
			if (startedHere) ENODriveServices.abortTransaction(_context);
			e.printStackTrace();
		}
	}
	
	private String toString(Object pObject) 
	{
		if (null == pObject) return null;
		String result = pObject.toString();
		
		if (pObject instanceof StringList) 
		{
			// For a multi-valued select, only the first value is kept. A null value stays null.
			result = (String)((StringList)pObject).get(0);
		}
		
		return result;
	}
	
	/**
	 * Get shared with me objects
	 * @param pSelects Selectables to return with the objects
	 * @throws Exception 
	 */
	private MapList getSharedWithMeModified(String pUser, StringList pSelects,String pLastUpdate,boolean isExist) throws Exception 
	{
		_trace.debug("Get SharedWithMe Modified");

		IX3DDriveNodeFactory factory=X3DDriveFactoryService.getNodeFactory();
		IX3DDrivePerson person=(IX3DDrivePerson)factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, "");

		//Get person
		person.getPerson(_context, pUser);

		String where = "";
		if (!"0".equals(pLastUpdate)) 
		{
			// "Now" is formatted the same way as the lower bound, so objects modified after this
			// call starts are excluded.
			String currentDateStr = (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", _context.getLocale())).format(new Date());

			String select = "attribute[Client Modified]";
			if (!"0".equals(pLastUpdate)) 
			{
				//Search between date of last update
				where = select+" > '"+pLastUpdate+"' && "+select+" < '"+currentDateStr+"'";

			} 
		}

		//Get children (shared files and shared folders)
		int direction = isExist?0:1;
		ExpansionIterator expItr = person.getExpansionIterator(_context, "Sharing Access,Drive Content", "DriveNode", pSelects, new StringList(), isExist, true, (short)0, where, "", (short)direction,(short)0);

		//At the end of fields get physicalid to filter on it. The physicalid can be received then only once
		//This is only needed for shared with me : father and son exists and son is shared, father is returned after son, so if son returned
		//Has the parent not yet returned, then it's the father (shared also)
		MapList objectFound=new MapList();
		StringList PIDChecker = new StringList();

		while(expItr.hasNext()) 
		{
			//Get data from business object
			RelationshipWithSelect relWithSelect = (RelationshipWithSelect)expItr.next();
			BusinessObjectWithSelect bows = relWithSelect.getTarget();
			String pid = bows.getSelectData("physicalid");
			if(!PIDChecker.contains(pid)) 
			{
				Map mapToPut = new HashMap();
				for(int i=0;i<pSelects.size();i++) 
				{
					String nextSel = (String) pSelects.get(i);
					mapToPut.put(nextSel,bows.getSelectData(nextSel));
				}
				objectFound.add(mapToPut);
				PIDChecker.add(pid);
			}
		}

		//Close iterator
		expItr.close();

		return objectFound;
	}
	
    /**
     * Setting Http response of basic drive object in metadata map and adds mandatory fields, filtered by selects<br>
     * Information for file may also be added by pMapInfos
     * 
     * @param pMapInfos response Map, already containing object data
     * @param pType object type
     * @param pOwner object owner
     * @param pModified modification date
     * @param pCreated creation date
     * @param pMCSURL MCS url used to get the icon
     * @param pSelects list of required part
     * @param pByDefault default selection flag
     * 
     * @return X3DENOIBusinessObject containing information
     */
    private X3DENOIBusinessObject setContentInformation(Map pMapInfos,String pType,String pOwner,String pModified,String pCreated,String pMCSURL,StringList pSelects,boolean pByDefault)
    {
        // testing selects to add information
        boolean toAdd = false;
        boolean byDefault = pByDefault;

        boolean selType = byDefault;
        boolean selIcon = byDefault;
        boolean selOwner = byDefault;
        boolean selModified = byDefault;
        boolean selCreated = byDefault;
        boolean selOriginator = byDefault;
        
        // Every caller here passes an empty StringList, so all fields below are always filled.
        if (pSelects.isEmpty()) 
        {
            toAdd = true;
        } 
        else 
        {
            Object[] selTab = pSelects.toArray();
            for (Object select : selTab) 
            {
                String sel = (String)select;
                if (sel.equals("type")) 
                {
                    // A listed select flips the default. With byDefault true, naming a field
                    // removes it instead of adding it.
                    selType=!byDefault;
                } 
                else if (sel.equals("icon"))
                {
                    selIcon=!byDefault;
                } 
                else if (sel.equals("owner") || sel.equals("fullnameowner"))
                {
                    selOwner=!byDefault;
                } 
                else if (sel.equals("modified"))
                {
                    selModified=!byDefault;
                } 
                else if (sel.equals("created"))
                {
                    selCreated=!byDefault;
                }
                else if (sel.equals("originator"))
                {
                	selOriginator=!byDefault;
                }
            }
        }

        Map mapResp=pMapInfos;
        
        if (toAdd || selType) 
        {
            String myType = pType;
            // For example, "VPLMtyp/Foo" is looked up as "emxFramework.Type.Foo".
            myType = myType.replace("VPLMtyp/", "");
            
            String key = "emxFramework.Type."+myType;

            String translatedText = EnoviaResourceBundle.getProperty(_context, "emxFrameworkStringResource", _context.getLocale(), key);
            // When the bundle returns the key itself, no translation exists, so the bare type name
            // is shown.
            if (translatedText.equals(key))
            {
            	 translatedText = myType;
            }
        	
            mapResp.put("type", translatedText);
        }
        
        // realtype is set whatever the selects say.
        mapResp.put("realtype",pType);
        
        if (toAdd || selIcon) 
        {
            mapResp.put("icon", ENODriveServices.getIcon(_context, pMCSURL, pType));
        }
        
        if (toAdd || selOwner) 
        {
            // _personNames is shared by every item of this request.
            String ownerNamePerson = ENODriveServices.getPersonFullName(_context, pOwner,_personNames);
            mapResp.put("owner", pOwner);
            mapResp.put("fullnameowner", ownerNamePerson);
        }
        
        if (toAdd || selOriginator) 
        {
        	// The raw Originator is read before it is overwritten with the full name, and is kept
        	// under "creator".
        	String originator = (String)mapResp.get("Originator");
        	mapResp.put("Originator", ENODriveServices.getPersonFullName(_context, originator,_personNames));
            mapResp.put("creator", originator);
        }
        
        if (toAdd || selModified) 
        {
            mapResp.put("modified", ENOModelCommonServices.formatDate(_context, pModified));
        }
        
        if (toAdd || selCreated) 
        {
            mapResp.put("created", ENOModelCommonServices.formatDate(_context, pCreated));
        }
        
    	return ENODriveObjectFactory.createBusinessObject(_context, mapResp);
    }
}
