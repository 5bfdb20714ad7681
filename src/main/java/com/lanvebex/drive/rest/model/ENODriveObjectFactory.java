package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENODownloadAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIDownload;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPreview;
import com.lanvebex.enocommon.services.ENOModelCommonServices;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class ENODriveObjectFactory {
	
	/**
	 * Factory implementation to create a specific Drive Business Objects (Document, File, Folder,...)
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIBusinessObject
	 */
	public static X3DENOIBusinessObject createBusinessObject(Context jContext, Map mParameters) {
		X3DENOIBusinessObject newBR = null;
		
		// Resolving the type may write "realtype" back into mParameters, so later calls on the
		// same map skip the lookup.
		String businessType = getType(jContext,mParameters);
		boolean isExpanded = false;
		if (mParameters.containsKey("expand")) {
			// Any value other than "false" in any case, including an empty string, turns expansion
			// on.
			isExpanded = !"FALSE".equalsIgnoreCase((String)mParameters.get("expand"));
		}
		String parentId = "";
		if (mParameters.containsKey("parentid")) {
			parentId = (String) mParameters.get("parentid");
		}

		// The trash check runs before any type test, so a "TRASH" parent wins over every resolved
		// type.
		if ("TRASH".equalsIgnoreCase(parentId)) {
			if (isExpanded) {
				newBR = new X3DDriveTrashedCADItem(jContext);
			} else {
				newBR = new X3DDriveTrashedItem(jContext);
			}
		} else if("DriveRootFolder".equals(businessType)){
			newBR = new ENODriveRootFolder(jContext);
		} else if("DriveFolder".equals(businessType) || "Workspace Vault".equals(businessType)){
			newBR = new ENODriveFolder(jContext);
		} else if("DriveFile".equals(businessType) || "Document".equals(businessType)) {
			// Only the presence of "interaction" counts; its value is never read, and it takes
			// precedence over "expand".
			if (mParameters.containsKey("interaction")) {
				newBR = new X3DDriveRecentFile(jContext);
			} else {
				if(isExpanded) {
					newBR = new ENODriveCAD(jContext);
				}
				else {
					newBR = new ENODriveDocument(jContext);
				}
			}				
		} else {
			// Unknown types, including an empty type when neither "realtype" nor "physicalid" is
			// given, fall back to the default object.
			newBR = new ENODriveDefaultBO(jContext);
		}
		// The null check never fails here because every branch above assigns an object.
		if (newBR != null) {
			newBR.setInformations(mParameters);
		}

		return newBR;
	}

	/**
	 * Factory implementation to create a specific Drive Document Iteration
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIBusinessObject
	 */
	public static X3DENOIBusinessObject createDocumentIteration(Context jContext, Map mParameters) {

		X3DENOIBusinessObject newBR = new ENODriveDocumentIteration(jContext);
		newBR.setInformations(mParameters);

		return newBR;
	}
	/**
	 * Factory implementation to create trashed item
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIBusinessObject
	 */
	public static X3DENOIBusinessObject createTrashItem(Context jContext, Map mParameters) {

		X3DENOIBusinessObject newBR = new X3DDriveTrashedItem(jContext);
		newBR.setInformations(mParameters);

		return newBR;
	}

	/**
	 * Factory implementation to create a specific Download object
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIDownload
	 */
	public static X3DENOIDownload createDownload(Context jContext, Map mParameters) {
		X3DENODownloadAdaptor newBR = null;		

		String bExpand = "false";
		if(mParameters.containsKey("expand")) {
			bExpand = (String) mParameters.get("expand");
		}
		// A multi-object download is chosen from "ids" alone, and the type is not resolved in that
		// case.
		if (mParameters.containsKey("ids")) {
			newBR = new ENODriveDownloadMultiple(jContext);
		} else {
			// Type matching here ignores case, unlike createBusinessObject and createThumbnail,
			// which match exactly.
			String businessType = getType(jContext,mParameters);
			if("DriveFolder".equalsIgnoreCase(businessType) ||
					"Workspace Vault".equalsIgnoreCase(businessType) ||
					"DriveRootFolder".equalsIgnoreCase(businessType)) {
				newBR = new ENODriveDownloadFolder(jContext);
			}else if("DriveFile".equalsIgnoreCase(businessType) || "Document".equalsIgnoreCase(businessType)) {
				// An explicit "expand" key whose value is null also selects the CAD download,
				// since only a "false" string turns it off.
				if(!"false".equalsIgnoreCase(bExpand)){
					newBR = new ENODriveDownloadCAD(jContext);					
				} else {
					newBR = new ENODriveDownloadDocument(jContext);
				}
			}
		}
		// Types outside files and folders leave newBR null, so callers must handle a null
		// download.
		if (newBR != null) {
			((X3DENOIDownload)newBR).setInformations(mParameters);
		}
		return (X3DENOIDownload)newBR;
	}

	/**
	 * Factory implementation to create a specific Thumbnail object
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIPreview
	 */
	public static X3DENOIPreview createThumbnail(Context jContext, Map mParameters) {
		X3DENOIPreview newBR = null;		

		String businessType = getType(jContext,mParameters);
		// Only file and document types get a thumbnail object; every other type yields null.
		if("DriveFile".equals(businessType) || "Document".equals(businessType)) {
			newBR = new ENODriveThumbnailDocument(jContext);
		}
		if (newBR != null) {
			newBR.setInformations(mParameters);
		}
		return newBR;
	}

	/**
	 * Factory implementation to create a specific File URL object
	 * 
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return Object which implement Interface X3DENOIDownload
	 */
	public static X3DENOIDownload createFileURL(Context jContext, Map mParameters) {
		X3DENODownloadAdaptor newBR =null;

		String bExpand = "false";
		if(mParameters.containsKey("expand")) {
			bExpand = (String) mParameters.get("expand");
		}
		String businessType = getType(jContext,mParameters);
		// This puts "ParentTypes" into the caller's map, so the caller sees it after the call.
		if("DriveFile".equals(businessType) || "Document".equals(businessType)) {
			StringList allowedTypes = new StringList(1);
			allowedTypes.add("DriveFile");
			mParameters.put("ParentTypes",allowedTypes);
		}

		// Unlike createDownload, the URL object is built for any type; only "expand" picks the CAD
		// variant.
		if(!"false".equalsIgnoreCase(bExpand)) {
			newBR = new ENODriveFileURLCAD(jContext);
		}
		else {
			newBR = new ENODriveFileURL(jContext);
		}

		if (newBR != null) {
			((X3DENOIDownload)newBR).setInformations(mParameters);
		}
		return (X3DENOIDownload)newBR;
	}
	
	/**
	 * Get The type of an object for processing
	 * @param jContext Current Context of the user
	 * @param mParameters Map which contains all requests parameters
	 * @return String which define type of object
	 */
	private static String getType(Context jContext, Map mParameters) {
		String businessType = "";
		// An explicit "realtype" is used as given and never checked against the id.
		if(mParameters.containsKey("realtype")){
			businessType = (String) mParameters.get("realtype");
		}else if(mParameters.containsKey("physicalid")){
			String sId = (String) mParameters.get("physicalid");
			// Pseudo ids are mapped without a database lookup; "sharedwithme" and "TRASH" both
			// count as folders.
			if("DSROOT".equalsIgnoreCase(sId)){
				businessType = "DriveRootFolder";
			} else if("sharedwithme".equalsIgnoreCase(sId)){
				businessType="DriveFolder";
			} else if("TRASH".equalsIgnoreCase(sId)){
				businessType ="DriveFolder";
			} else {
				businessType = ENOModelCommonServices.getTypeFromID(jContext, sId);
			}
			// The resolved type is cached in the map, and it is also cached when the lookup
			// returns an empty or null type.
			mParameters.put("realtype", businessType);
		}
		return businessType;
	}

}
