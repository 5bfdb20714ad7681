package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.drive.rest.webservices.v1.X3DDriveRestBase;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Base for shared endpoints. It authenticates the user for the tenant and then authorizes access
 * to the target objects with the token, and it reports any failure as a WebApplicationException
 * that carries a ready response.
 */
public class X3DDriveSharedRestBase extends X3DDriveRestBase
{
	/**
	 * This method performs different authentication steps
	 * @param request HTTP request
	 * @param tenant : invoking tenant
	 * @param physicalID physicalID
	 * @param token security token
	 * @return the authenticated context
	 * @throws WebApplicationException 
	 */
	protected Context doFullAuthentication(HttpServletRequest request,
			String tenant,
			String physicalID,
			String token) throws WebApplicationException
	{
		Context context = null;
		//authentication step
		try {
			// If this call fails, context stays null, and the error response is built with a null
			// context.
			context = ENORestDriveV1SharedContextUtil.authenticateForUser(request,tenant);
		} catch (Exception e) {
			// Any authentication exception maps to AUTHENTIFICATION_FAILED with an empty message,
			// so the cause is not exposed.
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request)) ;
		}
		//Authorization step
		if(!ENORestDriveSharedSecurityServices.checkSecurity(request, context, physicalID, token, tenant))
		{
			// A failed security check is reported as INVALID_PARAMETER, not as an authentication
			// error.
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request));
		}

		return context;
	}

	/**
	 * This method performs different authentication steps
	 * @param request HTTP request
	 * @param tenant : invoking tenant
	 * @param listIds IDs of the objects
	 * @param token security token
	 * @return the authenticated context
	 * @throws WebApplicationException 
	 */
	protected Context doFullAuthentication(HttpServletRequest request,
			String tenant,
			StringList listIds,
			String token) throws WebApplicationException
	{
		Context context = null;
		//authentication step
		try {
			context = ENORestDriveV1SharedContextUtil.authenticateForUser(request,tenant);
		} catch (Exception e) {
			// Any authentication exception is reported with a null context, because the assignment
			// never happened.
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ERROR_TYPE.AUTHENTIFICATION_FAILED, "", request)) ;
		}
		//Authorization step
		if(!ENORestDriveSharedSecurityServices.checkSecurity(request, context, listIds, token, tenant))
		{
			// A single failing id in the list rejects the whole request as INVALID_PARAMETER.
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ERROR_TYPE.INVALID_PARAMETER, "", request));
		}

		return context;
	}
}
