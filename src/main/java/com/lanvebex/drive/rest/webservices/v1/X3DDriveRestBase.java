/*
 * Base class for the drive REST resources, adding authentication helpers and a server base URL
 * builder on top of RestService. doFullAuthentication and doFullAuthenticationAsAdmin both get a
 * context from getAuthenticatedContext. The first then sets the role and the second checks admin
 * status, and both end with the optional CSRF check. Every failure is thrown as a
 * WebApplicationException that already carries a buildResponse error, so resources catch it and
 * return its response. getMCSUrl builds the external base URL from forwarding headers or, without
 * them, from the request itself.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import java.net.URL;

import matrix.db.Context;
import matrix.util.MatrixException;

public class X3DDriveRestBase extends RestService
{	
	/**
	 * Get MCS URL.
	 */
	protected String getMCSUrl(HttpServletRequest request)
	{
		// Stays "" when URL building throws, for example on a non-numeric port header, so callers
		// must accept an empty string rather than an exception.
		String mcsURL = "";
		try 
		{
			mcsURL=getServerBaseUrl(request);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return mcsURL;
	}
	
	/**
	 * Get context for the given user 
	 * Set role on context unless it is an MCS internal call.
	 * check CSRF.
	 */
	protected Context doFullAuthentication(final HttpServletRequest request ,final String CSRFToken, final boolean isMCSInternalCall) throws WebApplicationException
	{
		Context context = null;		
		
		try
		{
			context = getAuthenticatedContext(request, false);
			// Role setting runs only for calls that are not internal; its failures fall into the
			// generic catch below and become AUTHENTIFICATION_FAILED.
			if(!isMCSInternalCall)
			{				
				ENOCommonWSServices.setRoleOnContext(context);	
			}
		}
		catch( WebApplicationException waex )
		{
			// Rethrown unchanged so the response built by getAuthenticatedContext is not replaced
			// by the generic authentication failure.
			throw waex;
		}
		catch( Exception e )
		{	
			// Context is still null here when getAuthenticatedContext itself threw, and
			// buildResponse receives it that way.
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, null, request));	
		}

		// Runs only after authentication succeeded, so a CSRF failure is reported as
		// SECURITY_FAILED and not as an authentication error.
		checkCSRF(context, request, CSRFToken);
		
		return context;
	}
	
	/**
	 * Get context for the given user 
	 * Check if is drive admin.
	 * check CSRF.
	 */
	protected Context doFullAuthenticationAsAdmin(final HttpServletRequest request ,final String CSRFToken) throws WebApplicationException
	{
		Context context = null;		
		
		try
		{
			context = getAuthenticatedContext(request, false);
		}
		catch( WebApplicationException waex )
		{
			throw waex;
		}
		catch( Exception e )
		{	
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, null, request));	
		}

		// No role is set on this path; only the admin check decides access, and it runs before the
		// CSRF check.
		if(!ENODriveServices.isUserAdmin(context, request))
		{
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request));	
		}
		
		checkCSRF(context, request, CSRFToken);
		
		return context;
	}
	
	private void checkCSRF(final Context context, final HttpServletRequest request , final String CSRFToken) throws WebApplicationException
	{		
		// Only null skips the check; endpoints that bind the header with @DefaultValue("") pass ""
		// when the header is missing, so the check still runs for them.
		if( null != CSRFToken )
		{				
			try 
			{
				ENOCommonWSServices.checkCSRFToken(request, CSRFToken);
			} 
			catch (MatrixException e) 
			{
				// Only MatrixException is mapped to SECURITY_FAILED; any other exception from
				// checkCSRFToken propagates unchanged.
				throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, null, request));
			}			
		}
	}	
	

	private String getServerBaseUrl(HttpServletRequest request) throws Exception
	{
		//Get the X-Forwarded header first
		String scheme 	= request.getHeader("X-Forwarded-Proto");
		String servername 	= request.getHeader("X-Forwarded-Host");
		String serverport 	= request.getHeader("X-Forwarded-Port");
		
		// Without X-Forwarded-Host, all three parts come from the request, and any forwarded proto
		// or port header is ignored.
		if(servername == null) 
		{
			scheme 		= request.getScheme();
			servername  = request.getServerName();
			serverport  = request.getServerPort() + "";
		}
		//X-Forwarded-Host may contain the port: split it off and use it as the server port.
		else
		{  	
			// For example "myhost:8443" gives servername "myhost" and port "8443", which overrides
			// any X-Forwarded-Port value.
			int portIndex = servername.indexOf(':');
			if(portIndex != -1)
			{
				serverport 	= servername.substring(portIndex + 1);
				servername 	= servername.substring(0, portIndex);
			}
		}

		
		//X-Forwarded-Host have been found but not X-Forwarded-Proto.
		if(scheme == null) 
		{
			// Scheme inference: port "443" gives https, "80" or "" gives http, and anything else,
			// including a null port, falls back to the request scheme or http.
			if(("443").equals(serverport)) 
				scheme = "https";
			else if(("80").equals(serverport) || "".equals(serverport)) 
				scheme = "http";
			else
			{
				if(request.getScheme() != null) 
					scheme = request.getScheme();
				else 
					scheme = "http";
			}
		}
	
		final String contextPath = request.getContextPath(); 
		URL url = null;
		// The port is null only when a forwarded host had no port and there was no
		// X-Forwarded-Port header, so the URL carries no explicit port.
		if(serverport == null)
		{
			url = new URL(scheme, servername, contextPath);
		}
		else
		{
			url = new URL(scheme, servername, Integer.parseInt(serverport), contextPath);
		}
	
		return url.toString();
	}

}
