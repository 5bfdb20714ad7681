package com.lanvebex.drive.share.proxy;

import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin service delete: remove an access by its physicalId
 *
 */
@Path("/admin/accesses/{physicalid}")
public class ENODriveShareAdminAccess extends ENODriveShareRestService {

	private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAdminAccess.class);

	/**
	 * @param request     http request
	 * @param accessPhysicalId access physicalId
	 * @param requestToken  request token security
	 * @return http answers
	 */
	@DELETE
	public Response removeAccess(@Context HttpServletRequest request, @HeaderParam("X-DS-CSRFTOKEN") String requestToken,
			@DefaultValue("") @PathParam("physicalid") String accessPhysicalId) {
		// Get the context from the http object.
		matrix.db.Context context = getContext(request);
		// Built before the null check; it may get a null context but is only used once the context
		// is known.
		ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);

		// Create and return the appropriate response depending on the context creation
		// result.
		if (null == context) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "",
					request);
		}

		if (!checkCSRF(request, requestToken)) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		// Admin removal skips owner and sharer checks; admin status alone authorizes it.
		if (!isUserAdmin(context, request)) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		try {
			// Unlike the user endpoint, any access can be removed by its id without checking the
			// object it belongs to.
			return wrapper.removeAccess(accessPhysicalId);
		} catch (Exception e) {
			_logger.error("Raised exception", e);
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
		}
	}
}
