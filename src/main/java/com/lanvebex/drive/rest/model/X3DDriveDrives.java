/*
 * Builds one page of drives for a REST list. get parses the limit, page, sort, filter and
 * withactions parameters, opens a read transaction if none is active, and calls getAllDrives.
 * getAllDrives counts the matching root folders, fetches one page with folder and owner
 * selectables, and turns each row into an X3DDriveDrive through setInformations. After loading,
 * get derives the page count from the total and the limit, and getJson wraps each drive's JSON
 * with both figures.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * REST Model : list of drives
 */
public class X3DDriveDrives  extends X3DENORestListAdaptor  {
	/**
	 * X3DDriveDrives: total number of matching drives
	 */
	protected int _totalCount;
	
	/**
	 * X3DDriveDrives: total number of matching pages
	 */
	protected int _totalPage;
	
    /**
     * The list of drive
     */
	protected List<X3DENOIRest> _drives;
	
	/**
	 * Map of personame by person id
	 */
	protected Map<String, String> _personNames;
	
	
	/**
	 * Starts with no drives and zero totals, which is also what getJson reports when nothing is
	 * loaded.
	 */
	public X3DDriveDrives(Context context) {
		super(context);
		_trace.entry("X3DDriveDrives");
		
		_totalCount = 0;
		_totalPage = 0;
		_drives = new ArrayList<X3DENOIRest>();
		_personNames = new HashMap<String, String>();
	}

	
	/**
	 * JSON Getter with selects
	 * @return the JSON output
	 */
	public JsonObjectBuilder getJson(StringList selects, boolean withActions){
		// Drives are serialized in list order, and each drive decides for itself whether to
		// include its actions.
		final JsonObjectBuilder sbu = Json.createObjectBuilder();
		final JsonArrayBuilder buDrive = Json.createArrayBuilder();
		for (X3DENOIRest drive : _drives) {
			JsonObjectBuilder buUser = drive.getJson(selects, withActions);
			buDrive.add(buUser);
		}
		sbu.add("total", _totalCount);
		sbu.add("nbPages", _totalPage);
		sbu.add("items", buDrive);
		return sbu;
	}
	
	/**
	 * Get the Matching drives
	 */
	public X3DENOIJsonObj get(Map urlParams) {
		//Pagination
		short iLimit = 0;
		int iPage = 0;
		
		//Order
		boolean bAscending = false;
		//field on which we sort
		String sField = "";
		String sWithActions = "false";
		
		String filterOn = null;
		String filter = null;
		
		boolean transactionStarted = false;

		for (Object key : urlParams.keySet()) {
			// Every value is cast to String, so each parameter value must be a String.
			_trace.debug((String)key +" : "+ (String)urlParams.get(key));
			if ("limit".equals((String)key)){ 
				String sLimit = (String)urlParams.get("limit") ;
				// Limit and page must be numeric text; limit is narrowed to a short.
				iLimit = new Integer(Integer.parseInt(sLimit)).shortValue();
			} else if ("filter".equals((String)key)){
				filter = (String)urlParams.get("filter");
			} else if ("filteron".equals((String)key)){
				filterOn = (String)urlParams.get("filteron");
			} else if ("page".equals((String)key)) {
				String sPage = (String)urlParams.get("page") ;
				iPage = new Integer(Integer.parseInt(sPage));
			} else if ("sort".equals((String)key)){
				String sOrder = (String)urlParams.get("sort") ;
				
				// The first character picks the order and the rest names the field: "alname" sorts
				// ascending on last name, while "dfname" or any other first letter sorts
				// descending on first name; an empty value keeps the defaults.
				if (sOrder.length() > 0) {
					bAscending = "a".equals(sOrder.substring(0, 1));
					sField = sOrder.substring(1);
				}	  
			} else if ("withactions".equals((String) key))
				sWithActions = (String)urlParams.get("withactions");
		}
		
		_trace.debug("get Drives");
		try {
			// A transaction is opened only when none is active, and only that one is committed
			// below.
			transactionStarted = !_context.isTransactionActive();
			if (transactionStarted) { 
				_context.start(false); 
			}

			getAllDrives(iLimit, iPage, sField, bAscending, sWithActions, filter, filterOn);
			if (transactionStarted) { 
				_context.commit(); 
			}
		} catch (MatrixException e) {
			_trace.error("Error while getting drives", e);
			if (transactionStarted) { 
				ENODriveServices.abortTransaction(_context);
			}
			return null;
		}
		 
		// Rounds up: 25 drives with limit 10 give (24 / 10) + 1 = 3 pages; the count stays 0 when
		// the limit is 0 or nothing matched.
		if(iLimit > 0 && _totalCount > 0)
			_totalPage = ((_totalCount - 1) / iLimit) + 1;
		
		return this;
	}
	
	
	/**
	 * Fill the list with one page of the root folders matching the filter
	 * @throws MatrixException
	 */
	private void getAllDrives(short iLimit, int iPage, String sField, boolean bAscending, String sWithActions, String filter, String filterOn) throws MatrixException{
		_trace.debug("Start get all drives");
		//for a folder object, bus select
		StringList objSelects = new StringList();
		objSelects.add("name");
		objSelects.add("physicalid");
		objSelects.add("attribute[Title]");
		objSelects.add("attribute[User Quota]");
		objSelects.add("attribute[User Usage]");
		//sharing access relationship
		String sSharingStr = "from[Sharing Access]";
		objSelects.add(sSharingStr);
		StringList relSelects = new StringList();
		relSelects.add("name");
		relSelects.add("current");
		relSelects.add("attribute[First Name]");
		relSelects.add("attribute[Last Name]");
		relSelects.add("attribute[Email Address]");
		
		//Open service
		final IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();
		// Opened with no id, the root node serves as the search entry point for counting and
		// finding.
		final IX3DDriveRootNode faf = (IX3DDriveRootNode) nodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER,
				null);

		// Only owner status, last name and first name map to a sort select; any other field leaves
		// the sort empty.
		String sSort = "";
		if("ownerstatus".equals(sField))
			sSort = "current";
		else if("lname".equals(sField))
			sSort = "attribute[Last Name]";
		else if("fname".equals(sField))
			sSort = "attribute[First Name]";
		
		_trace.debug("Start count all drives");
		_totalCount = faf.countRootNodes(_context, filterOn, filter);
		_trace.debug("Count drive: {} found", _totalCount);

		//too many drives to return, return empty list
		if(_totalCount >= 10000){
			// With 10000 or more matches the list stays empty, but the total keeps the count, so
			// get still computes the page count.
			return;
		}
			
		
		MapList mlFaf = faf.findRootNodes(_context, filterOn, filter, objSelects, relSelects, sSort, bAscending, iLimit, iPage);
		_trace.debug("{} drives got", mlFaf.size());

		// No match leaves the list empty.
		if(_totalCount < 1)
			return;

		if(null != mlFaf){
			Map mapPeople = new HashMap();
			for (Iterator itrFaf = mlFaf.iterator(); itrFaf.hasNext();) {
				Map mapRow = (Map) itrFaf.next();
				String title = (String)mapRow.get("name");
				// The owner's person name becomes the drive id.
				String owner = (String)mapRow.get("from[Personal Root Folder].to.name");
				
				//Make a map with data sent with the dedicated attribute to the drive
				Map mapDrive = new HashMap();
				mapDrive.put("title", (String) mapRow.get("attribute[Title]"));
				mapDrive.put("physicalid", (String)mapRow.get("physicalid"));
				mapDrive.put("id", owner);
				mapDrive.put("withactions", sWithActions);
				// Missing usage defaults to "0", so it still parses, and missing sharing defaults
				// to "FALSE".
				mapDrive.put("usage", (String)mapRow.getOrDefault("attribute[User Usage]", "0"));
				mapDrive.put("quota", (String)mapRow.get("attribute[User Quota]"));
				String sharingStatus = (String)mapRow.getOrDefault(sSharingStr, "FALSE");
				mapDrive.put("name", title);
				mapDrive.put("status", sharingStatus);
				
				String firstName = (String) mapRow.get("from[Personal Root Folder].to.attribute[First Name]");
				String lastName = (String) mapRow.get("from[Personal Root Folder].to.attribute[Last Name]");
				String ownerStatus = (String) mapRow.get("from[Personal Root Folder].to.current");
				mapDrive.put("fullnameowner", firstName + " " + lastName);
				mapDrive.put("fname", firstName);
				mapDrive.put("lname", lastName);
				// The owner state is turned into "TRUE" or "FALSE", the form setInformations
				// expects.
				mapDrive.put("ownerstatus", ("Active".equalsIgnoreCase(ownerStatus)? "TRUE" : "FALSE"));
				mapDrive.put("email", (String) mapRow.get("from[Personal Root Folder].to.attribute[Email Address]"));
				
				//Create the drive
				X3DDriveDrive dfuser = new X3DDriveDrive(_context);
				dfuser.setInformations(mapDrive);
				
				//push it into the list
				_drives.add(dfuser);
				
			}
		}
		
		_trace.debug("End get all drives");

	}

}
