/*
 * Abstract base adaptor for drive objects. It loads one drive node's data from the database into
 * fields, derives from that data its parent location, access right, root, block and direct-share
 * flags and allowed actions, and renders the result as JSON or as a system notification. A call to
 * get(params) opens a transaction if none is active. It then runs _get, which reads the node with
 * a list of selects, maps the keys it knows onto fields and passes the remaining attributes to
 * setInformations. After that, get builds the action map and records the date format. Every method
 * reads and writes the same protected fields. Until get has filled those fields, getJson and
 * sendSystemNotif see only the constructor defaults.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIRest;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Subclasses inherit the loading, serialization and notification logic and reach the loaded state
 * through the protected fields.
 */
abstract class ENODriveBOAdaptor implements X3DENOIBusinessObject {

	protected static XLogger _log = XLoggerFactory.getXLogger(ENODriveBOAdaptor.class);
	protected String _name;
	protected String _alias;
	protected String _id;
	protected String _description;
	protected String _type;
	protected String _typename;
	protected String _iconType;
	protected String _owner;
	protected String _modified;
	protected String _originated;
	protected String _ownerFullName;
	protected String _creator;
	protected String _originatorFullName;
	protected Context _context;
	protected String _parentId;
	protected String _mimeType;
	protected long _size;
	protected String _hashmd5;
	protected String _extension;
	protected String _lastmodifier;
	/**
	 * Maps action names to whether they are allowed; only entries whose value is true are
	 * serialized, and a null map means the "actions" key is left out entirely.
	 */
	protected Map<String, Boolean> _mapActions;
	protected EAccessRight _accessright;
	protected String _clientcreated, _clientmodified;
	protected boolean _addedToMyDrive;
	/**
	 * Cache of the node's parent ids up to the root; null means not yet computed, which
	 * getParentsIDToRoot relies on to decide whether to query.
	 */
	protected StringList _parentstoroot;
	protected boolean _rootAddedToMyDrive;
	protected String _root, _path, _maturity;
	protected boolean _blockActions, _shared, _directshared, _favorite;
	protected String _lasteditor;
	/**
	 * Set only from the "dateformat" request parameter in get; formatDate acts only when it is
	 * "UTC", otherwise dates pass through as stored.
	 */
	private String _dateFormat;
	
	/**
	 * Topic passed to createSystemNotif for every system notification this class sends.
	 */
	protected static final String SYSTEM_NOTIF_TOPIC = "3ddrive.resfresh.notif";

	/**
	 * Defaults are chosen so getJson works before any load: an empty but non-null action map, read
	 * access, and the MIME type "application/bo". _directshared starts true, so an object whose
	 * sharing was never checked still offers "share.remove" when it sits under "sharedwithme".
	 */
	public ENODriveBOAdaptor(Context context) {
		_context = context;
		_dateFormat = "";
		_name = "";
		_alias = null;
		_id = "";
		_description = "";
		_type = "";
		_typename = "";
		_iconType = "";
		_owner = "";
		_modified = "";
		_originated = "";
		_ownerFullName = "";
		_originatorFullName = "";
		_creator = "";
		// Null rather than empty, so getJson emits an explicit JSON null for "parentid" until a
		// parent is known.
		_parentId = null;
		_mimeType = "application/bo";
		_size = 0;
		_hashmd5 = "";
		_extension = "";
		_lastmodifier = "";
		_mapActions = new HashMap<String, Boolean>();
		_accessright = EAccessRight.read;
		_clientcreated = "";
		_clientmodified = "";
		_addedToMyDrive = false;
		_parentstoroot = null;
		_root = "";
		_path = null;
		_maturity = "";
		_blockActions = false;
		_shared = false;;
		_directshared = true;
		_favorite = false;
		_lasteditor="";
	}
	
	public JsonObjectBuilder getJson() {
		// An empty field list selects the full output branch of getJson.
		return getJson(new StringList(), false);
	}
	
	/**
	 * Only the "UTC" format is handled. The date is read as whole epoch seconds: three zeros are
	 * appended to get milliseconds, so "1" becomes 1000 ms and "1970-01-01 00:00:01". Any other
	 * format returns the input unchanged, and a non-numeric date throws NumberFormatException
	 * under "UTC".
	 */
	private String formatDate(String clientDate, String format) {
		
		if("UTC".equals(format)) {
			Long l = Long.parseLong(clientDate+"000");
			clientDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(l).atZone(ZoneId.of(format)));
		}
		return clientDate;
	}

	@Override
	public JsonObjectBuilder getJson(StringList fields, boolean reverse) {
		JsonObjectBuilder jsonObjectResults = Json.createObjectBuilder();
		if(fields.isEmpty()) {

			jsonObjectResults.add("title", _name);
			if(null != _alias) {
				jsonObjectResults.add("alias", _alias);
			}
			jsonObjectResults.add("description", _description);
			jsonObjectResults.add("type", _type);
			if( null == _parentId) {
				jsonObjectResults.addNull("parentid");
			} else {
				jsonObjectResults.add("parentid", _parentId);
			}
			if( null == _root) {
				jsonObjectResults.addNull("root");
			} else {
				jsonObjectResults.add("root", _root);
			}
			jsonObjectResults.add("mimetype", _mimeType);
			jsonObjectResults.add("size", _size);
			jsonObjectResults.add("id", _id);
			jsonObjectResults.add("icon", _iconType);
			jsonObjectResults.add("owner", _owner);
			jsonObjectResults.add("fullnameowner", _ownerFullName);
			jsonObjectResults.add("originator", _originatorFullName);
			jsonObjectResults.add("creator", _creator);
			jsonObjectResults.add("modified", formatDate(_clientmodified,_dateFormat));
			jsonObjectResults.add("created", formatDate(_clientcreated,_dateFormat));
			jsonObjectResults.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));
			jsonObjectResults.add("hashmd5", _hashmd5);
			jsonObjectResults.add("extension", _extension);
			jsonObjectResults.add("lastmodifier", _lastmodifier);
			// Because the map is iterated as a HashMap, the order of names in the "actions" array
			// is not fixed.
			if( null != _mapActions ) {
				JsonArrayBuilder jsonarray = Json.createArrayBuilder();
				for(String actionKey : _mapActions.keySet()) {
					if(_mapActions.get(actionKey)) {
						jsonarray.add(actionKey);
					}
				}
				jsonObjectResults.add("actions", jsonarray);
			}

			jsonObjectResults.add("addtomydrive", _addedToMyDrive);

			if(null != _path) {
				jsonObjectResults.add("path", _path);
			}
			jsonObjectResults.add("shared", _shared);
			jsonObjectResults.add("blockactions", _blockActions);
			jsonObjectResults.add("favorite", _favorite);
		} else {
			// Reverse mode checks every known property against the exclusion list, so a property
			// not named is always included, subject to its null rule.
			if(reverse) {
				if(!fields.contains("title")) {
					jsonObjectResults.add("title", _name);
				}
				if(!fields.contains("description")) {
					jsonObjectResults.add("description", _description);
				}
				if(!fields.contains("type")) {
					jsonObjectResults.add("type", _type);
				}
				if(!fields.contains("parentid")) {
					if( null == _parentId) {
						jsonObjectResults.addNull("parentid");
					} else {
						jsonObjectResults.add("parentid", _parentId);
					}
				}
				if(!fields.contains("mimetype")) {
					jsonObjectResults.add("mimetype", _mimeType);
				}
				if(!fields.contains("size")) {
					jsonObjectResults.add("size", _size);
				}
				if(!fields.contains("id")) {
					jsonObjectResults.add("id", _id);
				}
				if(!fields.contains("icon")) {
					jsonObjectResults.add("icon", _iconType);
				}
				if(!fields.contains("owner")) {
					jsonObjectResults.add("owner", _owner);
				}
				if(!fields.contains("fullnameowner")) {
					jsonObjectResults.add("fullnameowner", _ownerFullName);
				}
				if(!fields.contains("originator")) {
					jsonObjectResults.add("originator", _originatorFullName);
				}
				if(!fields.contains("creator")) {
					jsonObjectResults.add("creator", _creator);
				}
				if(!fields.contains("modified")) {
					jsonObjectResults.add("modified", formatDate(_clientmodified,_dateFormat));
				}
				if(!fields.contains("created")) {
					jsonObjectResults.add("created", formatDate(_clientcreated,_dateFormat));
				}
				if(!fields.contains("accessright")) {
					jsonObjectResults.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));
				}
				if(!fields.contains("hashmd5")) {
					jsonObjectResults.add("hashmd5", _hashmd5);
				}
				if(!fields.contains("extension")) {
					jsonObjectResults.add("extension", _extension);
				}
				if(!fields.contains("lastmodifier")) {
					jsonObjectResults.add("lastmodifier", _lastmodifier);
				}
				if(!fields.contains("addtomydrive")) {
					jsonObjectResults.add("addtomydrive", _addedToMyDrive);
				}
				if(!fields.contains("alias") && null != _alias) {
					jsonObjectResults.add("alias", _alias);
				}
				if(!fields.contains("actions") && null != _mapActions) {
					JsonArrayBuilder jsonarray = Json.createArrayBuilder();
					for(String actionKey : _mapActions.keySet()) {
						if(_mapActions.get(actionKey)) {
							jsonarray.add(actionKey);
						}
					}
					jsonObjectResults.add("actions", jsonarray);
				}
				if(!fields.contains("shared")) {
					jsonObjectResults.add("shared", _shared);
				}
				if(!fields.contains("blockactions")) {
					jsonObjectResults.add("blockactions", _blockActions);
				}
				if(!fields.contains("favorite")) {
					jsonObjectResults.add("favorite", _favorite);
				}

				if(!fields.contains("path") && null != _path) {
					jsonObjectResults.add("path", _path);
				}
				if(!fields.contains("root") && null != _root) {
					jsonObjectResults.add("root", _root);
				}
			} else {

				// A field named twice adds the same key twice; JsonObjectBuilder keeps the last
				// value for a repeated name.
				for(String field : fields) {
					if("title".equals(field)) {
						jsonObjectResults.add("title", _name);
					} else if("description".equals(field)) {
						jsonObjectResults.add("description", _description);
					} else if("type".equals(field)) {
						jsonObjectResults.add("type", _type);
					} else if("parentid".equals(field)) {
						if( null == _parentId) {
							jsonObjectResults.addNull("parentid");
						} else {
							jsonObjectResults.add("parentid", _parentId);
						}
					} else if("mimetype".equals(field)) {
						jsonObjectResults.add("mimetype", _mimeType);
					} else if("size".equals(field)) {
						jsonObjectResults.add("size", _size);
					} else if("id".equals(field)) {
						jsonObjectResults.add("id", _id);
					} else if("icon".equals(field)) {
						jsonObjectResults.add("icon", _iconType);
					} else if("owner".equals(field)) {
						jsonObjectResults.add("owner", _owner);
					} else if("fullnameowner".equals(field)) {
						jsonObjectResults.add("fullnameowner", _ownerFullName);
					} else if("originator".equals(field)) {
						jsonObjectResults.add("originator", _originatorFullName);
					}
					if("creator".equals(field)) {
						jsonObjectResults.add("creator", _creator);
					} else if("modified".equals(field)) {
						jsonObjectResults.add("modified", formatDate(_clientmodified, _dateFormat));
					} else if("created".equals(field)) {
						jsonObjectResults.add("created", formatDate(_clientcreated,_dateFormat));
					} else if("accessright".equals(field)) {
						jsonObjectResults.add("accessright", ENODriveServices.getStringFromAccessRight(_accessright));
					} else if("hashmd5".equals(field)) {
						jsonObjectResults.add("hashmd5", _hashmd5);
					} else if("extension".equals(field)) {
						jsonObjectResults.add("extension", _extension);
					} else if("lastmodifier".equals(field)) {
						jsonObjectResults.add("lastmodifier", _lastmodifier);
					} else if("addtomydrive".equals(field)) {
						jsonObjectResults.add("addtomydrive", _addedToMyDrive);
					} else if("alias".equals(field) && null != _alias) {
						jsonObjectResults.add("alias", _alias);
					} else if("actions".equals(field)) {
						if(null != _mapActions) {
							JsonArrayBuilder jsonarray = Json.createArrayBuilder();
							for(String actionKey : _mapActions.keySet()) {
								if(_mapActions.get(actionKey)) {
									jsonarray.add(actionKey);
								}
							}
							jsonObjectResults.add("actions", jsonarray);
						}
					} else if("shared".equals(field)) {
						jsonObjectResults.add("shared", _shared);
					} else if("blockactions".equals(field)) {
						jsonObjectResults.add("blockactions", _blockActions);
					} else if("favorite".equals(field)) {
						jsonObjectResults.add("favorite", _favorite);
					} else if("path".equals(field) && null != _path) {
						jsonObjectResults.add("path", _path);
					} else if("root".equals(field) && null != _root) {
						jsonObjectResults.add("root", _root);
					}
				}
			}
		}
		return jsonObjectResults;
	}

	@Override
	public void setInformations(Map informations) {
		@SuppressWarnings("unchecked")
		Set<Entry<String, Object>> fields = informations.entrySet();
		for(Entry<String, Object> field : fields) {
			String key = field.getKey();

			if("Title".equals(key)) {
				_name = (String) field.getValue();
			} else if("description".equals(key)) {
				_description = (String) field.getValue();
			} else if("physicalid".equals(key)) {
				_id = (String) field.getValue();
			} else if("type".equals(key)) {
				_typename = (String) field.getValue();
			} else if("realtype".equals(key)) {
				_type = (String) field.getValue();
			} else if("icon".equals(key)) {
				_iconType = (String) field.getValue();
			} else if("owner".equals(key)) {
				_owner = (String) field.getValue();
			} else if("fullnameowner".equals(key)) {
				_ownerFullName = (String) field.getValue();
			} else if("Originator".equals(key)) {
				_originatorFullName = (String) field.getValue();
			} else if("creator".equals(key)) {
				_creator = (String) field.getValue();
			} else if("modified".equals(key)) {
				_modified = (String) field.getValue();
			} else if("created".equals(key)) {
				_originated = (String) field.getValue();
			} else if("parentid".equals(key)) {
				_parentId = (String) field.getValue();
			} else if("mimetype".equals(key)) {
				_mimeType = (String) field.getValue();
			} else if("size".equals(key)) {
				_size = Long.parseLong((String) field.getValue());
			} else if("hashmd5".equals(key)) {
				_hashmd5 = (String) field.getValue();
			} else if("Extension".equals(key)) {
				_extension = (String) field.getValue();
			} else if("Last Modifier".equals(key)) {
				_lastmodifier = (String) field.getValue();
			} else if("accessright".equals(key)) {
				_accessright = (EAccessRight) field.getValue();
			} else if("Client Created".equals(key)) {
				_clientcreated = (String) field.getValue();
			} else if("Client Modified".equals(key)) {
				_clientmodified = (String) field.getValue();
			} else if("addtomydrive".equals(key)) {
				_addedToMyDrive = (Boolean)field.getValue();
			} else if("alias".equals(key)) {
				_alias = (String) field.getValue();
			} else if("root".equals(key)) {
				_root = (String) field.getValue();
			} else if("path".equals(key)) {
				_path = (String) field.getValue();
			} else if("parentlist".equals(key)) {
				_parentstoroot = (StringList) field.getValue();
			} else if("blockactions".equals(key)) {
				// String flags accept "TRUE" in any case; anything else, including null, gives
				// false. "directshare", "favorite" and "addtomydrive" by contrast expect Boolean
				// objects.
				_blockActions = "TRUE".equalsIgnoreCase((String) field.getValue());
			} else if("shared".equals(key)) {
				_shared = "TRUE".equalsIgnoreCase((String) field.getValue());
			}  else if("directshare".equals(key)) {
				_directshared =  (Boolean)field.getValue();
			}   else if("favorite".equals(key)) {
				_favorite =  (Boolean)field.getValue();
			}   else if("Last Editor".equals(key)) {
				_lasteditor =  (String) field.getValue();
			}
		}
		// Without a "withactions" value of "TRUE" the action map is dropped, so getJson then omits
		// "actions".
		boolean bWithactions = false;
		if(informations.containsKey("withactions")) {
			bWithactions = "TRUE".equalsIgnoreCase((String) informations.get("withactions"));
		}
		if(bWithactions) {
			getActions();
		} else {
			_mapActions = null;
		}
	}

	/**
	 * Returns this adaptor, loaded, or null on any failure. The transaction is started only when
	 * none is active, and only then committed or aborted here. When get starts it, _get finds one
	 * active and leaves commit and abort to this method.
	 */
	public X3DENOIJsonObj get(Map params) {
		boolean bStartTx = false;
		try {
			bStartTx = !_context.isTransactionActive();
			if(bStartTx) {
				_context.start(false);
			}
			if (null == _get(params)) {
				if( bStartTx) {
					ENODriveServices.abortTransaction(_context);
				}
				return null;
			}
			if(bStartTx) {
				_context.commit();
			}
		} catch (Exception e) {
			_log.error("Fail to get infos", e);
			if(bStartTx) {
				ENODriveServices.abortTransaction(_context);
			}
			return null;
		}
		// Actions are built after _get because getActions reads the access right, parent, root and
		// sharing flags that _get has just derived; this also overrides whatever setInformations
		// left in _mapActions during _get.
		boolean bWithactions = false;
		if(params.containsKey("withactions")) {
			bWithactions = "TRUE".equalsIgnoreCase((String) params.get("withactions"));
		}
		if(bWithactions) {
			getActions();
		} else {
			_mapActions = null;
		}
		if(params.containsKey("dateformat")) {
			_dateFormat = (String)params.get("dateformat");
		}
		return this;
	}

	/**
	 * Only "DriveNode", "physicalid", "realtype", "MCSurl", "fields" and "selects" are used. A
	 * supplied DriveNode is used as is; otherwise the node is looked up by _type and _id, so those
	 * must be set by the parameters or earlier.
	 */
	private X3DENOIRest _get(Map<String, Object> params) {
		String mcsURL = "";
		StringList select_fields = new StringList();
		boolean bReverse = false;
		IX3DDriveNode node = null;
		StringList additional_selects = null;
		for(String key : params.keySet()) {
			if("DriveNode".equals(key)) {
				node = (IX3DDriveNode)params.get("DriveNode");
			}
			if("physicalid".equals(key)) {
				_id = (String)params.get("physicalid");
			} else if("realtype".equals(key)) {
				_type = (String)params.get("realtype");
			} else if("MCSurl".equals(key)) {
				mcsURL = (String)params.get("MCSurl");
			} else if("fields".equals(key)) {
				// A leading "-" turns the list into an exclusion list. For example "-title,size"
				// gives reverse true with fields [title, size], while an empty string leaves the
				// list empty.
				String aux = (String)params.get("fields");
				String[] fields;
				if( ! aux.equals("")) {
					if(aux.startsWith("-")) {
						bReverse = true;
						aux = aux.substring(1);
					}
					fields = aux.split(",");
					select_fields = new StringList(fields);
				}
			} else if("selects".equals(key)) {
				additional_selects = (StringList) params.get("selects");

			}
		}
		if(null == additional_selects) {
			additional_selects = new StringList();
		}
		// Default parent when none of the parent relationship keys below appears in the node's
		// info.
		_parentId="sharedwithme";
		// Access right is computed unless the requested fields leave it out
		boolean acRights = !(!select_fields.isEmpty() && bReverse==select_fields.contains("accessright"));
		boolean bStartTx = false;
		try {
			bStartTx = !_context.isTransactionActive();
			if(bStartTx) {
				_context.start(false);
			}
			IX3DDriveNodeFactory f=X3DDriveFactoryService.getNodeFactory();
			if(null == node) {
				node = f.getDriveNode(_context, _type, _id);
			}
			node.open(_context);
			// The factory adds its own selects first; the two added after them feed _parentId and
			// _maturity in the loop below.
			f.getSelects(additional_selects);
			additional_selects.add("from[Drive Content].to.physicalid");
			additional_selects.add("current");
			String rootFolderID = ENODriveServices.getRootFolderID(_context);
			String trashID = ENODriveServices.getTrashID(_context);
			// The loop reads each entry once. If several parent relationship keys are present,
			// whichever the map yields last decides _parentId.
			Map infos = node.getInfo(_context, additional_selects);
			Map attributes = new HashMap();
			Iterator<Entry<String, String>> iter = infos.entrySet().iterator();
			Map<String, String> hmPhysicalidUserid = new HashMap<String, String>();
			while(iter.hasNext()) {
				Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if("physicalid".equals(key)) {
					_id = value;
				} else if("type".equals(key)) {
					_type = value;
				} else if("description".equals(key)) {
					_description = value;
				} else if("attribute[Title]".equals(key)) {
					_name = value;
				} else if("from[Added Shared Content].attribute[MyDrive Alias]".equals(key)) {
					_alias = value;
					_addedToMyDrive = true;
				}else if("owner".equals(key)) { 
					_owner = value;
					// The shared map caches user lookups, so owner, originator and last editor
					// resolving to the same person cost one lookup.
					_ownerFullName = ENODriveServices.getPersonFullName(_context, value, hmPhysicalidUserid);
				}else if("attribute[Originator]".equals(key)) { 
					_originatorFullName = ENODriveServices.getPersonFullName(_context, value, hmPhysicalidUserid);
					_creator = value;
				}else if("modified".equals(key)) { 
					_modified = ENOModelCommonServices.formatDate(_context, value);
				}else if("originated".equals(key)) { 
					_originated = ENOModelCommonServices.formatDate(_context, value);
				}else if("from[Drive Content].to.physicalid".equals(key)) { 
					String parentContainerPhysicalId =(String)infos.get(key);
					if(null == parentContainerPhysicalId || "".equals(parentContainerPhysicalId)) {
						_parentId = "sharedwithme";
					} else if (null != rootFolderID && rootFolderID.equals(parentContainerPhysicalId))  {
						_parentId = "DSROOT";
					} else if (null != trashID && trashID.equals(parentContainerPhysicalId))  {
						_parentId = "TRASH";
					}else {
						_parentId = parentContainerPhysicalId;
					}
				}else if("from[Trashed Content].to.physicalid".equals(key)) { 
					String parentContainerPhysicalId =(String)infos.get(key);
					if( null != trashID && trashID.equals(parentContainerPhysicalId))  {
						_parentId = "TRASH";
					}else {
						_parentId = parentContainerPhysicalId;
					}
				}else if("from[Added Shared Content].to.physicalid".equals(key)) { 
					String parentContainerPhysicalId =(String)infos.get(key);
					if( null != rootFolderID && rootFolderID.equals(parentContainerPhysicalId))  {
						_parentId = "DSROOT";
					}else {
						_parentId = parentContainerPhysicalId;
					}
				} else if("attribute[Extension]".equals(key)) {
					_extension = value;
				} else if("attribute[Last Modifier]".equals(key)) {
					_lastmodifier = value;
				} else if("attribute[Client Created]".equals(key)) {
					_clientcreated = ENOModelCommonServices.formatDate(_context, value);
				} else if("attribute[Client Modified]".equals(key)) {
					_clientmodified = ENOModelCommonServices.formatDate(_context, value);
				} else if("current".equals(key)) {
					_maturity = value;
				} else if("attribute[Last Editor]".equals(key)) {
					_lasteditor = value.isEmpty()? "" : ENODriveServices.getPersonFullName(_context, value, hmPhysicalidUserid);
				} else if("from[Sharing Access]".equals(key)) {
					_shared = ("TRUE".equalsIgnoreCase(value));
				}else if("from[Drive Favorite Content]".equals(key)) {
					_favorite = ("TRUE".equalsIgnoreCase(value));
				}
				else {
					// Unmatched keys pass to setInformations with "attribute[" and the closing
					// bracket stripped, e.g. "attribute[Foo]" becomes "Foo", ten characters in;
					// other keys pass unchanged.
					String attName = key;
					if(attName.startsWith("attribute[")) {
						attName = key.substring(10, key.length()-1);
					}
					attributes.put(attName, value);
				}
			}
			// Fallback order for the last editor: the stored editor, else the originator's full
			// name, else the owner's full name.
			_lasteditor = _lasteditor.isEmpty()? _originatorFullName.isEmpty()?_ownerFullName : _originatorFullName : _lasteditor;
			// Runs inside the open transaction, after the explicit fields are set, so attribute
			// keys such as "Title" or "parentid" can overwrite values taken from the node info.
			setInformations(attributes);
			_iconType = ENODriveServices.getIcon(_context, mcsURL, _type);
			// Computing access rights also fills the parents-to-root cache and _rootAddedToMyDrive
			// through getParentsIDToRoot, which the root computation below then uses.
			if(acRights) {
				getCalculatedAccessRight(_context, node);
			}

			// Also true when the object itself was added to My Drive, not only when an ancestor
			// was found that way.
			_rootAddedToMyDrive = _rootAddedToMyDrive || _addedToMyDrive;
			// If neither access computation nor a "parentlist" attribute filled _parentstoroot, it
			// is still null here.
			_root = ENODriveServices.getObjectRoot(_parentstoroot, rootFolderID, trashID, _rootAddedToMyDrive);
			// The drive root node is fetched with an empty id and used only for the quota check.
			IX3DDriveRootNode rootNode = (IX3DDriveRootNode) f.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");

			// The conditions short-circuit in order, so the configuration and quota are queried
			// only when the current user owns the object.
			_blockActions = _context.getUser().equals(_owner) && "TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions")) && this.isQuotaExceeded(_context, rootNode, _owner);
			// Must be set before get calls getActions, which uses it for "share.remove".
			_directshared = isDirectSharedToUser(_context, node, _context.getUser());
			if(bStartTx) {
				_context.commit();
			}
			
			return this;
		} catch (Exception e) {
			_log.error("Fail to get infos", e);
			if(bStartTx) {
				ENODriveServices.abortTransaction(_context);
			}
		}
		return null;
	}
	
	/**
	 * A MatrixException is logged and the previous _accessright, by default read, is kept.
	 */
	private void getCalculatedAccessRight(Context context, IX3DDriveNode node) {
		try {
			_accessright = ENODriveServices.getCalculatedAccessRight(_context, getParentsIDToRoot(context, node));
		} catch (MatrixException e) {
			_log.error("Fail getting accessRight", e);
		}
	}
	
	/**
	 * Returns the cached list when set. Otherwise it builds a new list, caches it before querying,
	 * and marks the root as added to My Drive when the service returns a non-negative value. After
	 * a failure the empty or partial list stays cached and is not queried again.
	 */
	protected StringList getParentsIDToRoot(Context context, IX3DDriveNode node) { 
		if(null != _parentstoroot) {
			return _parentstoroot;
			}
		try {
			_parentstoroot = new StringList();
			_rootAddedToMyDrive = ENODriveServices.getListOfParentIds(_context, node, _parentstoroot) >= 0;
		} catch (MatrixException e) {
			_log.error("Fail getting Parents ID", e);
		}
		return _parentstoroot;
	}

	/**
	 * The owner of the parent may always add to it. Anyone else needs more than read, read_share
	 * or none on the parent.
	 */
	protected void checkEditAccessToParent(IX3DDriveNode parent, String parentOwner) throws MatrixException {
		// This owner comparison is case-sensitive, unlike the owner test in getActions, which
		// ignores case.
		if(!parentOwner.equals(_context.getUser()))
		{
			EAccessRight edit = ENODriveServices.getCalculatedAccessRight(_context, parent);
			if(EAccessRight.read.equals(edit) || EAccessRight.read_share.equals(edit) || EAccessRight.none.equals(edit))
			{
				throw new MatrixException("No Edit Access to parent");
			}
		}
	}

	/**
	 * Reuses an existing map and overwrites entries, so keys set by an earlier call persist unless
	 * set again here. Download and copy are always allowed.
	 */
	protected void getActions() {
		if(null == _mapActions) {
			_mapActions = new HashMap<String, Boolean>();
		}

		boolean bSharable = ENODriveServices.isShareByLinkActivated(_context);


		_mapActions.put("download", true);
		_mapActions.put("copy", true);
		boolean bIsOwner = _owner.equalsIgnoreCase(_context.getUser());
		// is owner
		if(bIsOwner) {
			_mapActions.put("share.reshare", true);
			_mapActions.put("move", true);
			_mapActions.put("share.link", bSharable);
			_mapActions.put("edit.description", true);
		}
		// Each case sets the actions its right grants: edit_share adds its own share actions and
		// then also takes every edit action. Example: a non-owner with edit_share on a
		// shared-with-me item not yet added gets share.edit, share.read, addtomydrive and
		// edit.description, but no delete or move.
		switch (_accessright) {
		case edit_share:
			_mapActions.put("share.edit", true);
			_mapActions.put("share.read", true);
			_mapActions.put("share.link", bSharable);
			if(!"sharedwithme".equalsIgnoreCase(_parentId)) {
				_mapActions.put("delete", !_addedToMyDrive);
				_mapActions.put("move", !_addedToMyDrive);
			}
			// falls through to the edit actions
		case edit:
			// Add to my drive can be seen
			_mapActions.put("addtomydrive", !bIsOwner && "sharedwithme".equalsIgnoreCase(_parentId) && !_addedToMyDrive && !"ADDTOMYDRIVE".equalsIgnoreCase(_root));
			if(!"sharedwithme".equalsIgnoreCase(_parentId)) {
				_mapActions.put("edit.title", !_addedToMyDrive);
			}
			_mapActions.put("edit.description", true);
			break;
		case read_share:
			_mapActions.put("share.read", true);
			_mapActions.put("share.link", bSharable);
			break;
		case read:
		default:
			break;
		}
		// These depend only on the My Drive flag, so they are set whatever the access right.
		_mapActions.put("remove", _addedToMyDrive);
		_mapActions.put("changealias", _addedToMyDrive);

		// Remove from share
		_mapActions.put("share.remove", "sharedwithme".equalsIgnoreCase(_parentId) && _directshared );
		// The guest account never gets favorite actions; others get exactly one of add or remove,
		// according to _favorite.
		boolean bGuest = "3DDriveGuest".equalsIgnoreCase(_context.getUser());

		_mapActions.put("addfavorite", !bGuest && ! _favorite);
		_mapActions.put("removefavorite", !bGuest && _favorite);

	}

	/**
	 * The message is built in every case but sent only when someone other than the owner made the
	 * change; the three notify methods share this rule.
	 */
	protected void sendAddNotificationToOwner(String ownerName, boolean organizationOwner) {
		JsonObject notif = ENODriveNotificationServices.createAddMessageForOwner(_context, ownerName, _name, _id, organizationOwner);
		if(!_context.getUser().equals(ownerName)){
			ENODriveNotificationServices.sendSingleNotification(notif.toString());
		}
	}

	protected void sendUpdateNotificationToOwner(String ownerName, boolean organizationOwner) {
		JsonObject notif = ENODriveNotificationServices.createModifyMessageForOwner(_context, ownerName, _name, _id, organizationOwner);
		if(!_context.getUser().equals(ownerName)){
			ENODriveNotificationServices.sendSingleNotification(notif.toString());
		}
	}

	protected void sendRemoveNotificationToOwner(String ownerName) {
		JsonObject notif = ENODriveNotificationServices.createRemoveMessageForOwner(_context, ownerName, _name, _id);
		if(!_context.getUser().equals(ownerName)){
			ENODriveNotificationServices.sendSingleNotification(notif.toString());
		}
	}
	
	/**
	 * Delegates to the service; subclasses may override it to change how blockactions is decided
	 * in _get.
	 */
	protected boolean isQuotaExceeded(Context context,IX3DDriveRootNode node, String srcUser ) {
		return ENODriveServices.isQuotaExceeded(context,node, srcUser);
	}
	
	/**
	 * The result starts true and becomes false when the walk reaches a level-2 relationship or
	 * when the expansion fails. A null iterator or a walk that only finds level-1 hits leaves it
	 * true.
	 */
	protected boolean isDirectSharedToUser(Context context, IX3DDriveNode node, String username) {
		boolean res = true;
		StringList objsels = new StringList(2);
		objsels.add("type");
		objsels.add("name");
		try {
			// The filter keeps non-Person objects and only the Person whose name is this user.
			String relationResults = "type!=Person || name=='"+username+"'";
			ExpansionIterator expansionIterator = node.getExpansionIterator(_context, "Sharing Access,Group Member", "Group Proxy,Person", objsels, null, false, true, (short) 2, relationResults, null, (short) 0, (short) 0);
			if(null != expansionIterator) {
				while (expansionIterator.hasNext()) {
					RelationshipWithSelect relWS = (RelationshipWithSelect)expansionIterator.next();
					System.out.println("LEVEL "+relWS.getLevel());
					// The first level-2 hit ends the scan; the close below still runs after the
					// break.
					if(relWS.getLevel()==2) {
						res=false;
						break;
					}
					BusinessObjectWithSelect bws = relWS.getTarget();
					String type = bws.getSelectData("type");
					System.out.println(type+" "+bws.getSelectData("name"));
					if("Person".equals(type)) {
						res=true;

					}
				}
				expansionIterator.close();
			} 
		} catch (MatrixException e) {
			_log.error("Fail to get share direct", e);
			res=false;
		}
		return res;
	}


	
	public void sendSystemNotif(StringList to, StringList cc, String verb) {
		sendSystemNotif(to, cc, verb, null);
	}
	/**
	 * Always starts its own transaction without checking for an active one. A MatrixException is
	 * logged and swallowed after aborting, while a RuntimeException is aborted and rethrown.
	 */
	public void sendSystemNotif(StringList to, StringList cc, String verb, Map<String, String> data) {
		try {
			_context.start(false);
			JsonObjectBuilder oData = Json.createObjectBuilder();
			oData.add("action", verb);
			oData.add("id", _id);
			oData.add("mimetype", _mimeType);
			oData.add("type", _type);
			oData.add("owner", _owner);
			oData.add("lastmodifier", _lastmodifier);
			oData.add("size", _size);
			oData.add("hashmd5", _hashmd5);
			oData.add("created", _clientcreated);
			oData.add("modified", _clientmodified);
			oData.add("title", _name);
			oData.add("fullnameowner", _ownerFullName);
			oData.add("originator", _originatorFullName);
			oData.add("creator", _creator);
			oData.add("parentid", _parentId);
			oData.add("accessright", _accessright.toString());
			if(null != _alias && !_alias.isEmpty()) {
				oData.add("alias", _alias);
			}
			if( null != _mapActions ) {
				JsonArrayBuilder jsonarray = Json.createArrayBuilder();
				for(String actionKey : _mapActions.keySet()) {
					if(_mapActions.get(actionKey)) {
						jsonarray.add(actionKey);
					}
				}
				oData.add("actions", jsonarray);
			}
			oData.add("addtomydrive", _addedToMyDrive);
			oData.add("root", _root);
			oData.add("shared", _shared);
			oData.add("blockactions", _blockActions);
			// Extra data entries are added last, so one named like a built-in key, such as
			// "action", replaces that key's value.
			if(null !=data) {
				data.forEach((k,v)-> oData.add(k, v));;
			}
			JsonObject notif = ENODriveNotificationServices.createSystemNotif(_context, to, cc, SYSTEM_NOTIF_TOPIC, oData);
			ENODriveNotificationServices.sendSingleNotification(notif.toString());
			_context.commit();
		} catch (MatrixException e) {
			ENODriveServices.abortTransaction(_context);
			_log.error("sendSystemNotif failed", e);
		} catch (RuntimeException e) {
			ENODriveServices.abortTransaction(_context);
			throw e;
		}
	}

	public String getId() {
		return _id;
	}

	public String getType() {
		return _type;
	}

	public String getOwner() {
		return _owner;
	}

	public String getMaturity() {
		return _maturity;
	}
	/**
	 * Always returns an empty string.
	 */
	public String getOrganization() {
		return "";
	}

}
