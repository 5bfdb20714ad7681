package com.lanvebex.drive.share.proxy;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * This constitute the service shrinked REST server.
 */
@ApplicationPath("/resources/share")
public class ENODriveShareConfig extends ModelerBase {

    /**
     * Return all the services .
     *
     * @return the service class list
     */
    @Override
    public Class<?>[] getServices() {
        // Only these classes are exposed under the share path; a new endpoint class must be added
        // here.
        return new Class[] { ENODriveShareAccess.class, ENODriveShareAccesses.class,
    	 ENODriveShareAdminAccess.class, ENODriveShareAdminAccesses.class, ENODriveShareRestrictions.class, ENODriveShareAdminAccessCapacity.class };
    }

}
