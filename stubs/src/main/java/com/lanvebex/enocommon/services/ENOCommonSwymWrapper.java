// Stand-in for the host platform's community-platform client of a tenant.
package com.lanvebex.enocommon.services;

import matrix.db.Context;

import stubs.server.CommunityService;

/**
 * Client of the community platform for one tenant.
 */
public class ENOCommonSwymWrapper {

	protected Context _context;
	protected String _tenant;

	public ENOCommonSwymWrapper(Context context, String tenant) {
		_context = context;
		_tenant = tenant;
	}

	/**
	 * @return the base URL of the community platform
	 */
	public String getURL() {
		return CommunityService.url();
	}
}
