package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveConstants;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.StringList;

/**
 * Folder recently accessed.
 */
public class ENODriveFolderRecentContent extends ENODriveFolderContentAdaptor
{
	public ENODriveFolderRecentContent( Context context )
	{
		super(context);
		
        _trace.entry(new Object[]{"ENODriveFolderRecentContent"});		
    }

	/**
	 * Always returns false, so this hook never sets an access right on recent items.
	 */
	@Override
	protected boolean setAccessRightInt(Map pMapResp, String pWithActions, String pVaultFilter, String pRootAdditionnalSelects, EAccessRight pDemandedAR, String pAlias,String pLanguage) 
	{
		return false;
	}

	@Override
	protected MapList getListOfObjects(String pPhysicalID, String pVaultFilter, String pRootAdditionnalSelects, StringList pMainSelects, int pLimit, short pSortDirection, String pSortField, boolean pExpand,boolean isTrigger) throws Exception 
	{
		_parentRoot = "recents";
		_parentID = "sharedwithme"; //Recent folder is treated as shared with me, so its children will give a parentid as shared with me
		
		// Adds the folder that holds each file, which addInformations reads as the parent id. The
		// caller's list is changed in place.
		pMainSelects.add("from[Drive Content].to.physicalid");
		
        IX3DDrivePerson driveNode =(IX3DDrivePerson)X3DDriveFactoryService.getNodeFactory().getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, "");
        // The expansion below starts from this node, so it is first bound to the context user.
        driveNode.getPerson(_context, _context.getUser());

		long start = System.currentTimeMillis();

		MapList resultList = null;
		StringList relSelect=new StringList();
		relSelect.add("attribute[Interaction Type]");
		relSelect.add("modified");
		// Expands one level along Drive Recent Content to DriveFile objects and skips objects in
		// the Trashed state. The relationship selects come back under "rel[...]" keys, which
		// addInformations and the sort read.
		ExpansionIterator expItr = driveNode.getExpansionIterator(_context, "Drive Recent Content", "DriveFile", pMainSelects,relSelect, false, true, (short)1, "current!=Trashed", "", (short)0,(short)0);
		long end = System.currentTimeMillis() - start;
		_trace.debug("EXPANSION ITERATOR : " + end + "ms");
		

		//Sort on the modification date of the recent relationship
		resultList = this.treatExpansionIteratorResult(expItr, pLimit, pSortDirection, "rel[modified]", false);
		
        return resultList;
	}

	/**
	 * Add parent id and root to recent properties
	 */
	@Override
	protected void addInformations(Map pFile, Map pMapResp, String pActualSRC, String pLanguage)
	{
		//Add parentid to properties
		String fileParentId=(String)pFile.getOrDefault("from[Drive Content].to.physicalid","");
		// The cast unboxes, so pMapResp must already hold "addtomydrive" or a NullPointerException
		// is thrown. A parent equal to the requested source is also reported as the DSROOT pseudo
		// id.
		if ((Boolean)pMapResp.get("addtomydrive") || pActualSRC.equals(fileParentId))
		{
			fileParentId="DSROOT";
		}
		
		//Interaction type read from the recent relationship
		String interaction=(String) pFile.getOrDefault("rel[attribute[Interaction Type]]",null);
		if (null != interaction)
		{
			pMapResp.put("interaction", IX3DDriveConstants.EX3DDRIVE_INTERACTION.fromString(interaction));			
		}
		
		//Last interaction date read from the recent relationship
		String modified=(String) pFile.getOrDefault("rel[modified]",null);
		if (null != modified)
		{
			pMapResp.put("lastinteract", ENOModelCommonServices.formatDate(_context, modified));			
		}				
		
		// A file with no holding folder falls back to _parentID, which is "sharedwithme" once
		// getListOfObjects has run.
		pMapResp.put("parentid",fileParentId.isEmpty()?_parentID:fileParentId);
		pMapResp.put("root","recents");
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
