/*
 * Represents one user's drive, a personal root folder, as a REST object. Its fields are filled
 * either from a search row through setInformations or by opening the root folder node and reading
 * selectables through get, and getJson serializes them. edit and remove first call get on this
 * same object to reload the stored title, quota, sharing and owner state, then change or delete
 * the folder. Each operation opens its own transaction only when none is active, and commits or
 * aborts only that one. The action map is computed from the sharing and owner flags, or set to
 * null when actions are not requested, which drops "actions" from the JSON.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST Model : Drive of a user
 */
public class X3DDriveDrive implements X3DENOIRest{
	/**
	 * Shared by all instances; used for error logging in get, edit and remove.
	 */
	protected static XLogger _log = XLoggerFactory.getXLogger(X3DDriveDrive.class);

	/**
	 * X3DDriveDrive: id of the owner
	 */
	protected String _id;
	/**
	 * X3DDriveDrive: fullname
	 */
	protected String _fullname;
	
	/**
	 * X3DDriveDrive: first name
	 */
	protected String _firstname;
	
	/**
	 * X3DDriveDrive: last name
	 */
	protected String _lastname;
	
	/**
	 * X3DDriveDrive: email
	 */
	protected String _email;
	
	/**
	 * X3DDriveDrive: name of the drive
	 */
	protected String _name;
	
	/**
	 * X3DDriveDrive: physical id of the root folder of the user
	 */
	protected String _physicalid;

	/**
	 * X3DDriveDrive: isShared 
	 */
	protected boolean _isShared;
	
	/**
	 * 3DD ISS : Title
	 */
	protected String _title;
	
	/**
	 * User state
	 */
	protected boolean _isActive;
	/**
	 * 3DD ISS : Max allowed quota
	 */
	protected int _quota;

	/**
	 * 3DD ISS : Usage 
	 */
	protected long _usage;
	
	/**
	 * Context
	 */
	protected Context _context;
	
	/**
	 * Map of available actions
	 */
	protected Map<String, Boolean> _mapActions;
	
	/**
	 * All text fields start empty and numbers at zero, and the action map starts empty, so getJson
	 * emits an empty "actions" array until get or setInformations either computes the actions or
	 * nulls the map.
	 */
	public X3DDriveDrive(Context context){
		_context = context;
		_id = "";
		_fullname = "";
		_firstname = "";
		_lastname = "";
		_email = "";
		_name = "";
		_physicalid = "";
		_isShared = false;
		_isActive = false;
		_title = "";
		_quota = 0;
		_usage = 0;
		_mapActions = new HashMap<>();
	}

	
	/**
	 * Delegates with no selects and no actions flag.
	 */
	public JsonObjectBuilder getJson(){
		return getJson(new StringList(), false);
	}

	@Override
	public JsonObjectBuilder getJson(StringList selects, boolean withActions){
		// Output comes from the current field values only; neither argument is read, and whether
		// "actions" appears depends solely on _mapActions being non-null.
		final JsonObjectBuilder sbu = Json.createObjectBuilder();
		sbu.add("id", _id);
		sbu.add("physicalid", _physicalid);
		sbu.add("fullnameowner", _fullname);
		sbu.add("fname", _firstname);
		sbu.add("lname", _lastname);
		sbu.add("email", _email);
		sbu.add("title", _title);
		sbu.add("quota", _quota);
		sbu.add("usage", _usage);
		sbu.add("status", (_isShared ? "shared" : "unshared"));
		sbu.add("ownerstatus", (_isActive ? "active" : "inactive"));
		// A null map means actions were not requested, so the key is left out; an empty map still
		// yields an empty array.
		if(null != _mapActions){
			JsonArrayBuilder actionsBuilder = Json.createArrayBuilder();
			_mapActions.forEach((action, enabled) -> {
				// Only enabled actions are listed; for a shared drive of an active owner that is
				// share, unshare, edit.title and edit.quota, in HashMap order.
				if(enabled)
				actionsBuilder.add(action);
			});
			sbu.add("actions", actionsBuilder);
		}
		

		return sbu;
	}	
	
	/**
	 * Fills the drive from one row of a root folder search. Every value must be a String: quota
	 * goes through Integer.parseInt and throws on null or non-numeric text, and usage is parsed as
	 * a double and truncated, so "12.9" becomes 12.
	 */
	public void setInformations(Map m){
		// The withactions flag is kept until after the loop so that getActions sees the final
		// sharing and owner flags whatever order the keys come in.
		boolean filter = false;
		for(Object key : m.keySet()){
			// Keys match ignoring case, except fname and lname, which must match exactly.
			if("id".equalsIgnoreCase((String)key))
					_id = (String)m.get(key);
			else if("name".equalsIgnoreCase((String)key))
				_name = (String)m.get(key);
			else if("fullnameowner".equalsIgnoreCase((String)key))
				_fullname = (String)m.get(key);
			else if("fname".equals((String)key))
				_firstname = (String)m.get(key);
			else if("lname".equals((String)key))
				_lastname = (String)m.get(key);
			else if("email".equalsIgnoreCase((String)key))
				_email = (String)m.get(key);
			else if("status".equalsIgnoreCase((String)key))
				_isShared = "TRUE" .equalsIgnoreCase((String)m.get(key));
			else if("physicalid".equalsIgnoreCase((String)key))
				_physicalid = (String)m.get(key);
			else if("ownerstatus".equalsIgnoreCase((String)key))
				_isActive = "TRUE".equalsIgnoreCase((String)m.get(key));
			else if("quota".equalsIgnoreCase((String)key))
				_quota = Integer.parseInt((String)m.get(key));
			else if("usage".equalsIgnoreCase((String)key))
				_usage = (long)Double.parseDouble((String)m.get(key));
			else if("title".equalsIgnoreCase((String)key))
				_title = (String)m.get(key);
			else if("withactions".equalsIgnoreCase((String)key))
				filter = "TRUE".equalsIgnoreCase((String) m.get(key));
		}
		// Actions are computed only on request; otherwise the map is nulled so no "actions" key is
		// written.
		if(filter)
			getActions();
		else
			_mapActions = null;
		}
	
	/**
	 * Get drive informations
	 * @param mapParams
	 * @return null on error or drive
	 */
	public X3DENOIJsonObj get(Map mapParams) {
		boolean transactionStarted = false;
		boolean withActions = false;
		final IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();
		IX3DDriveNode faf = null;
		
		// Parameters pre-fill fields; a "DriveNode" entry supplies a node to use as is, and it is
		// closed at the end just like a node opened here.
		for (Object key : mapParams.keySet()) {
			if("DriveNode".equals((String)key))
				faf = (IX3DDriveNode) mapParams.get("DriveNode");
			else if("id".equals((String)key))
				_id = (String)mapParams.get("id");
			else if("physicalid".equals((String)key))
				_physicalid = (String)mapParams.get("physicalid");
			else if("fullnameowner".equals((String)key))
				_fullname = (String)mapParams.get("fullnameowner");
			else if("fname".equals((String)key))
				_firstname = (String)mapParams.get("fname");
			else if("lname".equals((String)key))
				_lastname = (String)mapParams.get("lname");
			else if("email".equalsIgnoreCase((String)key))
				_email = (String)mapParams.get(key);
		}
		
		// Without a physical id there is nothing to look up, so null is returned before any
		// transaction starts.
		if(null == _physicalid || _physicalid.isEmpty())
			return null;
	    
		try {
			// A read-only transaction is started only when the caller has none; when get is nested
			// in edit or remove, their update transaction is used.
			transactionStarted = !_context.isTransactionActive();
			if (transactionStarted) { 
				_context.start(false); 
			}
			if(null == faf){
				faf = nodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER,
						_physicalid);
				faf.open(_context);
			}
			// The owner is read from the folder only when no id was passed in.
			if(null == _id || _id.isEmpty())
				_id = faf.getInfo(_context, "owner");
			
			// Names, email and state come from the person reached through Personal Root Folder and
			// overwrite any passed values; "Ann" and "Lee" give "Ann Lee".
			_firstname = faf.getInfo(_context, "from[Personal Root Folder].to.attribute[First Name]");
			_lastname = faf.getInfo(_context, "from[Personal Root Folder].to.attribute[Last Name]");
			_fullname = _firstname +" " +_lastname;
			String sSharingStr = "from[Sharing Access]";
			_title = faf.getInfo(_context, "attribute[Title]");
			_name = faf.getInfo(_context, "name");
			// A non-numeric quota or usage throws, which ends in the catch below and a null
			// result; usage "12.9" is truncated to 12.
			_quota = Integer.parseInt(faf.getInfo(_context, "attribute[User Quota]"));
			_usage = (long)Double.parseDouble(faf.getInfo(_context, "attribute[User Usage]"));
			_isShared = "TRUE".equalsIgnoreCase(faf.getInfo(_context, sSharingStr));
			// The owner counts as active only when its state is "Active", ignoring case.
			_isActive = "Active".equalsIgnoreCase(faf.getInfo(_context, "from[Personal Root Folder].to.current"));
			_email = faf.getInfo(_context, "from[Personal Root Folder].to.attribute[Email Address]");
			faf.close(_context);
			
			if (transactionStarted) { 
				_context.commit(); 
			}	
		} catch (Exception e) {
			// Any failure is logged, only a transaction started here is aborted, and null tells
			// callers the drive could not be loaded.
			_log.error("Fail to get infos", e);
			if (transactionStarted) { ENODriveServices.abortTransaction(_context); }
			return null;
		}
		
		// Read after loading so the actions reflect the sharing and owner state just fetched.
		if(mapParams.containsKey("withactions"))
			withActions = "TRUE".equalsIgnoreCase((String) mapParams.get("withactions"));

		if(withActions)
			getActions();
		else
			_mapActions = null;
		
		// The loaded object is this instance, so callers such as edit and remove read the
		// refreshed fields directly.
		return this;
	}

	/**
	 * Compute actions available on drive for user
	 */
	protected void getActions() {
		// Recreated because setInformations or get may have set it to null.
		if (null == _mapActions) {
			_mapActions = new HashMap<>();
		}
		boolean bdelete = false;
		boolean bshare = true;
		boolean bunshare = false;
		boolean 	beditTitle = true;
		
		// Unshare is offered only for a shared drive and delete only when the owner is inactive;
		// share and both edits are always enabled.
		bunshare = _isShared;
		bdelete = !_isActive;

		_mapActions.put("share", bshare);
		_mapActions.put("unshare", bunshare);
		_mapActions.put("edit.title", beditTitle);
		_mapActions.put("edit.quota", true);
		_mapActions.put("delete", bdelete);
	}

	public String add(Map mapParams) throws MatrixException {
		return null;
	}

	public boolean edit(Map mapParams) throws MatrixException {
		// initialize parameters
		String sNewTitle = null;
		int iNewQuota = -2;
		boolean result = false;
		boolean bTransactionStarted = false;
		String sWithActions = "FALSE";
        // Title, physical id and withactions are Strings, but quota must be an Integer object or
        // the cast throws.
        for(Object key : mapParams.keySet()) {
        		if("physicalid".equals((String)key))
        				_physicalid = (String)mapParams.get(key);
        		else if("title".equals((String)key))
	        		sNewTitle=(String)mapParams.get("title");
        		else if("withactions".equals((String)key))
	        		sWithActions=(String)mapParams.get("withactions");
        		else if("quota".equals((String)key))
	        		iNewQuota=(Integer)mapParams.get("quota");
        }
        
        try {
	        final IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();

			// open a transaction
	        if(!_context.isTransactionActive()){
				// Opens an update transaction only when none is active; commit and abort below
				// are called only for a transaction opened here.
				_context.start(true);
				bTransactionStarted = true;
			}
			_log.debug("Start Transaction");

			// open by id the folder to modify
			Map mapOptionsParams = new HashMap();
			mapOptionsParams.put("physicalid", _physicalid);
			mapOptionsParams.put("withactions", sWithActions);
    			// Reloads the stored title and quota into this object inside the update
    			// transaction, so the comparisons below use current values.
    			final X3DDriveDrive drive = (X3DDriveDrive)this.get(mapOptionsParams);
    			// The folder could not be loaded, so the transaction opened here is aborted and
    			// nothing is changed.
    			if(null == drive){
    				if(bTransactionStarted)
    					_context.abort();
    				return false;
    			}
    			
    			// check what was changed
    			final boolean bEditTitle = null != sNewTitle && !sNewTitle.equals(_title);
    			final boolean bEditQuota = -2 != iNewQuota && iNewQuota != _quota;
    			
    			_log.debug("Will edit title : {}; Will edit quota : {} ", bEditTitle, bEditQuota);
    			_log.debug("Will change " + _title+ " into " + sNewTitle);
    			_log.debug("Will change " + _quota+ " into " + iNewQuota);
    			
    			// only change title or quota if a modification is in fact made
    			if(bEditTitle || bEditQuota){
    				// The folder is opened once for both changes.
    				final IX3DDriveRootNode faf2 = (IX3DDriveRootNode) nodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER,
	    					_physicalid);
	    			faf2.open(_context);  

					
		        	if(bEditTitle) {
			        		// The rename takes the old and new titles; the field is updated only
			        		// after the call returns.
			        		faf2.rename(_context, _title, sNewTitle, null);
			        		_title = sNewTitle;
		        	}
		        	if(bEditQuota){
		        		final Map mapAttributes = new HashMap();
		        		mapAttributes.put("User Quota", iNewQuota);

		        		// The quota is stored as a decimal string, e.g. 500 becomes "500".
		        		faf2.setAttributeValue(_context,"User Quota", Integer.toString((Integer)iNewQuota));
		        		_quota = (Integer)iNewQuota;
		        	}
					faf2.close(_context);


    			}

	        if(bTransactionStarted)
	        	_context.commit();
	        // True only when something changed; a request with no difference commits and returns
	        // false.
	        result = bEditTitle || bEditQuota;
        } catch (Exception e) {
			_log.error("Fail to edit root title", e);
			if(bTransactionStarted)
				ENODriveServices.abortTransaction(_context);
			result = false;
        } 
		return result;

	}


	public boolean remove(Map mapParams) throws MatrixException {
		boolean result = false;
		boolean bTransactionStarted = false;
		
		final IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();
		
		// Falls back to the current field when no id is passed; only null stops here, while an
		// empty id makes get return null.
		if(mapParams.containsKey("physicalid"))
			_physicalid = (String) mapParams.get("physicalid");
		
		if(null == _physicalid)
			return false;
		
		try {
			if(!_context.isTransactionActive()){
				_context.start(true);
				bTransactionStarted = true;
			}
			_log.debug("Start Transaction");


			// open by id the folder to modify
			Map mapOptionsParams = new HashMap();
			mapOptionsParams.put("physicalid", _physicalid);
			// Actions are forced on so that the delete flag is computed.
			mapOptionsParams.put("withactions", "true");
    			final X3DDriveDrive drive = (X3DDriveDrive)this.get(mapOptionsParams);
    			// Deletion goes ahead only when the drive loads and delete is enabled, that is,
    			// when the owner is inactive; otherwise the transaction is committed and false is
    			// returned.
    			if(null != drive && _mapActions.get("delete")){
    				final IX3DDriveRootNode faf = (IX3DDriveRootNode) nodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER,
	    					_physicalid);
	    			faf.open(_context);

	        	// The pushed context is popped in finally, so it is restored even when the delete
	        	// throws.
	        	ContextUtil.pushContext(_context);
	    			try {
	    				faf.delete(_context, null);
	    			} finally {
	    				ContextUtil.popContext(_context);
	    			}
	    			faf.close(_context);
	    			result = true;
    			}

			if(bTransactionStarted)
				_context.commit();
		} catch (Exception e) {
			_log.error("Fail to delete root folder", e);
			if(bTransactionStarted)
				ENODriveServices.abortTransaction(_context);
			result = false;
		}
		return result;
	}

}
