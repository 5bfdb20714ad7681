/*
 * Declares the versioned drive REST application rooted at /resources/3ddrive/v1. Its getServices
 * method returns to the ModelerBase base class the resource classes that belong to this
 * application: drive objects, previews, downloads, sharing, trash, iterations, admin settings, and
 * the X3DDrive access, favorites and recents endpoints. A new resource served under this path has
 * to be added to the array returned below.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedAdminConfig;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedBO;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedBOPreview;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedBOPreviews;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedContents;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedDownload;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedDownloadMultiple;
import com.lanvebex.drive.rest.webservices.v1.shared.ENORestDriveV1SharedFileURL;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * The v1 segment keeps these endpoints apart from ENORestDriveConfigVersion, which is rooted at
 * the bare /resources/3ddrive path.
 */
@ApplicationPath("/resources/3ddrive/v1")
public class ENORestDriveConfig extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		 // A new array is built on every call, so a caller that changes the returned array does
		 // not affect later calls. The shared-content classes come from the shared subpackage
		 // through the imports above. All the other classes live in this package.
		 return new Class[] {
				 ENORestDriveV1BO.class,
				 ENORestDriveV1BOPreview.class,
				 ENORestDriveV1BOPreviews.class,
				 ENORestDriveV1BOSync.class,
				 ENORestDriveV1Contents.class,
				 ENORestDriveV1ContentsAutoname.class,
				 ENORestDriveV1Download.class,
				 ENORestDriveV1DownloadMultiple.class,
				 ENORestDriveV1FileURL.class,
				 ENORestDriveV1Ticket.class,
				 ENORestDriveV1InfoService.class,
				 ENORestDriveV1SearchActions.class,
				 ENORestDriveV1BOPublish.class,
				 ENORestDriveV1AdminQuota.class,
				 ENORestDriveV1AdminShareGuest.class,
				 ENORestDriveV1BOInsert.class,
				 ENORestDriveV1SharedAdminConfig.class,
				 ENORestDriveV1SharedBO.class,
				 ENORestDriveV1SharedBOPreview.class,
				 ENORestDriveV1SharedBOPreviews.class,
				 ENORestDriveV1SharedContents.class,
				 ENORestDriveV1SharedDownload.class,
				 ENORestDriveV1SharedDownloadMultiple.class,
				 ENORestDriveV1SharedFileURL.class,
				 ENORestDriveV1Iterations.class,
				 ENORestDriveV1Browse.class,
				 ENORestDriveV1AdminIterationNumbers.class,
				 ENORestDriveV1AdminIterationDays.class,
				 ENORestDriveV1TrashedContent.class,
				 ENORestDriveV1TrashedContents.class,
				 ENORestDriveV1BatchTrashedContents.class,
				 ENORestDriveV1SharedContent.class,
				 	 ENORestDriveV1SharedByMe.class,
				 ENORestDriveV1FolderSize.class,
				 ENORestDriveV1AdminDrive.class,
				 ENORestDriveV1AdminDrives.class,
				 ENORestDriveV1AdminDriveShare.class,
				 ENORestDriveV1AdminDriveShares.class,
				 ENORestDriveV1AdminBlockActions.class,
				 X3DDriveRestV1Access.class,
				 X3DDriveRestV1Accesses.class,
				 X3DDriveRestV1BOTransfer.class,
				 X3DDriveRestV1AccessesInherited.class,
				 X3DDriveRestV1ODESession.class,
				 X3DDriveRestV1Favorite.class,
				 X3DDriveRestV1Favorites.class,
				 X3DDriveRestV1BatchAccesses.class,
				 X3DDriveRestV1BatchFavorites.class,
				 X3DDriveRestV1Recents.class,
				 ENORestDriveV1AdminConfig.class

		 };
	 }
}
