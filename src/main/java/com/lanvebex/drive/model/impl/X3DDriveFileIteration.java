package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFileIteration;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDefaultPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 3DDrive file iteration object manager.<br>
 *
 */
class X3DDriveFileIteration extends X3DDriveNode implements IX3DDriveFileIteration {

	private static XLogger     _log    = XLoggerFactory.getXLogger(X3DDriveFileIteration.class);

	/**
	 * Constructor
	 * @param physicalId
	 * @throws Exception
	 */
	public X3DDriveFileIteration(String physicalId) throws Exception {
		super(physicalId);
	}

	/**
	 * Creates new file iteration object
	 *
	 * @param context context of MQL
	 * @param physicalFileId Physical id of the real file  
	 * @param indexOfIteration Number of the new iteration
	 * @return physical id of the new iteration object
	 */
	@Override
	public String create(Context context, String physicalFileId, int indexOfIteration) throws MatrixException {
		_log.entry();
		String docId = "";
		try {

			// create iteration Object as a copy of the file
			String name = physicalFileId+ "_" + getUniqueName(context);

			// The iteration is a copy of the file at revision "0", and the new physical id is read
			// back from the dump output.
			docId = MQLCommand.exec(context, "copy bus $1 to $2 $3 policy $4 select $5 dump $6", new String[]{physicalFileId, name, "0", "Drive File Iteration", "physicalid", "|"});

			String doc_interface = "ItfDriveFileIteration";
			String doc_strIteration = "Iteration";
			String doc_strIterationMaster = "Iteration Master";
			// The interface records the master file id and the index, which the getters below read
			// back.
			MQLCommand.exec(context, "mod bus $1 add interface $2 $3 $4 $5 $6", new String[]{docId, doc_interface, doc_strIterationMaster, physicalFileId, doc_strIteration, Integer.toString(indexOfIteration)});
			// Access to the iteration is granted through ownership by the master file.
			MQLCommand.exec(context, "mod bus $1 add ownership bus $2 as $3", new String[]{docId, physicalFileId, "all"});
			// The link points from the iteration to the file, matching the expansion from the file
			// side.
			MQLCommand.exec(context, "connect bus $1 rel $2 to $3", new String[]{docId, "Drive Iteration", physicalFileId});

			_log.exit(docId);
		}
		catch (MatrixException me) {
			_log.error("Creation of file has failed", me);
			throw me;
		}
		return docId;
	}

	/**
	 * Delete current
	 *
	 * @param context
	 * @param parentFolder parent folder
	 * @throws MatrixException
	 */
	@Override
	public void delete(Context context, IX3DDriveFolder parentFolder) throws MatrixException
	{
		// Only this object is removed. The master file and its other iterations are not touched.
		_domainObject.remove(context, false);
	}

	/**
	 * Get LOCK => true/false 
	 * Get FILENAMES => file title 
	 * Get OBJECTIDS => object id 
	 * Get FORMATS => generic 
	 * Get PATHS
	 * @param context matrix context
	 * @param path remote path where to store the file to checkout
	 * @return file information for checkout
	 */
	@Override
	public Map getCheckoutInfo(Context context, String path) {
		// Same layout as the file checkout info, but without file size; null is returned if the
		// info cannot be read.
		Map map = new HashMap();
		String fileFullname = "";
		String objectId = "";
		StringList selectList = new StringList(2);
		selectList.add("id");
		selectList.add(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
		try {
			Map info = getInfo(context, selectList);
			fileFullname = (String)info.get(DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE));
			objectId = (String)info.get("id"); 
		} catch (FrameworkException fe) {
			return null;
		}
		
		map.put("filenames", new String[] {
				fileFullname
		});
		map.put("objectids", new String[] {
				objectId
		});
		map.put("formats", new String[] {
				FORMAT_GENERIC
		});
		map.put("paths", new String[] {
				path
		});
		map.put("locks", new String[] {
				"false"
		});
		return map;
	}

	/**
	 * Get a unique name for the Object ID
	 * @param context
	 * @return unique name
	 */
	@Override
	public String getUniqueName(Context context) {
		return _domainObject.getUniqueName("", 24);
	}

	/**
	 * Gets the URLs of a file of a business object
	 * @param context
	 * @param businessObjectPhysicalId
	 * @param format
	 * @param fileName
	 * @param temporaryPath
	 * @return file URLs
	 * @throws Exception
	 */
	public String[] getFileURLs(Context context, String businessObjectPhysicalId, String format, String fileName, String temporaryPath) throws Exception {

		BusinessObjectProxy businessObjectProxy = new BusinessObjectProxy(businessObjectPhysicalId, format, fileName, false, false);
		ArrayList<BusinessObjectProxy> businessObjectProxies = new ArrayList<BusinessObjectProxy>();
		businessObjectProxies.add(businessObjectProxy);
		return FileURL.getFileURLs(context, temporaryPath, businessObjectProxies, new FileURLDefaultPolicy());
	}

	/**
	 * Get index of the current iteration
	 * @param context
	 * @return index of the current iteration
	 */
	public int getIterationIndex(Context context) {
		int index = 0;
		try {
			// A missing or non-numeric Iteration attribute is logged and yields 0.
			index = Integer.parseInt(getInfo(context, "attribute[Iteration]"));
		} catch (Exception e) {
			_log.error("", e);
		}
		return index;
	}

	/**
	 * Get the id of the file this iteration belongs to
	 * @param context
	 * @return master id, or null on failure
	 */
	public String getMasterId(Context context) { 
		String masterId = null;
		try {
			// Reads the master id stored on the interface at creation; returns null if the read
			// fails.
			masterId = getInfo(context, "attribute[Iteration Master]");
		} catch (FrameworkException e) {
			_log.error("", e);
		}
		return masterId;
	}
}
