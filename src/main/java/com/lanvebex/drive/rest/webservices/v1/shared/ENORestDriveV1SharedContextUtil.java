/*
 * Opens and switches database contexts so shared content can be reached as a guest user.
 * authenticateForUser builds a context, connects it either as an admin on a locally configured
 * server or by resetting it for a cloud tenant, and then pushes the guest user onto it.
 * pushContext and popContext switch a context to that guest user and back. getIdFromToken turns a
 * sharing token into an object id by parsing the JSON that the share wrapper returns. Push, pop
 * and authentication failures are logged rather than thrown, so callers must check for a null
 * context.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import com.lanvebex.drive.rest.model.ENOShareContentWrapper;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;
import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;

import matrix.db.Context;
import matrix.db.Environment;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Matrix context utils.
 */
public final class ENORestDriveV1SharedContextUtil {
    /**
     * Built once with no configuration and shared by every getIdFromToken call.
     */
    private static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORestDriveV1SharedContextUtil.class);
    

    /**
     * Pushes the guest user on the given context.
     * 
     * @param context
     */
    public static void pushContext(Context context) {
        try {
            // A failure is only logged, so the context keeps its current user and the caller is
            // not told.
            ContextUtil.pushContext(context, "3DDriveGuest", "3DDriveGuest", null);
        } catch (FrameworkException e) {
            _trace.error("Exception in pushContext", e);
        }
    }

    /**
     * Pops the previously pushed user from the given context.
     * 
     * @param context
     */
    public static void popContext(Context context) {
        try {
            // Pops the top pushed user, so calls should match pushContext calls one to one.
            ContextUtil.popContext(context);
        } catch (FrameworkException e) {
            _trace.error("Exception in popContext", e);
        }

    }

    /**
     * Returns the ID_OBJ of the object associated with the sharingToken
     * 
     * @param context
     *            the MatrixContext
     * @return the object id
     */
    public static String getIdFromToken(HttpServletRequest requestMCS, Context context, String token,
            String tenant) throws Exception {
        ENOShareContentWrapper shareProxy = new ENOShareContentWrapper(context, requestMCS, tenant);
        // The entity's string form must be a JSON object; readObject throws otherwise, and
        // getString throws if "objectid" is missing or not a string.
        String resultJ = shareProxy.getGuestAccess(token).getEntity().toString();
        JsonObject jsonResult = JSON_READER_FACTORY.createReader(new StringReader(resultJ)).readObject();
        return jsonResult.getString("objectid");
    }

    /**
     *
     * Connects a context for the given tenant and pushes the guest user on it.
     *
     * @param request
     *            the servlet request
     * @return an authenticated guest context, or null on failure
     */
    public static Context authenticateForUser(HttpServletRequest request, String tenant) {

        Context context = null;
        _trace.debug("authenticateForUser - tenant: " + tenant);
        try {
            context = new Context("");
            // A null or empty tenant, or "OnPremise" in any case (for example "onpremise"), takes
            // the local-server branch.
            if (tenant == null || tenant.equals("") || tenant.equalsIgnoreCase("OnPremise")) {
                String host = System.getenv("ODTEnoviaServer");
                // If the host variable is unset or empty, the context created above with an empty
                // string is kept.
                if (null != host && !host.isEmpty()) {
                    String rootUri = System.getenv("ODTEnoviaRootURI");
                    if ((null == rootUri) || ("".equals(rootUri))) {
                        rootUri = "ematrix";
                    }
                    String fieldValue = "http://" + host + "/" + rootUri;

                    context = new Context(fieldValue);
                }
                context.setUser("VPLMAdminUser");
                context.setPassword(System.getenv("DriveAdminPassword"));
                context.connect();
            } else {
                // Cloud branch: the password comes from a file under the home path, and the user
                // name is the tenant with a fixed prefix.
                String passwordFile = Environment.getValue(context, "MATRIXHOME") + ".cldusr";
                context.resetContext("ENOVIA_CLOUD@@" + tenant, Context.makeFileBasedPassword(passwordFile), null);
            }
            ContextUtil.pushContext(context, "3DDriveGuest", "3DDriveGuest", null);

        } catch (Exception exception) {
            _trace.error("authenticateForUser - Exception: ", exception);
            // Any failure returns null, even when the connect succeeded and only the guest push
            // failed.
            context = null;
        }
        return context;
    }

}
