/*
 * Lists the direct children of one drive folder for the inherited adaptor, which turns the
 * returned MapList into the response. getListOfObjects resolves the requested id and opens the
 * folder. It works out the folder's parent chain and root, decides whether actions are blocked by
 * quota, optionally computes the parent access right, then feeds a content expansion to
 * treatExpansionIteratorResult. It fills the shared fields _parentID, _parentRoot, _blockActions
 * and _parentAR; doGetAlias reads _parentID, so it reflects a request only after the listing ran.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.StringList;

/**
 * Get Folder content : files and folders
 */
public class ENODriveFolderContent extends ENODriveFolderContentAdaptor
{
	public ENODriveFolderContent( Context context )
	{
		super(context);
		
        _trace.entry(new Object[]{"ENODriveFolderContent"});		
    }

	@Override
	protected boolean setAccessRightInt(Map pMapResp, String pWithActions, String pVaultFilter, String pRootAdditionnalSelects, EAccessRight pDemandedAR, String pAlias,String pLanguage) 
	{
		return false;
	}

	@Override
	protected MapList getListOfObjects(String pPhysicalID, String pVaultFilter, String pRootAdditionnalSelects, StringList pMainSelects, int pLimit, short pSortDirection, String pSortField, boolean pExpand,boolean isTrigger) throws Exception 
	{
		_parentID=pPhysicalID;
		String actualUser=_context.getUser();

		// For "DSROOT" the vault filter becomes the id of the folder opened, while _parentID keeps
		// the literal "DSROOT" so doGetAlias returns true.
		if ("DSROOT".equalsIgnoreCase(pPhysicalID)) 
		{
			pPhysicalID=pVaultFilter;
			_parentID="DSROOT";
		}

		//Instantiate folder
		IX3DDriveNodeFactory factory=X3DDriveFactoryService.getNodeFactory();
		IX3DDriveFolder driveRootFolder=(IX3DDriveFolder)factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEFOLDER, pPhysicalID);
		driveRootFolder.open(_context);
		
		_trace.debug("Get Parent Folder AccessRight");
		//Check parent and get its root
		StringList parentFolderIDAndType=new StringList();
		int result = ENODriveServices.getListOfParentIds(_context, driveRootFolder, parentFolderIDAndType);
		
		// The last argument tells getObjectRoot whether the parent lookup returned a non-negative
		// status.
		_parentRoot = ENODriveServices.getObjectRoot(parentFolderIDAndType,pVaultFilter,pRootAdditionnalSelects,(result >= 0));
			
		String lQuotaExceedingUser=driveRootFolder.getInfo(_context, "owner");
		
		//Instantiate Root root folder to get quota information
		IX3DDriveRootNode quotaUserFolder=(IX3DDriveRootNode)factory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEROOTFOLDER, "");
		// Actions are blocked only when the current user owns the folder, the "blockactions"
		// setting is TRUE and that owner's quota is exceeded; short-circuiting skips the quota
		// check otherwise.
		_blockActions = (actualUser.equals(lQuotaExceedingUser)
				&& "TRUE".equalsIgnoreCase(ENODriveConfigServices.getConfigProperty(_context, "blockactions"))
				&& ENODriveServices.isQuotaExceeded(_context, quotaUserFolder,lQuotaExceedingUser));

		//Calculate access rights if needed
		if (isTrigger) 
		{
			_parentAR = ENODriveServices.getCalculatedAccessRight(_context, parentFolderIDAndType);
		}
		
		long start = System.currentTimeMillis();
		
		MapList resultList = null;
		ExpansionIterator expItr = driveRootFolder.getExpansionIterator(_context, "Drive Content", "DriveNode", pMainSelects, new StringList(), true, false, (short)1, "", "", (short)0,(short)0);
		// Measures only the creation of the iterator, not the later result treatment.
		long end = System.currentTimeMillis() - start;
		_trace.debug("EXPANSION ITERATOR : " + end + "ms");

		// The inherited method applies the limit, sort order and expansion.
		resultList = this.treatExpansionIteratorResult(expItr, pLimit, pSortDirection, pSortField, pExpand);
				
		//Close folder
		driveRootFolder.close(_context);
		
        return resultList;
	}

	/**
	 * Nothing to add to normal response
	 */
	@Override
	protected void addInformations(Map pFile, Map pMapResp, String pActualSRC, String pLanguage)
	{
		
	}
	
	/**
	 * Should we call getAlias() ?
	 */
	@Override
	protected boolean doGetAlias()
	{
		return "DSROOT".equalsIgnoreCase(_parentID); //Get alias when requesting ROOT folder
	}
}
