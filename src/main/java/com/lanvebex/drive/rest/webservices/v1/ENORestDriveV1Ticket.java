/*
 * Serves GET /bos/ticket, returning as JSON a ticket built by
 * ENOModelCommonServices.getTicketforUpload for the authenticated user. Authentication runs first
 * without a CSRF token. The rest runs in a database transaction: the role is set on the context,
 * the ticket is built, and the transaction is committed before the response is built.
 */
package com.lanvebex.drive.rest.webservices.v1;

import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/bos/ticket")
public class ENORestDriveV1Ticket extends X3DDriveRestBase {

	private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1Ticket.class);

	/**
	* /bos/ticket
	* @param request
	* @param response
	* @return {@link Response}
	* @throws FrameworkException
	 */
	@GET
	@Produces({
			MediaType.APPLICATION_JSON
	})
	public Response getTicket(@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws FrameworkException
	{
		_trace.debug("getTicket - Get Ticket Enter");
				
		matrix.db.Context context = null;
		Response responseOut = null;
		
		try {
				context = doFullAuthentication(request, null, false);
		} catch (WebApplicationException waex) {
				return waex.getResponse();
		} 
		 
		try {
			
			// A transaction is started only when none is open, so the commit below has an open
			// transaction to end.
			if (!context.isTransactionActive()) {
	            context.start(false);
	        }
						
			ENOCommonWSServices.setRoleOnContext(context);

			JsonObjectBuilder bos = ENOModelCommonServices.getTicketforUpload(context, request, response);

			context.commit();

			responseOut = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR,
					bos.build().toString(), request);

		} catch (Exception ex){
			// Any failure, including one in commit, aborts the transaction and answers
			// SERVER_ERROR "Transaction Failed". An error raised by the abort itself is only
			// printed.
			_trace.error("Fail get ticket", ex);
			try {
				context.abort();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
	
			responseOut = ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR,
				"Transaction Failed", request);
		}

		return responseOut;
	}
}
