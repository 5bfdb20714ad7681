/*
 * Builds a matrix.db Context for guest access to a drive share, connecting either as a cloud
 * tenant user with a file-based password or as an admin user configured from environment
 * variables, then pushing the 3DDriveGuest user onto that context.
 */
package com.lanvebex.drive.share.proxy.guest;

import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.db.Environment;

public class ENODriveShareGuestUtil
{
    /**
     * Authenticates the incognito user
     * 
     * @param request
     * @param tenant
     * @return the connected context, or null if authentication failed
     */
    public static Context authenticateForUser(HttpServletRequest request, String tenant)
    {
        Context newContext = null;
        try
        {
            //Context creation
            newContext = new Context("");
            // A null, empty or "OnPremise" (any case) tenant takes the on-premise branch; tenant
            // "acme" instead resets the context to user "ENOVIA_CLOUD@@acme".
            if (tenant != null && !tenant.equals("") && !tenant.equalsIgnoreCase("OnPremise"))
            {
                String matrixHome = Environment.getValue(newContext, "MATRIXHOME") + ".cldusr";
                newContext.resetContext("ENOVIA_CLOUD@@" + tenant, Context.makeFileBasedPassword(matrixHome), null);
            }
            else
            {
                String matrixHost=System.getenv("ODTEnoviaServer");
                // Without ODTEnoviaServer, the empty-URL context created above is kept and
                // connected.
                if(null!=matrixHost && !matrixHost.isEmpty()) {
                    
                    String rootURI=System.getenv("ODTEnoviaRootURI");
                    if (null == rootURI || "".equals(rootURI)) {
                        rootURI = "ematrix";
                    }
                    //build the server URL from the environment
                    String contextUrl="http://"+matrixHost+"/"+rootURI;
                    newContext=new Context(contextUrl);
                }
                newContext.setUser("VPLMAdminUser");
                newContext.setPassword(System.getenv("DriveAdminPassword"));
                newContext.connect();
            }
            
            ContextUtil.pushContext(newContext, "3DDriveGuest", "3DDriveGuest", null);
        }
        catch (Exception e)
        {
            // Any failure, including in the push, yields null rather than a half-set-up context.
            newContext = null;
        }

        return newContext;
    }
}
