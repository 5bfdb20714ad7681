/*
 * Lists the JAX-RS resource classes served under the representation application path and hands
 * them back as an array through the overridden getServices, so each endpoint class below is
 * exposed there.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Used to declare RESTful Web services using JAX-RS
 */
@ApplicationPath("/resources/3ddrive/v1/representation")
public class X3DENORestDriveConfigDerived extends ModelerBase {
	@SuppressWarnings("unchecked")
	@Override
	public Class<?>[] getServices() {
		return new Class[]{
				X3DENORestDriveV1DownloadDerived.class,
				X3DENORestDriveV1StreamDerived.class,
				X3DENORestDriveV1NotifyMissingDO.class,
				X3DENORestDriveV1Commit.class,
				X3DENORestDriveV1CheckinTicket.class
		};
	}
}
