package com.lanvebex.drive.share.proxy;

import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin service get: get the access quota
 *
 */
@Path("/admin/accesscapacity")
public class ENODriveShareAdminAccessCapacity extends ENODriveShareRestService {

	/**
	 * The path has no "physicalid" segment, so physicalId is always the empty default and is not
	 * used.
	 */
	private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAdminAccessCapacity.class);

	/**
	 * @param request     http request
	 * @param physicalId access physicalId
	 * @return http answers
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get(@Context HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") String physicalId) {

		// Get the context from the http object.
		matrix.db.Context context = getContext(request);
		ENOShareContentWrapper wrapper = new ENOShareContentWrapper(context, request, null);

		// Create and return the appropriate response depending on the context creation
		// result.
		if (null == context) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "",
					request);
		}

		// Only admins may read the quota; no CSRF check is made because this is a read.
		if (!isUserAdmin(context, request)) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		try {
			// Exceptions from the quota call become a generic server error; details go only to the
			// log.
			return wrapper.getQuota();
		} catch (Exception e) {
			_logger.error("Raised exception", e);
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
		}
	}
}
