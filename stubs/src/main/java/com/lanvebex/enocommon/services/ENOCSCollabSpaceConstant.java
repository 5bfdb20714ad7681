// Stand-in for the host platform's collaborative-space constants: group type and error types.
package com.lanvebex.enocommon.services;

/**
 * Constants shared by the web services.
 */
public class ENOCSCollabSpaceConstant {

	/**
	 * Type of the group users.
	 */
	public static final String TYPE_GROUP = "Group";

	/**
	 * Outcome of a web service; ENOCommonWSServices.buildResponse gives each its HTTP status.
	 */
	public enum ERROR_TYPE {
		NO_ERROR(200),
		CREATED(201),
		NO_CONTENT(204),
		MULTI_CONTENT(207),
		REDIRECT(303),
		INVALID_PARAMETER(400),
		AUTHENTIFICATION_FAILED(401),
		SECURITY_FAILED(403),
		RESOURCE_NOT_FOUND(404),
		NAMING_ERROR(409),
		LOCKED(423),
		SERVER_ERROR(500);

		private final int _status;

		ERROR_TYPE(int status) {
			_status = status;
		}

		/**
		 * @return the HTTP status
		 */
		public int getStatus() {
			return _status;
		}
	}

	public ENOCSCollabSpaceConstant() {
	}
}
