// Stand-in for the host platform's community-platform client of a tenant.
package com.lanvebex.enocommon.services;

import matrix.db.Context;

import stubs.server.CommunityService;

/**
 * Client of the community platform for one tenant.
 */
public class ENOCommonSwymWrapper {

	public ENOCommonSwymWrapper(Context context, String tenant) {
	}

	/**
	 * @return the base URL of the community platform
	 */
	public String getURL() {
		return CommunityService.url();
	}
}
