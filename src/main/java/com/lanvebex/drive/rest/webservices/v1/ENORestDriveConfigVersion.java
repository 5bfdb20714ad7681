/*
 * Declares the unversioned /resources/3ddrive application, whose getServices lists
 * ENORestDriveVersion as its only resource class.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/3ddrive")
public class ENORestDriveConfigVersion extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
        return new Class[] {
        		ENORestDriveVersion.class
        };
    }
}
