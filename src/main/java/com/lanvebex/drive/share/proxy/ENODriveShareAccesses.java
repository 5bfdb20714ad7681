/*
 * Creates a new access for the object named by the objectid field of the JSON body, then notifies
 * the object's owner when someone else created it. After the authentication, CSRF and
 * owner-or-sharer checks, the whole body is forwarded to the wrapper. Only a 2xx answer leads to
 * the owner lookup and notification. Failures in that step are logged and do not change the
 * response returned.
 */
package com.lanvebex.drive.share.proxy;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.rest.model.ENODriveNotificationServices;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User service post: create an access
 *
 */
@Path("/accesses")
public class ENODriveShareAccesses extends ENODriveShareRestService {
	private static Logger _logger = LoggerFactory.getLogger(ENODriveShareAccesses.class);

	/**
	 * @param request http request
	 * @param requestToken
	 *            request token security
	 * @param content
	 *            new body content
	 * @return http answers
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createAccess(@Context HttpServletRequest request, @HeaderParam("X-DS-CSRFTOKEN") String requestToken,
			String content) {
		// objectid must be a JSON string in the body, as getString throws otherwise.
		JsonObject entity = Json.createReader(new StringReader(content)).readObject();
		String objectId = entity.getString("objectid");

		// Get the context from the http object.
		matrix.db.Context context = getContext(request);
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

		// Rights are checked on the target object id taken from the body.
		if (!isOwnerOfData(context, objectId) && !hasShareAccessToData(context, objectId)) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		try {
			Response res = wrapper.createAccess(objectId, content);

			// trans records whether this method opened the transaction, so the finally block
			// aborts only one it started.
			boolean trans = false;

			try {
				// Integer division buckets the status: 201 / 100 == 2 takes the branch, 403 / 100
				// == 4 skips it.
				if (res.getStatus() / 100 == 2) {
					trans = !context.isTransactionActive();
					if (trans) {
						context.start(false);
					}
					// The node is opened before getInfo and closed after reading owner and type.
					IX3DDriveNode dnode = getDriveNode(context, objectId);
					dnode.open(context);
					String owner = dnode.getInfo(context, "owner");
					String dtype = dnode.getInfo(context, "type");
					dnode.close(context);

					// Notify the owner when someone else reshares the content
					if (!context.getUser().equals(owner)) {
						// A case-insensitive match on the node type tells the message builder
						// whether the content is a file.
						boolean isFile = "DriveFile".equalsIgnoreCase(dtype);
						String notification = ENODriveNotificationServices.createReshareMessageForOwner(context, 
								owner, getFileNameById(context, objectId), objectId, isFile).toString();
						ENODriveNotificationServices.sendSingleNotification(notification);
					}
				}
			} catch (Exception e) {
				// The access already exists here, so a notification failure still returns the
				// wrapper's response.
				_logger.error("Sending notif failed", e);
				return res;
			} finally {
				if (trans) {
					// The transaction opened above is aborted, never committed.
					ENODriveServices.abortTransaction(context);
				}
			}

			return res;

		} catch (Exception e) {
			// Reached for exceptions from wrapper.createAccess itself, which become a server
			// error.
			_logger.error("Raised exception", e);
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SERVER_ERROR, "", request);
		}
	}
}
