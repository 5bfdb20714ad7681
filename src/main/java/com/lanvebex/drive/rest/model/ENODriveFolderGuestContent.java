/*
 * Lists folder content like its parent class, but reports every item with read access only.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.EAccessRight;

import java.util.Map;

import matrix.db.Context;

/**
 * Get guest folder content : files and folders
 */
public class ENODriveFolderGuestContent extends ENODriveFolderContent
{
	public ENODriveFolderGuestContent( Context pContext )
	{
		super(pContext);
		
        _trace.entry(new Object[]{"ENODriveFolderGuestContent"});		
    }
	
	/**
	 * Force access rights to read
	 */
	@Override
	protected boolean setAccessRightInt(Map pMapResp, String pWithActions, String pVaultFilter, String pRootAdditionnalSelects, EAccessRight pDemandedAR, String pAlias,String pLanguage) 
	{
		// pDemandedAR is ignored, and the caller's withactions value is passed through unchanged.
		pMapResp.put("accessright", EAccessRight.read);
		pMapResp.put("withactions",pWithActions);
		return true;
	}


}
