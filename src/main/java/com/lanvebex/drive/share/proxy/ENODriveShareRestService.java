/*
 * Base for the share endpoints, giving every handler the same checks: resolving the authenticated
 * context, validating the CSRF token, and testing ownership, read access, share rights and admin
 * status on an object id. Each check catches its own exceptions, logs them and answers false or a
 * null context, so handlers turn a failed lookup into a refusal rather than a server error. Static
 * helpers read an object's Title under a pushed context, resolve person names and obtain Drive
 * nodes.
 */
package com.lanvebex.drive.share.proxy;

import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.drive.rest.model.ENODriveServices;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class ENODriveShareRestService extends RestService {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(ENODriveShareRestService.class);
    
    /**
     * Get the context.
     *
     * @param request The client http request
     * @return The context of the request from the client
     */
    protected Context getContext(HttpServletRequest request) {
        Context context = null;

        try {
            // Any exception means no authenticated session; it is logged at trace level only, and
            // the null return is what handlers test.
            context = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            LOGGER.trace("Exception in getContext", e);
        }

        return context;
    }
    
    protected boolean checkCSRF(HttpServletRequest request, String requestToken) {
        try {
            // A bad token is reported by checkSecurity throwing MatrixException; other exception
            // types are not caught and propagate.
            ENOCommonWSServices.checkSecurity(request, requestToken);
            return true;
        } catch (MatrixException e) {
            LOGGER.error("NO ACCESS AS CLIENT", e);
            return false;
        }
    }
    
    protected boolean isOwnerOfData(Context context, String objectId) {
        boolean is_owner = false;

        try {
            BusinessObject businessObject = new BusinessObject(objectId);
            businessObject.open(context);
            // Owner means the owner name equals the context user name exactly; failing to open the
            // object answers false.
            is_owner = (businessObject.getOwner(context).getName().equals(context.getUser()));
            businessObject.close(context);
        } catch (MatrixException e) {
            LOGGER.error("NO ACCESS AS OWNER", e);
        }

        return is_owner;
    }

    /**
     * Tells if a user has at least a read access to a DS Drive object, this method
     * check the existence of the object in 3DSpace.
     * 
     * @param context
     *            Matrix context
     * @param objectId
     *            PhysicalId of the Drive object.
     * @return True if the current user (context) has at least read access.
     */
    protected boolean hasReadAccessToData(Context context, String objectId) {
        try {
            BusinessObject businessObject = new BusinessObject(objectId);
            // Existence and read access are both inferred from open succeeding; any exception
            // answers false.
            businessObject.open(context);
            businessObject.close(context);
            return true;
        } catch (Exception e) {
            LOGGER.error("NO ACCESS AS READER", e);
            return false;
        }
    }

    protected boolean hasShareAccessToData(Context context, String objectId) {
        boolean isTransactionActive = false;
        boolean requireStarttransaction = false;
        try {
            // A transaction is opened only when none is active, and the finally block aborts only
            // that one, leaving a caller's transaction alone.
            isTransactionActive = context.isTransactionActive();
            requireStarttransaction = (!isTransactionActive);
            if (requireStarttransaction) {
                context.start(false);
            }
            EAccessRight ar = ENODriveServices.getCalculatedAccessRight(context, objectId);

            // Only read_share and edit_share count, compared by string form; any other right
            // answers false.
            return ("read_share".equals(ar.toString()) || "edit_share".equals(ar.toString())) ? true : false;
        } catch (Exception e) {
            LOGGER.error("NO ACCESS AS SHARER", e);
            return false;

        } finally {
            if (requireStarttransaction) {
                ENODriveServices.abortTransaction(context);
            }
        }
    }

    protected boolean isUserAdmin(Context context, HttpServletRequest request) {
        return ENODriveServices.isUserAdmin(context, request);
    }

    public static String getFileNameById(Context context, String objectId) {
        BusinessObject currentBo = null;

        try {
            currentBo = new BusinessObject(objectId);
            // The Title is read under a pushed context, which is popped both on success and in the
            // catch block.
            ContextUtil.pushContext(context, null, null, null);
            currentBo.open(context);
            String title = currentBo.getAttributeValues(context, "Title", false).getValue();

            currentBo.close(context);
            ContextUtil.popContext(context);

            return title;

        } catch (Exception e) {
            try {
                ContextUtil.popContext(context);
            } catch (FrameworkException e1) {
                e1.printStackTrace();
            }
            // null marks an unreadable object; the admin listing drops such entries.
            return null;
        }
    }

    public static String getPersonFullName(Context context, String userName, HashMap<String, String> cachedNames) {
        return ENODriveServices.getPersonFullName(context, userName, cachedNames);
    }

    public static IX3DDriveNode getDriveNode(Context context, String objectId) {
        IX3DDriveNodeFactory nodeFactory = X3DDriveFactoryService.getNodeFactory();
        // Always asks for a DRIVECONTENT node; callers must open it before getInfo and close it
        // after.
        return nodeFactory.getDriveNode(context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, objectId);
    }
}
