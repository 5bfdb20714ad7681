/*
 * Adds or removes many Drive items in the user's favorite folder in one call, taking a
 * comma-separated list of physical ids. addAll and removeAll first resolve each id to a drive node
 * outside any transaction and set aside those with no node as failures. They then toggle every
 * resolved id inside one update transaction, which they start and commit only when no transaction
 * was already active. Failed ids are reported as a JSON object under failedIds: in a map entry for
 * addAll and as the only element of the returned list for removeAll. No item data is read back and
 * no notification is sent.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The class X3DDriveFavoriteItems defines methods to access Drive favorite items.
 */

public class X3DDriveFavoriteItems {

	/** The context. */
	protected Context _context = null;

	/** The logger. */
	protected static XLogger _log = XLoggerFactory.getXLogger(X3DDriveFavoriteItems.class);

	/**
	 * Instantiates a new X3DDriveFavoriteItems object.
	 *
	 * @param context the context
	 */
	public X3DDriveFavoriteItems(Context context ) {
		// The context is shared by every call and carries the transaction state that both batch
		// methods test.
		_context = context;
	}

	/**
	 * Add All.
	 *
	 * @param param the param
	 * @return map the failed ids objects
	 * @throws MatrixException the matrix exception
	 */
	public Map addAll(Map param) throws MatrixException{
		_log.debug("Add Favorite Item");
		Map objects = new HashMap();
		// Without physicalid the method returns an empty map, meaning nothing failed.
		if (!param.containsKey("physicalid")) return objects;

		String ids = (String)param.get("physicalid");
		// Ids are split on commas only, so "a,b" yields the two ids a and b, and any spaces stay
		// part of an id.
		StringList listid = new StringList(ids.split(","));
		String user = "WEBAPP";
		if (param.containsKey("lastmodifier")) {
			user = (String)param.get("lastmodifier");
		}
		StringList failedIds = new StringList();
		String titles = null;
		String boID=null;
		
		IX3DDriveNode driveNode = null;
		IX3DDriveFavoriteNode fav = null;
		Map nodeParams=new HashMap();
		Object json = null;
		boolean tpush = false;
		
		IX3DDriveNodeFactory nodefactory =  X3DDriveFactoryService.getNodeFactory();
		// Ownership of the transaction is decided once, before the lookup loop, and governs the
		// start, commit and abort below.
		tpush = !_context.isTransactionActive();
		
		StringList validIds = new StringList();
		// This pass only checks that the factory returns a node for each id; the nodes are fetched
		// again inside the transaction.
		for(String id : listid) {
			driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, id);
			if (driveNode == null) {
				failedIds.add(id);
			}else{
				validIds.add(id);
			}
		}
		try {
			if (tpush) {
				_context.start(true);
			}
			if (!validIds.isEmpty() || null != validIds) {
				for (int t=0;t<validIds.size();t++) {
					// Any failure for one id is wrapped in a MatrixException and ends the loop,
					// and the outer handler then aborts an owned transaction and rethrows, so the
					// whole batch fails rather than skipping that id.
					try {
						_log.debug("ADD Favorite Item: GET Favorite FOLDER");
						String id = validIds.get(t);
						fav = ENODriveServices.getFavoriteFolder(_context);
						driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, id);
						driveNode.open(_context);
						nodeParams.put("DriveNode", driveNode);
						driveNode.addToFavorite(_context, fav);
						fav.close(_context);
						driveNode.close(_context);
						driveNode.open(_context);
						StringList users = new StringList();
						users.add(_context.getUser());
						}catch(Exception e) {
							_log.error("adding item failed from the transaction", e);
							throw new MatrixException(e);
						}			
					}
				}
			if (tpush) {
				_context.commit();
				tpush = false;
				}
			// All failed ids are joined into one string placed as a single array element, so ids x
			// and y with no node produce {"failedIds":["x,y"]}; the map gets a failed entry only
			// when at least one id failed.
			if (!failedIds.isEmpty()) {
				titles = String.join(",", failedIds);
				json = Json.createObjectBuilder().add("failedIds", Json.createArrayBuilder().add(titles).build()).build();
				objects.put("failed", json.toString());
				}
			}catch(XDriveConflictException e) {
				if (tpush) {
					ENODriveServices.abortTransaction(_context);
				}
				_log.error("Favoriting item Failed", e);
			}catch(Exception e) {
				if (tpush) {
					ENODriveServices.abortTransaction(_context);
				}
				_log.error("Favoriting item Failed", e);
				throw new MatrixException(e);
				}
		return objects;
	}

	/**
	 * Remove All.
	 *
	 * @param param the param
	 * @return the failed ids objects
	 * @throws MatrixException the matrix exception
	 */
	public StringList removeAll(Map param) throws MatrixException{
		StringList failedIds = new StringList();
		// Without physicalid an empty list is returned, meaning nothing failed.
		if (!param.containsKey("physicalid")) return failedIds.copyOf();

		String ids = (String)param.get("physicalid");
		StringList listid = new StringList(ids.split(","));
		_log.debug("REMOVE FAVORITE ITEM");
		
		String user = "WEBAPP";
		if (param.containsKey("lastmodifier")) {
			user = (String)param.get("lastmodifier");
		}
		
		String titles = null;
		IX3DDriveFavoriteNode fav = null;
		IX3DDriveNode driveNode = null;
		Object json = null;
		Map nodeParams=new HashMap();
		
		IX3DDriveNodeFactory nodefactory =  X3DDriveFactoryService.getNodeFactory();
		
		boolean tpush = !_context.isTransactionActive();
		StringList validIds = new StringList();;
		for(String id : listid) {
			driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, id);
			if (driveNode == null) {
				failedIds.add(id);
			}else{
				validIds.add(id);
				
			}
		}

		try {
			if (tpush) {
				_context.start(true);
			}
			if (!validIds.isEmpty() || null != validIds) {
				for (int t=0;t<validIds.size();t++) {
					try {
						String id = validIds.get(t);
						fav = ENODriveServices.getFavoriteFolder(_context);
						driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, id);
						driveNode.open(_context);
						nodeParams.put("DriveNode", driveNode);
						driveNode.removeFromFavorite(_context, fav);
						fav.close(_context);
						driveNode.close(_context);
						driveNode.open(_context);						
						StringList users = new StringList();
						users.add(_context.getUser());
					}catch(Exception e) {
						_log.error("Remove failed, unknow reason", e);
						throw new MatrixException(e);
					}
				}
			}
			// Clearing tpush after the commit stops the finally block from aborting committed
			// work; tpush stays true only when an owned transaction ended before the commit.
			if (tpush) {
				_context.commit();
				tpush = false;
			}
			if (!failedIds.isEmpty()) {
				titles = String.join(",", failedIds);
				json = Json.createObjectBuilder().add("failedIds", Json.createArrayBuilder().add(titles).build()).build();
				// The raw ids are replaced by one JSON string, so the caller receives either an
				// empty list or a single element such as {"failedIds":["x,y"]}.
				failedIds.clear();
				failedIds.add(json.toString());
			}
		}catch (XDriveConflictException e) {
			if (tpush) {
				ENODriveServices.abortTransaction(_context);
			}
		}catch (Exception e) {
			_log.error("Remove from favorite - Exception",e);
			if (tpush) {
				ENODriveServices.abortTransaction(_context);
			}
			throw new MatrixException(e);
		}finally {
			if (tpush) {
				ENODriveServices.abortTransaction(_context);
			}
		}
		return failedIds;
	}
}
