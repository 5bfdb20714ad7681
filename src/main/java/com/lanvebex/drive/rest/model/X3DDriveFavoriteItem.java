/*
 * Reads and changes the favorite state of a single Drive item for the REST layer. get appends file
 * name, size, checksum and trashed-parent selects before delegating to the parent adaptor, and
 * setInformations reads those same keys back through getFile to fill the MIME type, size and
 * checksum. add and remove follow one pattern: start an update transaction only when none is
 * active, fetch the user's favorite folder, open the item's drive node, link or unlink it, and
 * commit. They then reopen the node, call get again and send a system notification to the current
 * user.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.XDriveConflictException;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.servlet.ServletUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * The class X3DDriveFavoriteItem defines methods to access Drive favorite items.
 */

public class X3DDriveFavoriteItem extends ENODriveBOAdaptor {

	public X3DDriveFavoriteItem(Context context) {
		super(context);
	}

	@Override
	public X3DENOIJsonObj get(Map param) {
		StringList selects = null;
		if (param.containsKey("selects")){
			// A caller-supplied list is used as is, so the four selects below are appended to the
			// caller's own StringList object rather than to a new one.
			selects = (StringList)param.get("selects");
		}else {
			selects = new StringList();
		}
		selects.add("format[generic].file.name");
		selects.add("format[generic].file.size");
		selects.add("format[generic].file.checksum");
		selects.add("from[Trashed Content].attribute[ParentPID]");
		// The list is written back so the parent get, which receives this same map, sees the added
		// selects.
		param.put("selects",selects);
		// A null result from the parent makes this method return null; otherwise it returns the
		// adaptor itself.
		if (null == super.get(param))return null;
		return this;
	}

	/**
	 * Also reads back the file selects that get adds.
	 */
	@Override
	public void setInformations(Map param) {
		super.setInformations(param);
		getFile(param);
	}

	private void getFile(Map temp) {
		// Only a DriveFile with both name and size present gets file details, and a DriveFolder
		// gets a fixed folder MIME type; any other type leaves these fields untouched.
		if ("DriveFile".equals(_type) && temp.containsKey("format[generic].file.name") && temp.containsKey("format[generic].file.size")) {
			String name = (String)temp.get("format[generic].file.name");
			String size = (String)temp.get("format[generic].file.size");
			if (temp.containsKey("format[generic].file.checksum")) {
				_hashmd5 = (String)temp.get("format[generic].file.checksum");
			}
			// The MIME type is derived from the file name, and application/bo is used when that
			// yields null.
			_mimeType = ServletUtil.getMimeType(name);
			if (null == _mimeType) {
				_mimeType = "application/bo";
			}
			try {
				// A size that is not a number, or a null value, gives -1 instead of an exception;
				// for example "2048" gives 2048 and "abc" gives -1.
				_size = Long.parseLong(size);
			}catch(NumberFormatException e) {
				_size = -1;
			}
		}else if ("DriveFolder".equals(_type)) {
			_mimeType = "application/folder";
		}
	}

	public String add(Map param) throws MatrixException{
		_log.debug("Add Favorite Item");

		// An id already set on the object is kept and physicalid is read only when that id is null
		// or empty; with neither, the method returns null before touching the database.
		if (null == _id || "".equals(_id)) {
			if (!param.containsKey("physicalid"))return null;
			_id = (String)param.get("physicalid");
		}

		// WEBAPP is recorded as the last modifier unless the request names one.
		String user = "WEBAPP";
		if (param.containsKey("lastmodifier")) {
			user = (String)param.get("lastmodifier");
		}

		IX3DDriveNodeFactory nodefactory =  X3DDriveFactoryService.getNodeFactory();

		String boId = "";
		boolean tpush = false;
		try {
			// Starts an update transaction only when none is active, and commits or aborts only
			// a transaction it started, so an outer transaction opened by the caller is left alone.
			tpush = !_context.isTransactionActive();
			if (tpush) {
				_context.start(true);
			}
			_log.debug("ADD Favorite Item: GET Favorite FOLDER");
			IX3DDriveFavoriteNode fav = ENODriveServices.getFavoriteFolder(_context);

			// The node is opened and get is run once before the change, so the adaptor is
			// populated for this item.
			IX3DDriveNode driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			driveNode.open(_context);
			Map nodeParams = new HashMap();
			nodeParams.put("DriveNode", driveNode);
			get(nodeParams);

			driveNode.addToFavorite(_context, fav);
			fav.close(_context);

			// boId is set only after the commit of a transaction this method owns, so it is never
			// returned for a favorite this method left uncommitted.
			if (tpush) _context.commit();
			boId = _id;

			// Closing, reopening and calling get again after the commit makes the adaptor read the
			// node once it is in the favorite folder.
			driveNode.close(_context);
			driveNode.open(_context);
			get(nodeParams);

			StringList users = new StringList();
			users.add(_context.getUser());

			// These fields are set after the second get so the read-back cannot overwrite the
			// requester name or the favorite flag.
			_lastmodifier = user;
			_favorite = true;
			sendSystemNotif(users,null,"favorite");
		}catch(XDriveConflictException e) {
			if (tpush) ENODriveServices.abortTransaction(_context);
			_log.error("Favoriting item Failed", e);
			throw e;
 		}catch(Exception e) {
			if (tpush) ENODriveServices.abortTransaction(_context);
			_log.error("Favoriting item Failed", e);
			throw new MatrixException(e);
		}

		_log.exit(boId);
		_log.info("TO FAVORITE {}", boId);
		return boId;
	}

	/**
	 * Remove.
	 *
	 * @param param the param
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	@Override
	public boolean remove(Map param) throws MatrixException{
		// Unlike add, the id always comes from physicalid and overwrites any id already on the
		// object; a request without it returns false.
		if (!param.containsKey("physicalid")) return false;
		_log.debug("REMOVE FAVORITE ITEM");
		_id = (String)param.get("physicalid");

		String user = "WEBAPP";
		if (param.containsKey("lastmodifier")) {
			user = (String)param.get("lastmodifier");
		}
		IX3DDriveNodeFactory	nodefactory = null;

		boolean tpush = false;
		try {
			nodefactory = X3DDriveFactoryService.getNodeFactory();

			tpush = !_context.isTransactionActive();
			if (tpush) _context.start(true);

			IX3DDriveFavoriteNode fav = ENODriveServices.getFavoriteFolder(_context);
			IX3DDriveNode driveNode = nodefactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, _id);
			driveNode.open(_context);

			Map nodeParams = new HashMap();
			nodeParams.put("DriveNode", driveNode);
			get(nodeParams);

			driveNode.removeFromFavorite(_context, fav);
			fav.close(_context);
			// Clearing tpush after the commit keeps the finally block from aborting committed
			// work; if anything fails before this point, the finally block aborts the transaction
			// this method opened.
			if (tpush) {
				_context.commit();
				tpush = false;
			}

			driveNode.close(_context);
			driveNode.open(_context);
			get(nodeParams);

			StringList users = new StringList();
			users.add(_context.getUser());
			_lastmodifier = user;
			_favorite = false;

			sendSystemNotif(users,null,"unfavorite");

			return true;
		}catch (XDriveConflictException e) {
			throw e;
		}catch (Exception e) {
			_log.error("Remove from favorite - Exception",e);
			return false;
		}finally {
			if (tpush) ENODriveServices.abortTransaction(_context);
		}
	}


	/**
	 * Edit.
	 *
	 * @param param the param
	 * @return true, if successful
	 * @throws MatrixException the matrix exception
	 */
	public boolean edit(Map param) throws MatrixException{
		// Always returns false without reading param.
		return false;
	}

}
