package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * List of the folders above an object that are shared, each with its accesses, which the object
 * inherits.
 */
public class X3DDriveInheritedAccessesList extends X3DENORestListAdaptor {

	/**
	 * Filters read from the request, passed on to the accesses list of each folder.
	 */
	private static final String[] FILTERS = { "type", "title", "accessright" };

	// The shared folders of the current page, the nearest first
	private List<X3DDriveInheritedAccesses> _inheritedAccesses = new ArrayList<X3DDriveInheritedAccesses>();
	// Pagination attributes
	private int _totalCount = 0;
	private int _totalPage = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public X3DDriveInheritedAccessesList(Context context) {
		super(context);
	}

	/**
	 * Creates the json for the collection.
	 */
	public JsonObjectBuilder getJson(StringList selects, boolean withActions) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder items = Json.createArrayBuilder();
		for (X3DDriveInheritedAccesses folder : _inheritedAccesses) {
			items.add(folder.getJson(selects, withActions));
		}
		json.add("items", items);
		json.add("total", _totalCount);
		json.add("nbPages", _totalPage);
		return json;
	}

	/**
	 * Gets the shared folders above the object bo.physicalid, paged by limit and page; the
	 * accesses of each folder are filtered by type, title and accessright and sorted by sort.
	 * 
	 * @return this, or null when the object is not found
	 */
	public X3DENOIJsonObj get(Map info) {
		String physicalid = (String) info.get("bo.physicalid");
		if (null == physicalid || physicalid.isEmpty()) {
			return null;
		}
		// Zero or a missing limit means no paging. A limit above 32767 or a non-numeric limit or
		// page throws NumberFormatException, which is not caught here.
		short limit = Short.parseShort((String) info.getOrDefault("limit", "0"));
		int page = Integer.parseInt((String) info.getOrDefault("page", "0"));

		StringList ids = new StringList();
		StringList titles = new StringList();
		boolean startTransaction = false;
		try {
			startTransaction = !_context.isTransactionActive();
			if (startTransaction) {
				_context.start(false);
			}
			IX3DDriveNode node = X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, physicalid);
			// Returning inside the try still runs the finally block, so a transaction opened here
			// is aborted.
			if (null == node) {
				return null;
			}
			node.open(_context);
			ENODriveServices.getListOfParentIds(_context, node, ids, titles);
		} catch (MatrixException e) {
			_trace.error("Fail to get the parents of " + physicalid, e);
			return null;
		} finally {
			// The accesses lists below run their own transactions
			if (startTransaction) {
				ENODriveServices.abortTransaction(_context);
			}
		}

		String filterOn = "";
		String filter = "";
		for (String key : FILTERS) {
			String value = (String) info.get(key);
			if (null != value && !value.isEmpty()) {
				// For example, type=DriveFile and title=abc give filterOn "type,title" and filter
				// "DriveFile,abc", paired by position.
				filterOn = filterOn + (filterOn.isEmpty() ? "" : ",") + key;
				filter = filter + (filter.isEmpty() ? "" : ",") + value;
			}
		}

		// From the top folder down to the parent of the object, each path ending with the folder
		List<X3DDriveInheritedAccesses> sharedFolders = new ArrayList<X3DDriveInheritedAccesses>();
		String path = "";
		// Each ids.get(i) is titled by titles.get(i - 1), and index 0 is never visited. With three
		// ids, folder 2 is checked first with title 1, then folder 1 with title 0.
		for (int i = ids.size() - 1; i > 0; i--) {
			path = path + titles.get(i - 1) + "/";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("bo.physicalid", ids.get(i));
			params.put("fields", info.getOrDefault("fields", ""));
			params.put("sort", info.getOrDefault("sort", "a"));
			params.put("request", info.get("request"));
			if (!filterOn.isEmpty()) {
				params.put("filteron", filterOn);
				params.put("filter", filter);
			}
			X3DDriveAccessesList accesses = new X3DDriveAccessesList(_context);
			accesses.get(params);
			// Folders with no accesses are dropped, but their titles stay in the path of the
			// folders below them.
			if (!accesses.getAccesses().isEmpty()) {
				Map<String, Object> folder = new HashMap<String, Object>();
				folder.put("Title", titles.get(i - 1));
				folder.put("path", path);
				folder.put("physicalid", ids.get(i));
				folder.put("accesses", accesses.getAccesses());
				X3DDriveInheritedAccesses inherited = new X3DDriveInheritedAccesses(_context);
				inherited.setInformations(folder);
				// Inserting at the front reverses the top-down walk, so the list ends up nearest
				// folder first.
				sharedFolders.add(0, inherited);
			}
		}

		// pagination
		_totalCount = sharedFolders.size();
		int start = 0;
		int end = _totalCount;
		_totalPage = 1;
		if (limit > 0) {
			// With limit 10, page 2 and 25 folders, start is 20, end is 25 and there are 3 pages.
			// A page past the end gives an empty list.
			start = Math.min(_totalCount, limit * page);
			end = Math.min(_totalCount, limit * (page + 1));
			// With a limit, no folders means 0 pages; without a limit the count stays 1.
			_totalPage = (_totalCount > 0) ? ((_totalCount - 1) / limit) + 1 : 0;
		}
		_inheritedAccesses = sharedFolders.subList(start, end);
		return this;
	}
}
