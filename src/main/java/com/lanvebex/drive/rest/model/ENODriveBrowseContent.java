package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * ENODriveBrowseContent class implements field management and particular SELECT queries for List of Drive Nodes
 * 
 */
public class ENODriveBrowseContent extends X3DENORestListAdaptor {
	
	/**
	 * Set by browseContent to the size of the full matching list before paging, so it counts every
	 * match and not only the current page.
	 */
	private int _totalCount = 0;   // Number of contents found
	private int _totalPage  = 0;   // Number of pages
	private List<X3DENOIBusinessObject> _contents         = new ArrayList<>();  // List of Contents
	private Map<String,String> _personNames               = new HashMap<>();
	/**
	 * Keyed by physical id and filled only for contents not owned by the user, so a parent looked
	 * up later may already hold its combined right here.
	 */
	private Map<String,EAccessRight> _accessrights        = new HashMap<>();  // cached accessrights by objectid
	
	private static final String SELECT_PARENTLIST   = "parentlist";
	private static final String SELECT_SHARINGACCESS = "from[Sharing Access]";
	
	/**
	 * Holds what the rights pass needs for a content whose owner is not the current user; idx
	 * points back into _contents so the right can be set after the whole page is built.
	 */
	class ContentWithParentNeedAccessRight{
		/** PhysicalId*/
		public String phyID;
		/** ParentId**/
		public String parentid;
		/** Declared to "My Drive" **/
		public boolean isAddedToDrive;
		/** Index in _contents **/
		public int idx;
		
		/**
		 * Construction
		 * @param phyid
		 * @param parentid
		 * @param isAddedToDrive
		 * @param contentsize
		 */
		public ContentWithParentNeedAccessRight(String phyid,String parentid, boolean isAddedToDrive, int contentsize) {
			super();
			this.phyID = phyid;
			this.parentid = parentid;
			this.isAddedToDrive = isAddedToDrive;
			// This is _contents.size() taken before the content is added, so it is the index the
			// new content will get.
			this.idx =contentsize;
		}
		
	}
	
	/**
	 * Constructor
	 * @param context
	 */
	public ENODriveBrowseContent(Context context) {
		super(context);
	}

	
	//................................... Browse Content .............................................
	/**
	 * Return the Json of List
	 * @param displayfields - not used, each content uses a fixed list of fields
	 * @return
	 */
	public JsonObjectBuilder getJson(StringList displayfields, boolean asObjects) {
		// Builds {"total", "nbPages", "items"} from what browseContent already stored, so get must
		// be called first or every value comes back empty or zero.
		JsonObjectBuilder ojsonReturned = Json.createObjectBuilder();
		JsonArrayBuilder itemsBuilder   = Json.createArrayBuilder();
		
		// Call the Content Json method to push selects
		StringList content_fields = new StringList();
		content_fields.add("description");
		content_fields.add("icon");
		content_fields.add("mimetype");
		content_fields.add("extension");
		content_fields.add("blockactions");
		content_fields.add("fullnameowner");
		content_fields.add("originator");
		content_fields.add("favorite");
		content_fields.add("usage");
		content_fields.add("quota");
		
		// Push each document
		for (X3DENOIBusinessObject oContent : _contents) {
			JsonObjectBuilder ojson =  oContent.getJson(content_fields, true);
			itemsBuilder.add(ojson);
			
		}
		ojsonReturned.add("total", _totalCount);
		ojsonReturned.add("nbPages", _totalPage);
		ojsonReturned.add("items", itemsBuilder);
		
		return ojsonReturned;
	}

	/**
	 * Execute the matrix request to fill the List (browse request)
	 * @param args - map of parameters
	 * <li>physicalid - identifier of the root folder to browse</li>
	 * <li>limit</li>
	 * <li>page - integer value</li>
	 * <li>fields - list of selects separated by ,</li>
	 * <li>filter</li>
	 */
	public X3DENOIJsonObj get(Map args) {
		// Initialise input parameters
		String parentid      = "";
		String mcsurl        = "";
		StringList listFields= new StringList(); 
		boolean exclude      = false;
		short   startFrom    = 0;
		int     lastPage     = 0;
		int     recurselevel = 0;
		boolean withrights   = true,formatdate = true;
		String withactions   = "false";
		boolean onlyForMe    = false;
		String excludeID     = null;
		String filterType    = null;
		
		// Initialize parameters according to given Map
		for (Object kobj : args.keySet()) {
			String key = (String) kobj;
			if ("physicalid".equals(key)) {
				parentid = (String) args.get("physicalid");
			} else if ("limit".equals(key)) {
				String stmp = (String) args.get("limit");
				// The "limit" value is the page size, but it is stored as a short, so values above
				// 32767 wrap around. A zero or negative value turns paging off.
				startFrom = new Integer(Integer.parseInt(stmp)).shortValue();
				
			} else if ("page".equals(key)) {
				String stmp = (String) args.get("page");
				// The page number counts from zero: page 0 covers items 0 to limit-1.
				lastPage = new Integer(Integer.parseInt(stmp));
				
			} else if ("recurselevel".equals(key)) {
				String stmp = (String) args.get("recurselevel");
				recurselevel = new Integer(Integer.parseInt(stmp));
				
			} else if ("withrights".equals(key)) {
				// This key must hold a Boolean and not a String, unlike the other flags, or the
				// cast fails.
				withrights = (boolean) args.get("withrights");
				
			} else if ("MCSurl".equals(key)) {
				mcsurl = (String) args.get("MCSurl");
				
			} else if ("fields".equals(key)) {
				String sf = (String) args.get("fields");
				// A leading "-" means the listed fields are to be excluded. In that case they are
				// not used as selects, and the default selects are not used either.
				if (!sf.equals("")) {
					if (sf.startsWith("-")) {
						sf = sf.substring(1);
						exclude = true;
					}
					String[] tabfields = sf.split(",");
					listFields = new StringList(tabfields);
				}
				
			} else if ("withactions".equals(key)) {
				withactions = (String) args.get("withactions");
				
			} else if ("formatdate".equals(key)) {
				String strFormat = (String) args.get("formatdate");
				formatdate = "TRUE".equalsIgnoreCase(strFormat);
			} else if ("sharedbyme".equals(key)) {
				String strFormat = (String) args.get("sharedbyme");
				onlyForMe = "TRUE".equalsIgnoreCase(strFormat);
				
			} else if ("exclude".equals(key)) {
				excludeID = (String) args.get("exclude");
				
			} else if ("filter".equals(key)) {
				filterType = (String) args.get("filter");
			}
		} // End for
		
		// Launch the browseContent
		if (!browseContent(parentid,startFrom,lastPage,recurselevel,mcsurl,withactions,listFields,exclude,formatdate,onlyForMe,excludeID,filterType,withrights)) {
			return null;
		}
		
		// Compute the number of pages according to limit
		if (startFrom > 0 && _totalCount > 0) {
			// This is a ceiling division. For example, 25 items with a limit of 10 give (24 / 10)
			// + 1 = 3 pages. browseContent has already computed the same value.
			_totalPage = (_totalCount - 1) / startFrom + 1;
		}
		
		return this;
	}
	
	/**
	 * Browse the content of the given folder and fill the list of contents
	 * @param rootFolderId the id of the folder to browse, DSROOT or TRASH
	 * @param startFrom max number of contents per page
	 * @param lastpage the page to return
	 * @param recurselevel the expansion level
	 * @param mcsURL the mcsurl
	 * @param expandFlag the withactions value given to the contents
	 * @param listFields the fields to take in
	 * @param excludeFlag if true listFields is not used as selects
	 * @param formatDate if true the client dates are formated
	 * @param onlyForMe if true only shared contents owned by the current user are kept
	 * @param excludeID comma separated ids excluded from the expansion
	 * @param filterType DriveFolder to expand only folders
	 * @param withrights if true the access rights of contents not owned are computed
	 * @return true if no errors occurs false in case of error
	 */
	private boolean browseContent(String rootFolderId,short startFrom,int lastpage,int recurselevel,String mcsURL,String expandFlag, StringList listFields, boolean excludeFlag,boolean formatDate,boolean onlyForMe, String excludeID, String filterType,boolean withrights) {
		_trace.debug("Start the Browse");
		IX3DDriveNodeFactory driveFactory = X3DDriveFactoryService.getNodeFactory();
		
		// Select for the request
		StringList listSelects = new StringList();
		// The default select set is used only when no fields were given. Description, extension
		// and favorite are then removed to keep the query light.
		if (listFields.isEmpty()) {
			driveFactory.getSelects(listSelects);
			listSelects.add("from[Drive Content].to.physicalid");
			listSelects.add("format[generic].file.name");
			listSelects.add("format[generic].file.size");
			listSelects.add("format[generic].file.checksum");
			
			// Remove the description and extensions + favorite in case of default
			listSelects.remove("description");
			listSelects.remove("attribute[Extension]");
			listSelects.remove("from[Drive Favorite Content]");
			
		} else if (!excludeFlag) {
			listSelects = listFields;
		}
		
		boolean startedHere = false;
		try {
			// A read transaction is opened only when none is active. The abort at the end then
			// ends it only if this method opened it.
			if (!_context.isTransactionActive()) {
				_context.start(false);
				startedHere = true;
			}
			
			ArrayList<Map<String, Object>> listContentFollow = null;
			String strUser = _context.getUser();
			
			// Where Clause
			String whereclause = "";
			if (null != excludeID && !excludeID.isEmpty()) {
				// Quotes and backslashes are removed so the ids cannot end the quoted literal. The
				// ids are matched as a comma-separated list.
				whereclause = "!(physicalid matchlist '"+stripQuotes(excludeID)+"' ',')";
			}
			_trace.debug("Where clause is "+whereclause);
			if (onlyForMe) {
				// The sharing flag is needed for both the root and the children when only contents
				// shared by the user are kept.
				listSelects.add(SELECT_SHARINGACCESS);
			}

			// Traveling tree
			_trace.debug("Get root folder id");
			short level = (short) recurselevel;
			String idCurrentFolder = rootFolderId;
			String idRootFolder = ENODriveServices.getRootFolderID(_context); 
			String idTrashFolder = ENODriveServices.getTrashID(_context);
			String stateBeforeChangingFolder = "";
			if ("DSROOT".equalsIgnoreCase(rootFolderId)) {
				// DS Root id
				idCurrentFolder = idRootFolder;
			} else if ("TRASH".equalsIgnoreCase(rootFolderId)) {
				// Trash id
				idCurrentFolder = idTrashFolder;
				// The trash is always expanded one level deep, whatever recurselevel was asked
				// for.
				level = (short) 1;
			}
			
			// Query to get content
			_trace.debug("Start Query");
			IX3DDriveNode ifolder = driveFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER,idCurrentFolder);
			ifolder.open(_context);
			Map<String,Object> temporarymap = ifolder.getInfo(_context, listSelects);
			
			// Compute the FullPath
			StringList listLocalParentFolderIds = new StringList();
			StringList listLocalFullPath = new StringList();
			// A negative return from getListOfParentIds means the folder is not under My Files.
			// That result decides which root it is reported under.
			boolean inMyFiles = ENODriveServices.getListOfParentIds(_context, ifolder, listLocalParentFolderIds, listLocalFullPath) >= 0;
			String curRoot = ENODriveServices.getObjectRoot(listLocalParentFolderIds, idRootFolder,idTrashFolder,inMyFiles);
			ifolder.getInfo(_context, "owner");
			
			// Add the root object and the computed full_path
			temporarymap.put(SELECT_PARENTLIST, listLocalParentFolderIds);
			temporarymap.put("root", curRoot);
			String full_path = "";
			// Each name is put in front of the path built so far, so the list goes from the folder
			// up to the top. For example, [B, A] gives "A/B/".
			for (Object object : listLocalFullPath) {
				String tmpS = (String) object;
				full_path = tmpS + "/" + full_path;
			}
			temporarymap.put("path", full_path);
			
			StringList listTypes = new StringList();
			listTypes.add("type");
			String typePattern = "DriveNode";
			   
			if ("DriveFolder".equalsIgnoreCase(filterType)) {
				typePattern = "DriveFolder";
			}
			ExpansionIterator itChild = ifolder.getChildrenIterator(_context, typePattern,listSelects,listTypes, level, whereclause, "",(short) 0, (short) 0);
			MapList mlReturned = new MapList();
			StringList listIds = new StringList();
			
			// Add the Root Object in case caller is looking for it
			if (!onlyForMe || "TRUE".equalsIgnoreCase((String) temporarymap.get(SELECT_SHARINGACCESS))) {
				listIds.add(idCurrentFolder);
				mlReturned.add(temporarymap);
				
			}
			
			// Loop on the iterator
			if (itChild.hasNext()) {
				RelationshipWithSelect rws = (RelationshipWithSelect) itChild.next();
				short lastLevel        = rws.getLevel();
				String typeOfRelation = (String) rws.getSelectData("type");
				boolean contentShared = "Added Shared Content".equals(typeOfRelation);
				treatObjectMapRecursively(itChild,listSelects,lastLevel,temporarymap,rws.getTarget(),contentShared,mlReturned,listIds,onlyForMe,strUser);
			}
			itChild.close();
			_trace.debug("End Query");
			
			// Treat results
			if (null != mlReturned ) {
				_totalCount = mlReturned.size();
				
				// we are in pagination
				int start = 0;
				int limit = _totalCount;
				if (startFrom > 0) {
					// The page window is [page*limit, (page+1)*limit), clipped to the total. A
					// page past the end gives an empty window, not an error.
					int offset = lastpage * startFrom;
					int toffset = (lastpage + 1) * startFrom;
					start = offset < _totalCount ? offset : _totalCount;
					limit = toffset < _totalCount ? toffset : _totalCount;
				}
				_trace.debug(limit - start + "/"+ _totalCount);
				
				// Loop on the contents of the page
				List<ContentWithParentNeedAccessRight> listNeedAccessRights = new ArrayList<>();
				for (int i = start; i < limit; i++) {
					Map<String,Object> maptmp = (Map<String, Object>) mlReturned.get(i);
					if (null != maptmp) {
						String physicalid = (String) maptmp.get("physicalid");
						// The real root id is replaced by the "DSROOT" alias, so clients never see
						// the stored id.
						if (idRootFolder.equals(physicalid)) {
							physicalid = "DSROOT";
						}
						String realType = (String) maptmp.getOrDefault("type", "");
						String parentid = (String) maptmp.getOrDefault("from[Drive Content].to.physicalid", "");
						if (idRootFolder.equals(parentid)) {
							parentid = "DSROOT";
						}
						
						String state = "";
						String malias = "";
						String title = (String) maptmp.getOrDefault("attribute[Title]", "");
						
						// Create document map and set the information to it
						Map<String,Object> mcontent = new HashMap<>();
						
						_trace.debug("Object "+title+" has type "+realType+" and parentid "+parentid);
						((StringList) maptmp.getOrDefault(SELECT_PARENTLIST, new StringList())).forEach(parent ->_trace.debug("Parent {}", parent));

						boolean addtomydrive = (boolean) maptmp.getOrDefault("addtomydrive", false);
						String attralias     = (String) maptmp.getOrDefault("from[Added Shared Content].attribute[MyDrive Alias]", null);
						malias               = attralias;
						
						// Add informations
						mcontent.put("Title", title);
						if (addtomydrive) {
							mcontent.put("alias",malias);
						}
						mcontent.put("addtomydrive", addtomydrive);
						mcontent.put("description", state);	
						mcontent.put("physicalid", physicalid);
						mcontent.put("parentid", parentid);
						String owner = (String) maptmp.getOrDefault("owner", "");
						
						// Owned contents get edit_share directly. All others are gathered so their
						// rights can be fetched in one batch call.
						if (strUser.equals(owner)) {
							mcontent.put("accessright", EAccessRight.edit_share);
							mcontent.put("withactions",expandFlag);
						} else {
							listNeedAccessRights.add(new ContentWithParentNeedAccessRight(physicalid,parentid,addtomydrive,_contents.size()));
						}
						mcontent.put("format[generic].file.name", toString(maptmp.getOrDefault("format[generic].file.name", "")));
						mcontent.put("format[generic].file.size", toString(maptmp.getOrDefault("format[generic].file.size", "")));
						mcontent.put("hashmd5", maptmp.getOrDefault("format[generic].file.checksum", ""));
						
						// format the date
						String ccreated = (String) maptmp.getOrDefault("attribute[Client Created]", "");
						String cmodified = (String) maptmp.getOrDefault("attribute[Client Modified]", "");
						if (formatDate) {
							if (!ccreated.isEmpty()) {
								ccreated = ENOModelCommonServices.formatDate(_context, ccreated);
							}
							if (!cmodified.isEmpty()) {
								cmodified = ENOModelCommonServices.formatDate(_context, cmodified);
							}
						}
						mcontent.put("Client Created", ccreated);
						mcontent.put("Client Modified", cmodified);
						mcontent.put("Last Modifier", maptmp.getOrDefault("attribute[Last Modifier]", ""));
						mcontent.put("Originator", maptmp.getOrDefault("attribute[Originator]", ""));
						
						// Root & Path
						mcontent.put("root", maptmp.get("root"));
						mcontent.put("path", maptmp.get("path"));
						// sharing access
						mcontent.put("shared",maptmp.getOrDefault(SELECT_SHARINGACCESS,"false"));
						
						// push content to the list
						X3DENOIBusinessObject newdoc = setContentInformation(mcontent,realType,owner,mcsURL,listFields,false);
						_contents.add(newdoc);
					}
				}
				
				// Compute the access rights of the contents not owned
				if (withrights && !listNeedAccessRights.isEmpty()) {
					IAccessRightsNavigationServices accessRightIserv = AccessRightsServicesProvider.getAccessRightsNavigationServices();
					
					// get the AccessRights
					List<String> listPhysicalIds = new ArrayList<>();
					for (ContentWithParentNeedAccessRight contentWithParentNeedAccessRight : listNeedAccessRights) {
						listPhysicalIds.add(contentWithParentNeedAccessRight.phyID);
					}
					List<EAccessRight> listAccessRights = accessRightIserv.getSharingAccess(_context, listPhysicalIds);
					// Rights are matched to contents by position, so they are applied only when
					// the batch returns exactly one right per id. Otherwise those contents get no
					// accessright.
					if (null != listAccessRights && listAccessRights.size() == listPhysicalIds.size()) {
						
						// Mode Informations only
						Map<String,Object> modelinformation = new HashMap<>();
						for (int i = 0; i < listAccessRights.size(); i++) {
							EAccessRight easharing = listAccessRights.get(i);
							String parentid = listNeedAccessRights.get(i).parentid;
							if (parentid != null && !parentid.isEmpty() && !"DSROOT".equalsIgnoreCase(parentid)) {
								// get the calculated AccessRight cached or not
								EAccessRight minRight = _accessrights.getOrDefault(parentid, null);
								if (null == minRight) {
									minRight = ENODriveServices.getCalculatedAccessRight(_context, parentid);
								}
								// A content's right is never lower than the right computed for its
								// parent.
								if (minRight.toInt() > easharing.toInt()) {
									easharing = minRight;
								}
								
								// This combination of rights gives edit_share
								if ((minRight.toInt() * easharing.toInt()) == 6) {
									easharing = EAccessRight.edit_share;
								}
							}
							
							_trace.debug("Final Calculated AR is : "+easharing.toString());
							_accessrights.put(listNeedAccessRights.get(i).phyID, easharing);
							modelinformation.put("accessright", easharing);
							modelinformation.put("withactions",expandFlag);
							int idx = listNeedAccessRights.get(i).idx;
							_contents.get(idx).setInformations(modelinformation);
						}
					}
				}
			}
			_trace.debug("Before abort");
			// The transaction was used only for reading, so it is rolled back and not committed.
			if (startedHere) {
				_context.abort();
			}
		} catch (Exception e) {
			_trace.error("Fail getting content",e);
			if (startedHere) {
				ENODriveServices.abortTransaction(_context);
			}
			return false;
		}
		
		// Compute the number of pages according to limit
		if (startFrom > 0 && _totalCount > 0) {
			_totalPage = (_totalCount - 1) / startFrom + 1;
		}
		_trace.debug("Browse is over");
		return true;
	}
	
	
	/**
	 * Fill the returned list with the objects of the iterator, recursing on each deeper level
	 * @param itr
	 * @param listSelects
	 * @param lastLevel
	 * @param mparent
	 * @param rws
	 * @param contentShared
	 * @param mlReturned
	 * @param listIds
	 * @param onlyForMe
	 * @param curUser
	 * @return the first relationship of a lower level, or null at the end of the iterator
	 * @throws MatrixException
	 */
	private RelationshipWithSelect treatObjectMapRecursively(ExpansionIterator itr, StringList listSelects, short lastLevel,Map<String, Object> mparent,BusinessObjectWithSelect rws,boolean contentShared, MapList mlReturned, StringList listIds,boolean onlyForMe,String curUser) throws MatrixException {
		// The expansion comes back as one flat list in depth order. Each call handles the siblings
		// at lastLevel and recurses when a deeper level starts. It returns the first relationship
		// at a shallower level, so the caller can go on from there.
		short localLevel          = lastLevel;
		RelationshipWithSelect rs = null;
		boolean localContentShared= contentShared;
		BusinessObjectWithSelect localBows = rws;
		boolean proceed           = true;
		String  curRoot           = (String) mparent.get("root");
		StringList listParentId   = (StringList) mparent.get(SELECT_PARENTLIST);
		String  pathParent        = (String) mparent.get("path");
		
		// Compute fullpath
		String mySel = (String) mparent.get("attribute[Title]");
		String mAlias = (String) mparent.get("from[Added Shared Content].attribute[MyDrive Alias]");
		if (null != mAlias && !mAlias.isEmpty()) {
			mySel = mAlias;
		}
		// A child's path is its parent's path plus the parent's title, or the parent's "MyDrive
		// Alias" if it has one.
		String fullPath = pathParent + mySel + "/";
		
		while (proceed) {
			Map<String,Object> mcontent = new HashMap<>();
			String physical     = (String) localBows.getSelectData("physicalid");
			// Ids already added are skipped. This covers the root and nodes reached again through
			// another relationship.
			if (!listIds.contains(physical)) {
				// Filling the map with information
				for (int i = 0; i < listSelects.size(); i++) {
					String key = (String) listSelects.get(i);
					mcontent.put(key, localBows.getSelectData(key));
				}
				// add a key for Parent Hierarchy
				StringList tmpListParent = new StringList(listParentId);
				tmpListParent.add(physical);
				
				// add a key for Root ID
				String rootKey = curRoot;
				if (localContentShared) {
					// A content reached through "Added Shared Content" is reported under the
					// ADDTOMYDRIVE root instead of its real one.
					rootKey = "ADDTOMYDRIVE";
				}
				mcontent.put("addtomydrive", localContentShared);
				mcontent.put(SELECT_PARENTLIST, tmpListParent);
				mcontent.put("root",rootKey);
				
				// fill the full path
				String fullPathtmp = fullPath;
				// Any path whose first part is not "My Files" or "Trash" gets that first part
				// replaced by "My Files".
				if (fullPathtmp.contains("/")) {
					String tmpR = fullPathtmp.substring(0, fullPath.indexOf("/"));
					if (!tmpR.equals("My Files") && !tmpR.equals("Trash")) {
						fullPathtmp = "My Files" + fullPathtmp.substring(fullPathtmp.indexOf("/"));
					}
				}
				mcontent.put("path",fullPathtmp);
				
				boolean keep = true;
				if (onlyForMe) {
					String owner = (String) mcontent.get("owner");
					boolean isSharedToMe = "TRUE".equalsIgnoreCase((String) mcontent.get(SELECT_SHARINGACCESS));
					// When onlyForMe is set, a node is kept only if the current user owns it and
					// it has sharing access. Its children are still walked either way.
					keep = curUser.equals(owner) && isSharedToMe;
				}
				if (keep) {
					mlReturned.add(mcontent);
					listIds.add(physical);
				}
			}
			proceed = itr.hasNext();
			if (proceed) {
				rs = (RelationshipWithSelect) itr.next();
				localLevel = rs.getLevel();
				String typeOfRelation = (String) rs.getSelectData("type");
				localContentShared = "Added Shared Content".equals(typeOfRelation);
				localBows = rs.getTarget();
				if (localLevel > lastLevel) {
					// Recursion
					rs = treatObjectMapRecursively(itr,listSelects,localLevel,mcontent,localBows,localContentShared,mlReturned,listIds,onlyForMe,curUser);
					if (null != rs) {
						localLevel  = rs.getLevel();
						typeOfRelation = (String) rs.getSelectData("type");
						localContentShared = "Added Shared Content".equals(typeOfRelation);
						localBows = rs.getTarget();
					} else {
						proceed = false;
					}
				}
				// A shallower level means this branch of siblings is finished. The relationship in
				// rs is returned so the caller can handle it.
				if (localLevel < lastLevel) {
					proceed = false;
				}
			}
		}				
		return rs;
	}

	/**
	 * Remove quote and escape characters so the value stays inside a quoted MQL literal
	 * @param value
	 * @return
	 */
	private static String stripQuotes(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Every single quote, double quote and backslash is dropped, not escaped.
			if (c != '\'' && c != '"' && c != '\\') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Convert StringList in String
	 * @param objValue
	 * @return
	 */
	private String toString(Object objValue) {
		if (null == objValue) {
			return null;
		}
		String stringValue = objValue.toString();
		if (objValue instanceof StringList) {
			// For a multi-valued select, only the first value is kept. An empty StringList would
			// throw an exception here.
			stringValue = (String) ((StringList) objValue).get(0);
		}
		return stringValue;
	}
	
	/**
	 * Store the informations of ContentMap associated to the returned List
	 * @param mcontent the content Map that contains all mandatory information
	 * @param realType the real type of the node
	 * @param creator the owner
	 * @param mcsURL the mcsURL
	 * @param listFields list fields
	 * @param exclude true exclude null list fields
	 */
	private X3DENOIBusinessObject setContentInformation(Map<String, Object> mcontent, String realType, String creator, String mcsURL, StringList listFields, boolean exclude) {
		
		boolean fetchAll = false;
		boolean showOwner = exclude;
		boolean showCreator = exclude;
		if (listFields.isEmpty()) {
			fetchAll = true;
		} else {
			Object[] tab = listFields.toArray();
			int tmp = tab.length;
			for (int k = 0; k <tmp;k++) {
				String  field = (String) tab[k];
				if (field.equals("owner") || field.equals("fullnameowner")) {
					// When exclude is false, the owner is added only if "owner" or "fullnameowner"
					// was asked for. When exclude is true, listing it removes it. The same rule
					// applies to originator and creator below.
					showOwner = !exclude;
				} else if (field.equals("originator")) {
					showCreator = !exclude;
				}
			}
		}
		// add the real type of the node
		mcontent.put("realtype", realType);
				
		// Return in an object the essential informations
		if (fetchAll || showOwner) {
			mcontent.put("owner", creator);
		}
		if (fetchAll || showCreator ) {
			mcontent.put("creator", (String) mcontent.get("Originator"));	
		}
		return ENODriveObjectFactory.createBusinessObject(_context,mcontent);

	}
	
	
}
