/*
 * Serves a POST endpoint that authenticates the caller, obtains a check-in ticket inside a
 * database transaction and returns it as JSON. Authentication comes first, and a rejection is
 * returned as it stands. The request body is only logged and is never parsed. The ticket is built
 * by ENOModelCommonServices from the servlet request and response, and the transaction is
 * committed before the response is built. Any failure aborts the transaction and yields a generic
 * server-error response.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import com.lanvebex.drive.rest.webservices.v1.X3DDriveRestBase;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant.ERROR_TYPE;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used to declare RESTful Web services using JAX-RS
 */
@Path("/checkinticket")
public class X3DENORestDriveV1CheckinTicket extends X3DDriveRestBase{
	
	static private XLogger _trace = XLoggerFactory.getXLogger(X3DENORestDriveV1CheckinTicket.class);
	
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	
	public Response checkinTicket(@Context HttpServletRequest httpServletRequest,
			@Context HttpServletResponse response, String data)
			throws FrameworkException {
		
		_trace.debug("checkinTicket - Enter");
		

		matrix.db.Context context = null;
				
		try {
			// The null and false arguments are passed through unchanged; a rejected authentication
			// surfaces as a WebApplicationException whose prepared response is returned directly,
			// before any transaction starts.
			context = doFullAuthentication(httpServletRequest, null, false);
		}
		catch (WebApplicationException e ) {
			return e.getResponse();
		}
		
		_trace.debug("Data body : " + data);
		Response JSresponse; 

		try {
			// A transaction is started only when none is active, so an already active one is
			// reused instead of being started again.
			if (!context.isTransactionActive()) {
				context.start(false);
			}
			ENOCommonWSServices.setRoleOnContext(context);
			JsonObjectBuilder checkinTicket = ENOModelCommonServices.getTicketforCheckin(context,httpServletRequest,response);
			
			// The commit happens before the response is built, so a commit failure is also caught
			// below and turned into an abort and a server error.
			context.commit();
			JsonObject receipts = checkinTicket.build(); 
			JSresponse = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.NO_ERROR, receipts.toString() , httpServletRequest);	
		}
		catch (Exception ex) {
			_trace.error("Fail get ticket", ex);
			try {
				// Rolls back the role change and ticket request; an abort failure is only printed,
				// so the error response is still sent.
				context.abort();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
			JSresponse = ENOCommonWSServices.buildResponse(context, ERROR_TYPE.SERVER_ERROR, "Transaction Failed", httpServletRequest);
		}
		
		
		
		return JSresponse;
	}

}
