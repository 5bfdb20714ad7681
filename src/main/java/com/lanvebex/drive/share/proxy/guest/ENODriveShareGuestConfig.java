/*
 * Registers the guest share REST application under /resources/guest/share, with the guest access
 * resource as its service.
 */
package com.lanvebex.drive.share.proxy.guest;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Configuration file for Share guest
 */
@ApplicationPath("/resources/guest/share")
public class ENODriveShareGuestConfig extends ModelerBase
{
    /**
     * Default constructor
     */
    public ENODriveShareGuestConfig()
    {
        super();
    }

    @Override
    public Class<?>[] getServices()
    {

        // The guest access resource is the single class returned as a service here.
        return new Class[] { ENODriveShareAccessGuest.class };
    }
}
