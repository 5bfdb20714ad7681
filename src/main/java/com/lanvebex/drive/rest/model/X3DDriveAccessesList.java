/*
 * Builds one page of the sharing accesses of a drive content for a REST response, and can also add
 * accesses in bulk. get reads the request parameters from a map and passes them to getAllAccesses.
 * That method expands the content's "Sharing Access" relationships to persons and group proxies,
 * filtered by clauses built from the filteron/filter pairs. It turns each member into a map, sorts
 * the maps, slices out the requested page and wraps each row in an X3DDriveAccess held in
 * _accesses. getJson then writes those rows with the total and page counts, so get must run first
 * for any items to appear.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOCSSortServices;
import com.lanvebex.enocommon.services.ENOCommonUserWrapper;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * List of X3DDriveAccess
 * 
 */

public class X3DDriveAccessesList extends X3DENORestListAdaptor {

	// The list of accesses
	private List<X3DDriveAccess> _accesses = new ArrayList<X3DDriveAccess>();
	// Pagination attributes
	private int _totalCount = 0;
	/**
	 * Page count for the current limit: 1 when limit is 0, and left at 0 when a non-zero limit
	 * finds no accesses.
	 */
	private int _totalPage = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public X3DDriveAccessesList(Context context) {
		super(context);
	}

	/**
	 * Creates the json for the collection.
	 */
	public JsonObjectBuilder getJson(StringList selects, boolean withActions) {
		// Writes one entry per access loaded by the last get, plus the total before pagination and
		// the page count.
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder items = Json.createArrayBuilder();
		for (X3DDriveAccess children : _accesses) {
			items.add(children.getJson(selects, withActions));
		}
		json.add("items", items);
		json.add("total", _totalCount);
		json.add("nbPages", _totalPage);
		return json;
	}

	/**
	 * Get all accesses of the content with the parameters in the map
	 */
	public X3DENOIJsonObj get(Map info) {
		String physicalid = null;

		String fields = "";
		// A limit of 0 disables paging, so getAllAccesses returns every access on a single page.
		short limit = 0;
		int page = 0;
		boolean reverse = false;
		// By default rows sort on the "sort" map key, which holds "Last First" for persons and the
		// Title attribute for groups.
		String sort = "sort";
		String parentid = "";

		boolean withActions = false;
		HttpServletRequest request = null;
		String filteron = null;
		String filter = null;
		for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) info.entrySet()) {
			String key = entry.getKey();
			if ("bo.physicalid".equals(key)) {
				physicalid = (String) entry.getValue();
			} else if ("fields".equals(key)) {
				fields = (String) entry.getValue();

			} else if ("limit".equals(key)) {
				String slimit = (String) entry.getValue();
				// A non-numeric value throws NumberFormatException out of get before any search
				// runs.
				limit = new Integer(Integer.parseInt(slimit)).shortValue();
			} else if ("page".equals(key)) {
				String spage = (String) entry.getValue();
				// Pages are zero-based: page 0 is the first slice of limit rows.
				page = new Integer(Integer.parseInt(spage)).intValue();
			} else if ("sort".equals(key)) {
				sort = (String) entry.getValue();
				// The first character is a direction flag and the rest is the key: "atitle" sets
				// reverse to true and sorts on "title", while any other first character leaves
				// reverse false.
				if (sort.length() > 0) {
					String sorder = sort.substring(0, 1);
					reverse = "a".equals(sorder);
					sort = sort.substring(1);
				}
			} else if ("withactions".equals(key)) {
				String bWithActions = (String) entry.getValue();
				withActions = "TRUE".equalsIgnoreCase(bWithActions);
			} else if ("request".equals(key)) {
				request = (HttpServletRequest) entry.getValue();
			}

			else if ("filteron".equals(key)) {
				filteron = (String) entry.getValue();
			}

			else if ("filter".equals(key)) {
				filter = (String) entry.getValue();
			}
		}
		// Without a content id, get returns null and does no search.
		if (null == physicalid || physicalid.isEmpty()) {
			return null;
		}
		// do the search and construct the accesses list
		getAllAccesses(request, physicalid, parentid, limit, page, sort, reverse, fields, withActions, filteron, filter);
		return this;
	}

	private void getAllAccesses(HttpServletRequest request, String physicalid, String orgId, int limit, int page, String sort, boolean reverse,
			String fields, boolean withActions, String filteron, String filter) {

		boolean isNoFields = false;
		boolean getUserPicture = false;

		// When no fields are given, or a field name contains "picture" (for example
		// "user_picture"), each row later receives the user wrapper.
		if (fields.isEmpty() || fields.equals("")) { // no fields provided
			isNoFields = true;
		} else {
			String[] arrFields = fields.split(",");
			for (String field : arrFields) {
				if (field.contains("picture")) {
					getUserPicture = true;
				}
			}
		}

		// add filtering
		String wherecode = "";
		String relwhere = "";

		// filteron and filter are parallel comma lists: "type,title" with "Group,smith" pairs type
		// with Group and title with smith. Lists of unequal length drop all filtering, and pairs
		// with an empty side are skipped.
		if (null != filteron && null != filter) {
			String[] filterKeys = filteron.split(",");
			String[] filterValues = filter.split(",");
			if (filterKeys.length == filterValues.length) {
				for (int kk = 0; kk < filterKeys.length; kk++) {
					String key = filterKeys[kk];
					String value = filterValues[kk];
					if (key.isEmpty() || value.isEmpty()) {
						continue;
					} else if ("accessright".equalsIgnoreCase(key)) {

						String rightName = accessRightName(value);
						// Only "share", "read_edit" or an EAccessRight name (any case) is used,
						// and any other value is ignored.
						if (!"share".equalsIgnoreCase(value) && !"read_edit".equalsIgnoreCase(value) && null == rightName) {
							continue;
						}
						// The access filter is applied to the relationship's Access attribute:
						// "share" matches read_share or edit_share, and "read_edit" matches read
						// or edit.
						relwhere = (relwhere.isEmpty() ? "" : " && ") + "(";
						if ("share".equalsIgnoreCase(value)) {
							relwhere = relwhere + "attribute[Access]==" + EAccessRight.read_share.name() + " || " + "attribute[Access]==" + EAccessRight.edit_share.name();
						} else if ("read_edit".equalsIgnoreCase(value)) {
							relwhere = relwhere + "attribute[Access]==" + EAccessRight.read.name() + " || " + "attribute[Access]==" + EAccessRight.edit.name();
						} else {
							relwhere = relwhere + "attribute[Access]==" + rightName;
						}
						relwhere = relwhere + ")";

					} else if ("title".equalsIgnoreCase(key)) {
						// Object clauses are joined with && so that every given filter must match.
						wherecode = wherecode + (wherecode.isEmpty() ? "" : " && ") + ENOModelCommonServices.getWhereClauseNameOnUser(value);
					} else if ("type".equalsIgnoreCase(key)) {
						// "Person" is matched in any case, but "Group" only exactly, and it covers
						// both Group Proxy and Group types; other type values add no clause.
						if (DomainConstants.TYPE_PERSON.equalsIgnoreCase(value)) {
							wherecode = wherecode + (wherecode.isEmpty() ? "" : " && ") + "(type=='" + DomainConstants.TYPE_PERSON + "')";
						} else if ("Group".equals(value)) {
							wherecode = wherecode + (wherecode.isEmpty() ? "" : " && ") + "(type=='Group Proxy' || type=='Group')";
						}
					}
				}
			}
		}
		_trace.info("Where clause is: {}", wherecode);
		// A transaction is started, and later committed or aborted, only when none is already
		// active, so a caller's transaction is left to the caller.
		boolean startedHere = !_context.isTransactionActive();
		try {
			// get all the accesses of the content
			if (startedHere) {
				_context.start(false);
			}
			// The guest's physical id is fetched so the guest can be left out of the list.
			String guest = ENODriveServices.getGuestPhysicalID(_context);
			IX3DDriveNode isocontent = X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, physicalid);
			isocontent.open(_context);
			// Ownership and the calculated right are read once here and then reused for the action
			// flags of every row.
			boolean currentIsOwner = _context.getUser().equalsIgnoreCase(isocontent.getInfo(_context, "owner"));
			EAccessRight accessright = ENODriveServices.getCalculatedAccessRight(_context, isocontent);
			isocontent.close(_context);
			ENOCommonUserWrapper userwrapper = new ENOCommonUserWrapper(_context, request, _context.getTenant());
			// Person rows need name, first and last name and email, while group rows need Group
			// URI and Title, so both sets of selects are requested.
			StringList objectSelects = new StringList();
			StringList relationshipSelects = new StringList();
			relationshipSelects.add("attribute[Access]");
			objectSelects.add("type");
			objectSelects.add("name");
			objectSelects.add("attribute[First Name]");
			objectSelects.add("attribute[Last Name]");
			objectSelects.add("attribute[Email Address]");
			objectSelects.add("attribute[Group URI]");
			objectSelects.add("physicalid");
			objectSelects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objectSelects.add("from[Group Member].to.name");
			// The expansion goes one level over "Sharing Access" to Person and Group Proxy
			// objects, with wherecode applied to the objects and relwhere to the relationships.
			_trace.debug("getExpansionIterator - begin");
			// get the members
			ExpansionIterator childrenIterator = isocontent.getExpansionIterator(_context, "Sharing Access",
					DomainConstants.TYPE_PERSON + "," + "Group Proxy", objectSelects, relationshipSelects, false, true, (short) 1, wherecode, relwhere, (short) 0, (short) 0);
			_trace.debug("getExpansionIterator - end");
			MapList allmembers = new MapList();
			while (childrenIterator.hasNext()) {
				// for each member
				String memberid = "";
				// Each item is the relationship, whose target is the member object.
				RelationshipWithSelect relWithSel = (RelationshipWithSelect) (Object) childrenIterator.next();
				BusinessObjectWithSelect boWithSel = relWithSel.getTarget();
				memberid = boWithSel.getSelectData("physicalid");

				// The guest is skipped, so it never appears in the items or counts toward the
				// total.
				if(!memberid.equals(guest)) {
					String type = boWithSel.getSelectData("type");
					// The Access value must match an EAccessRight name exactly, otherwise valueOf
					// throws IllegalArgumentException, which the MatrixException handler below
					// does not catch.
					EAccessRight accessRight = EAccessRight.valueOf(relWithSel.getSelectData("attribute[Access]"));
					// create a map containing all the necessary information for the JSON
					Map member = new HashMap();
					member.put("physicalid", memberid);
					member.put("type", type);
					member.put("accessright", accessRight);
					if (DomainConstants.TYPE_PERSON.equals(type)) {
						String personName = boWithSel.getSelectData("name");
						String firstName = boWithSel.getSelectData("attribute[First Name]");
						String lastName = boWithSel.getSelectData("attribute[Last Name]");
						String email = boWithSel.getSelectData("attribute[Email Address]");
						member.put("id", personName);
						// For first "Ada" and last "Lovelace", the title is "Ada Lovelace", the
						// sort key is "Lovelace Ada", and the id stays the login name.
						personName = firstName + " " + lastName;
						String sortName = lastName + " " + firstName;
						member.put("title", personName);
						member.put("sort", sortName);
						member.put("email", email);
					} else if ("Group Proxy".equals(type) || "Group".equals(type)) {
						String groupName = boWithSel.getSelectData("attribute[Group URI]");
						String commonTitle = boWithSel.getSelectData(DomainConstants.SELECT_ATTRIBUTE_TITLE);
						member.put("id", groupName);
						// Groups get a null title and -1 members here, and they sort on their
						// Title attribute.
						member.put("title", null);
						member.put("sort", commonTitle);
						member.put("members", -1L);
					}
					allmembers.add(member);
				}
			}

			// close the iterator
			childrenIterator.close();
			_trace.debug("getExpansionIterator - close");
			if (startedHere) {
				// The commit happens before sorting, because everything after this point works
				// only on the in-memory maps.
				_context.commit();
			}
			_trace.debug("Starting sort of {} Accesses", allmembers.size());
			String ssort = sort;
			// An empty sort or "title" is mapped to the "sort" key, so persons order by last name.
			if ("".equals(ssort) || "title".equals(ssort)) {
				ssort = "sort";
			}
			MapList accessList = ENOCSSortServices.sortMapList(allmembers, ssort, reverse);
			_trace.debug("Ending sort of Accesses");
			_totalCount = accessList.size();
			// pagination
			int start = 0;
			int end = 0;

			if (limit == 0) {
				end = _totalCount;
				_totalPage = 1;
			} else if (_totalCount > 0) {
				// With limit 10, page 2 and 25 accesses, start is 20 and end is 30, clipped to 25,
				// and the page count is (24/10)+1 = 3. Page 5 clips both ends to 25, which gives
				// an empty page.
				start = limit * (page);
				end = limit * (page + 1);
				start = _totalCount < start ? _totalCount : start;
				end = _totalCount < end ? _totalCount : end;
				_totalPage = ((_totalCount - 1) / limit) + 1;
			}
			// populate the paginated list with the retrieved accesses according to
			// the fields
			boolean gotoFactory = isNoFields;
			if (gotoFactory || getUserPicture) {
				gotoFactory = true;
			}
			for (int i = start; i < end; i++) {
				Map map = (Map) accessList.get(i);
				if (gotoFactory) {
					map.put("user_wrapper", userwrapper);
				}
				/////////////////////////////////////////////
				// create a Drive Access instance and populate it
				/////////////////////////////////////////////
				X3DDriveAccess gm = new X3DDriveAccess(_context);
				// Each row map, including the optional user wrapper, fills a fresh X3DDriveAccess.
				gm.setInformations(map);
				/////////////////////////////////////////////
				// Get Actions or not
				/////////////////////////////////////////////
				if (withActions)
					gm.getActions(accessright, currentIsOwner);
				_accesses.add(gm);
			}
			allmembers.clear();
			accessList.clear();
		} catch (MatrixException e) {
			// The method aborts only a transaction it started itself, then rethrows the error as
			// IllegalStateException.
			e.printStackTrace();
			try {
				if (startedHere) {
					_context.abort();
				}
			} catch (MatrixException e1) {
				e1.printStackTrace();
			}
			throw new IllegalStateException(e);
		}
		_trace.debug("GetMembers end");
	}

	/**
	 * Returns the accesses of the current page, as loaded by get.
	 */
	List<X3DDriveAccess> getAccesses() {
		// Returns the field itself, so any change the caller makes also shows in getJson.
		return _accesses;
	}

	/**
	 * Matches regardless of case and returns the constant's own spelling, for example "READ_SHARE"
	 * gives "read_share"; it returns null when no constant matches.
	 */
	private static String accessRightName(String value) {
		for (EAccessRight right : EAccessRight.values()) {
			if (right.name().equalsIgnoreCase(value)) {
				return right.name();
			}
		}
		return null;
	}

	/**
	 * Adds each comma-separated id by reusing the same map with its "physicalid" replaced. Returns
	 * the ids whose add threw MatrixException, and the others count as succeeded.
	 */
	public JsonObject addAllAccesses(String sids, Map map) {
		// The caller's map is changed in place, so after the call its "physicalid" holds the last
		// id. Exceptions other than MatrixException stop the loop and propagate.
		String[] ids = sids.split(",");
		JsonArrayBuilder jsonarr = Json.createArrayBuilder();
		for (String id : ids) {
			try {
				X3DDriveAccess gm = new X3DDriveAccess(_context);
				map.put("physicalid", id);
				gm.add(map);
			} catch (MatrixException e) {
				jsonarr.add(id);
			}
		}
		return Json.createObjectBuilder().add("failedIds", jsonarr).build();
	}

}
