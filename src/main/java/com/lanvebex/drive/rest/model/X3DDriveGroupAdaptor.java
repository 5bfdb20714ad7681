/*
 * Adapts a drive group node into a JSON object for a REST response. A caller supplies the id and
 * URI through get or setInformations. get then resolves the node with getGroup and lets getBasics
 * copy the physical id, title, URI and member count into the protected fields, which getJson
 * serializes. These fields are shared state across all of these calls. Empty strings mark values
 * not yet known, and getGroup tests them to choose between looking the group up by URI and opening
 * it by id.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIGroup;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.IX3DDriveGroup;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * adaptor to adapt different resource to a REST response
 */
public abstract class X3DDriveGroupAdaptor implements X3DENOIGroup
{

	/**
	 * Physical id of the group; while it is empty, getGroup looks the group up by URI instead of
	 * opening it by id.
	 */
	protected String		_physicalid;
	protected String 		_title;
	protected int			_nbMembers;
	protected String		_description;
	protected String 		_groupURI;
	
	/**
	 * Database context used for every node call and for the transaction handling in get.
	 */
	protected Context		_context;

	protected static final XLogger _trace = XLoggerFactory.getXLogger(X3DDriveGroupAdaptor.class);

	
// ##############################################################################
	
	/**
	 * Constructor 
	 * @param ctx
	 */
	public X3DDriveGroupAdaptor(Context ctx)
	{

		// Fields start as empty strings rather than null, so the equals checks in getGroup and the
		// JSON adds work before anything is loaded.
		_context = ctx;
		_physicalid = "";
		_title = "";
		_nbMembers = 0;
		_description = "";
		_groupURI = "";
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#getJson()
	 */
	public JsonObjectBuilder getJson()
	{
		
		// Delegates with an empty member list and a false flag.
		return getJson(new StringList(), false);
	};

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#getJson(matrix.util.StringList, boolean)
	 */
	public JsonObjectBuilder getJson( StringList members, boolean localObject )
	{
		// Only id, title, members and uri are written; _description is not added. A fresh instance
		// yields {"id":"","title":"","members":0,"uri":""}.
		JsonObjectBuilder myResponse = Json.createObjectBuilder();

		myResponse.add("id", _physicalid);
		myResponse.add("title", _title);
		myResponse.add("members", _nbMembers);
		myResponse.add("uri", _groupURI);
		
		return myResponse;
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#getPeoples()
	 */
	public List<X3DENOIPeople> getPeoples()
	{
		return null;
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#setInformations(java.util.Map)
	 */
	public void setInformations( Map requestMap )
	{
		// Only the four known keys are read. Other keys are ignored, and a missing key leaves its
		// field as it was.
		for (Iterator<String> iterator = requestMap.keySet().iterator(); iterator.hasNext();) {
		    String itKey =  iterator.next();
		    if ("id".equals(itKey)) {
		        _physicalid = (String) requestMap.get("id");
	        }
		    if ("uri".equals(itKey)) {
		        _groupURI = (String) requestMap.get("uri");
	        }
		    else if ("title".equals(itKey)) {
		    	_title = (String) requestMap.get("title");
		    }
		    else if ("members".equals(itKey)) {
		    	// The value must be a numeric String such as "12"; a non-numeric one throws
		    	// NumberFormatException, and a non-String value fails the cast.
		    	_nbMembers = Integer.parseInt((String) requestMap.get("members"));
	        }
		}
	}
	
// ##############################################################################
	// Implementation of X3DGroup Interface
// ##############################################################################

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#get(java.util.Map)
	 */
	public X3DENOIJsonObj get(Map requestMap)
	{
		// Only id and uri are taken from the request, since they are the inputs getGroup needs to
		// locate the node.
		for (Iterator<String> iterator = requestMap.keySet().iterator(); iterator.hasNext();) {
		    String itKey =  iterator.next();
		    if ("id".equals(itKey)) {
		        _physicalid = (String) requestMap.get(itKey);
	        }
		    else if ("uri".equals(itKey)) {
		        _groupURI = (String) requestMap.get(itKey);
	        }
		}
        boolean startedHere = false;
		try
		{
			// A transaction is opened only when none is active, so an existing caller transaction
			// is joined and left for that caller to commit.
			if(!_context.isTransactionActive())
			{
				startedHere = true;
				_context.start(false);
			}
			// getGroup must resolve the node, and may fill _groupURI, before getBasics reads its
			// attributes.
			IX3DDriveGroup myGroup = getGroup();
			getBasics(_context, myGroup);
			if(startedHere)
				_context.commit();
			
		}
		catch ( Exception ex )
		{
			// The abort happens only when the transaction was opened here. Any failure,
			// including a missing group, makes get return null rather than throw.
			if(startedHere)
				ENODriveServices.abortTransaction(_context);
			return null;
		}
		// Returns this adaptor, now filled, so the caller can call getJson on it.
		return this;
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#add(java.util.Map)
	 */
	public String add(Map requestMap) throws MatrixException
	{
		return null;
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#edit(java.util.Map)
	 */
	public boolean edit(Map requestMap) throws MatrixException
	{
		return false;
	}

	/**.
	 * @see com.lanvebex.ENOCsm.interfaces.X3DENOIGroup#remove(java.util.Map)
	 */
	public boolean remove(Map requestMap) throws MatrixException
	{
		return false;
	}
	
// ##############################################################################
// Protected Part
// ##############################################################################
	
	/**
	 * Reads the physical id, title and group URI of the group, then its number of members.
	 */
	protected void getBasics(Context ctx, IX3DDriveGroup group) throws FrameworkException
	{
		// The map returned by getInfo is keyed by these same selectable strings.
		StringList elementToGet = new StringList ( 3); 
		elementToGet.add ("physicalid"); 
		elementToGet.add("attribute[Title]");
		elementToGet.add("attribute[Group URI]");
		
		Map myMap = group.getInfo(ctx, elementToGet);
		// A null map leaves id, title and URI unchanged, but the member count is still read.
		if(myMap != null)
		{
			for (Iterator itEntry = myMap.entrySet().iterator(); itEntry.hasNext();)
			{
			    Entry myEntry = (Entry)itEntry.next();
			    String myKey =  (String) myEntry.getKey();
			    String myValue = (String) myEntry.getValue();
			    if ("physicalid".equals(myKey))
			    {
			        _physicalid = myValue;
			    }
			    else if ("attribute[Title]".equals(myKey))
			    {
			        _title = myValue;
			    }
			    else if ("attribute[Group URI]".equals(myKey))
			    {
			        _groupURI = myValue;
			    }
			}			
		}
		_nbMembers = group.getNumberOfMembers(ctx);
	}

	/**
	 * Resolves the group node, by group URI when no physical id is known, otherwise by opening it.
	 */
	protected IX3DDriveGroup getGroup() throws MatrixException
	{
		// The node is requested with the current physical id even when it is empty; the branches
		// below decide how it is bound to a group.
		IX3DDriveGroup myGroup = (IX3DDriveGroup) X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEGROUP, _physicalid);
        if("".equals(_physicalid))
        {
			// With neither id nor URI there is nothing to search by, so this throws, which get
			// turns into a null result.
			if("".equals(_groupURI))
				throw new MatrixException("No Group URI");
			else
			{
				// Only a null result is checked; the returned value itself is not kept.
				if( null == myGroup.getGroup(_context, _groupURI))
					throw new MatrixException("No Group Found");
			}
        }
		else
        {
			// With an id the node is opened directly, and a missing URI is read from its Group URI
			// attribute.
			myGroup.open(_context);
			if("".equals(_groupURI))
				_groupURI = myGroup.getInfo(_context, "attribute[Group URI]");
        }
		return myGroup;
	}

}
