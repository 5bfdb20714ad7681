package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveFavoriteNode;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.StringList;

/**
 * Get favorite folder content.<br>
 * Use input parameter to get a list of object, filtered, and returned with a certain order and limit count
 */
public class ENODriveFolderFavoriteContent extends ENODriveFolderContentAdaptor
{
	public ENODriveFolderFavoriteContent( Context context )
	{
		super(context);
		
        _trace.entry(new Object[]{"ENODriveFolderFavoriteContent"});		
    }

	@Override
	protected boolean setAccessRightInt(Map pMapResp, String pWithActions, String pVaultFilter, String pRootAdditionnalSelects, EAccessRight pDemandedAR, String pAlias,String pLanguage) 
	{
		// This leaves pMapResp untouched and always returns false.
		return false;
	}

	@Override
	protected MapList getListOfObjects(String pPhysicalID, String pVaultFilter, String pRootAdditionnalSelects, StringList pMainSelects, int pLimit, short pSortDirection, String pSortField, boolean pExpand,boolean isTrigger) throws Exception 
	{
		// These must be set before the results are treated, because addInformations reads
		// _parentID as its fallback.
		_parentRoot="favorites";
		_parentID="sharedwithme";
		
        IX3DDriveFavoriteNode driveFavoriteNode= ENODriveServices.getFavoriteFolder(_context);
        
		driveFavoriteNode.open(_context);
		
		long start = System.currentTimeMillis();
		
		String where = "current==const'Exists'";

		MapList resultList = null;
		
		//Get parentid of each element, used to treat the addtomydrive case
		pMainSelects.add("from[Drive Content].to.physicalid");
		// Only objects in the Exists state are kept, and a single level under the favorites node
		// is expanded. pMainSelects is the caller's own list, so the parent select added above
		// stays in it after this call.
		ExpansionIterator expItr = driveFavoriteNode.getExpansionIterator(_context, "Drive Favorite Content", "DriveNode", pMainSelects, new StringList(), true, false, (short)1, where, "", (short)0,(short)0);
		long end = System.currentTimeMillis() - start;
		_trace.debug("EXPANSION ITERATOR : " + end + "ms");

		resultList = this.treatExpansionIteratorResult(expItr, pLimit, pSortDirection, pSortField, pExpand);
		
        return resultList;
	}

	/**
	 * Add parent id and root to favorite properties
	 */
	@Override
	protected void addInformations(Map pFile, Map pMapResp, String pActualSRC, String pLanguage)
	{
		//Elements added to my drive, or directly under the current source, get DSROOT as parent
		String fileParentId=(String)pFile.getOrDefault("from[Drive Content].to.physicalid","");
		// pMapResp must already hold "addtomydrive". If it is missing, get returns null and the
		// unboxing throws a NullPointerException.
		if ((Boolean)pMapResp.get("addtomydrive") || pActualSRC.equals(fileParentId))
		{
			fileParentId="DSROOT";
		}
		// An element with no Drive Content parent falls back to _parentID, which getListOfObjects
		// sets to "sharedwithme".
		pMapResp.put("parentid",fileParentId.isEmpty()?_parentID:fileParentId);
		pMapResp.put("root","favorites");
	}
	
	/**
	 * getAlias() is always called
	 */
	@Override
	protected boolean doGetAlias()
	{
		return true;
	}
	
	/**
	 * Context AccessRights are calculated in this case
	 */
	@Override
	protected boolean doCalculateAccessRights()
	{
		return true;
	}
}
