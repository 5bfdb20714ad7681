/*
 * Resolves the URL of one drive file from a request map and exposes it, with the file's extension,
 * through the adaptor's JSON. get reads "physicalid", opens the file node, reads its checkout info
 * and size, then asks the file for its URLs; the first non-empty URL becomes _path. When "open" is
 * TRUE, the file is also added to the recent list in its own update transaction. A trashed file,
 * any caught exception or an empty result makes get return null.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENODownloadAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveFile;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.JsonObjectBuilder;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

class ENODriveFileURL extends X3DENODownloadAdaptor {
	
	/**
	 * Set from the Extension attribute only when the checkout info holds exactly one object id;
	 * otherwise it stays empty, and getJson still emits it.
	 */
	protected String _extension = "";
	
	/**
	 * 
	 * @param context the database context
	 */
	public ENODriveFileURL ( Context context) {
		
		super(context);
	}

	/**
	 * Add JSON to response 
	 */
	@Override
	public JsonObjectBuilder getJson(StringList toInclude, boolean recurse ){

		JsonObjectBuilder job = super.getJson(toInclude, recurse);
		job.add("extension", this._extension);
		return job;
	}
	

	/**
	 * Get the URL of a drive file
	 */
	@SuppressWarnings("unchecked")
	public X3DENOIJsonObj get(Map params)  {
		
		if (!params.containsKey ("physicalid")) return this; // nothing to do
		
		this._path = "";
		
		String pPath = "" ;
		try {
			
			String physicalId = (String) params.get( "physicalid"); 
			String strMXCSUrl = (String) params.get( "MCSurl"); 
			 // check open flag
		    boolean isOpen = "TRUE".equalsIgnoreCase((String) params.get( "open"));
			
			// Get Node Factory 
			IX3DDriveNodeFactory driveNodeFactory = X3DDriveFactoryService.getNodeFactory();
			IX3DDriveFile driveFile = (IX3DDriveFile)driveNodeFactory.getDriveNode ( this._context, 
						IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFILE, physicalId);
			// open
			driveFile.open( this._context);
		    
			if (driveFile.isTrashed(this._context)) return null;
			
			Map mapVaults = driveFile.getCheckoutInfo(this._context,"");
			
		    String[] objectIdList = (String[]) mapVaults.get("objectids");
		    String[] fileNameList = (String[]) mapVaults.get("filenames");
		    String[] objectFormatList = (String[]) mapVaults.get("formats");
		    // The size comes as a one-element string array; a non-numeric value throws
		    // NumberFormatException, which the outer catch turns into an empty _path.
		    String strSize = ((String[]) mapVaults.get("filesize"))[0];
			// Store download size
			this._checkoutSize = Long.parseLong(strSize);

			// Zero or several object ids give no URL, so _path stays empty and get returns null.
			if ( objectIdList.length==1){
				String strFileName = fileNameList[0];
				String strobjectId = objectIdList[0];
				String strFormat = objectFormatList[0];
				
				this._extension = driveFile.getInfo(this._context, "attribute[Extension]");

				// get file URLs
				String[] strFileURL= driveFile.getFileURLs(this._context,strobjectId,strFormat,strFileName,strMXCSUrl);
				if ( null != strFileURL && strFileURL.length>0 ) {
					pPath = strFileURL[0];
					_trace.debug("fileURL  : "+pPath);
					if ((pPath != null) && (pPath.length() > 0)) {
						_path=pPath;
						// Add to recent list
						if ( isOpen) {
							// If adding to the recent list fails, this transaction is aborted and
							// the exception rethrown; the outer catch then clears _path, so no URL
							// is returned even though one was found.
							this._context.start(true);
							try {
								ENODriveServices.addToRecent(this._context,driveFile,this._context.getUser(),IX3DDriveConstants.EX3DDRIVE_INTERACTION.OPENED);
								this._context.commit();
							} catch (Exception ex) {
								this._context.abort();
								throw ex;
							}
						}
						
					} else {
						this._path = "";
					}
				} else {
					this._path = "";
				}
			} else {
				
				this._path = "";
			}
		} catch (Exception e) {
			
			this._path = "";
		} 
		 
		if ( null != _path && !"".equals(_path) ) {
			return this;
		}
		return null;
	}
	

}
