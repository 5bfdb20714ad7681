/*
 * Lists who has been granted access to one drive item, as a JSON array under "accesses". get reads
 * the grants on the item named by "physicalid", skips empty ids and the guest account, and wraps
 * each grant in an ENODriveAccess filled through setInformations and get. When "withactions" is
 * TRUE it also reads the item's owner and the current user's calculated right, so each entry can
 * compute its actions. getJson serialises the collected entries and has content only after get.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODriveAccessesList extends X3DENORestListAdaptor {
    /**
     * Filled by get and read by getJson; repeated get calls on the same instance append to it
     * rather than replace it.
     */
    private  List<ENODriveAccess> _accesses;
    
    public ENODriveAccessesList(Context iContext) {
        super(iContext);
        _accesses = new ArrayList<ENODriveAccess>();
    }

    
    /**
     * Returns null when "physicalid" is absent or any step throws; otherwise returns this with the
     * entries loaded.
     */
    public X3DENOIJsonObj get(Map iMap) {
        String wFileId;
        if (! iMap.containsKey("physicalid"))
        {
            return null;
        }
        wFileId = (String) iMap.get("physicalid");
        // A missing "withactions" gives a null string, which equalsIgnoreCase treats as false.
        boolean wForceAll = "TRUE".equalsIgnoreCase((String) iMap.get("withactions"));
        
        try
        {
            IAccessRightsNavigationServices wAccessRightsNavigationServices = AccessRightsServicesProvider.getAccessRightsNavigationServices();
            // The grants and, when requested, the owner data are read inside this transaction,
            // which is committed before the entries are built.
            _context.start(false);
            String wGuestPhysicalId = ENODriveServices.getGuestPhysicalID(_context);
            Map<String, EAccessRight> wAccesses = wAccessRightsNavigationServices.getUsersGrantedOnObject(_context, wFileId, false);
            EAccessRight wHisAccessRights = EAccessRight.none;
            boolean wIsOwner = false;
            if (wForceAll)
            {
                IX3DDriveNodeFactory wNodeFactory = X3DDriveFactoryService.getNodeFactory();
                IX3DDriveNode wNode = wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, wFileId);
                wNode.open(_context);
                String wOwner = wNode.getInfo(_context, "owner");
                // The logged-in user name is compared case-insensitively with the item's owner.
                wIsOwner = _context.getUser().equalsIgnoreCase(wOwner);
                wHisAccessRights = ENODriveServices.getCalculatedAccessRight(_context, wNode);
                wNode.close(_context);
            }
            _context.commit();
            for (Map.Entry<String,EAccessRight> wElem :wAccesses.entrySet())
            {
                String wId = wElem.getKey();
                // Null, empty and guest ids are left out, so the guest grant never appears in the
                // list.
                if ((null == wId) || (wId.isEmpty()) || (wId.equals(wGuestPhysicalId)))
                {
                    continue;
                }
                EAccessRight wAccess = wElem.getValue();
                Map<String, Object> wInfo = new HashMap<>();
                wInfo.put("id", wId);
                wInfo.put("accessright", wAccess);
                ENODriveAccess wUserAccess = new ENODriveAccess(_context);
                wUserAccess.setInformations(wInfo);
                wUserAccess.get(wInfo);
                if (wForceAll)
                {
                    // Every entry receives the same right and owner flag, both computed for the
                    // current user on this item.
                    wUserAccess.getActions(wHisAccessRights, wIsOwner);
                }
                _accesses.add(wUserAccess);
            }
        } catch (Exception exc) {
            try
            {
                // On failure the transaction is aborted; an error from the abort itself is only
                // printed.
                _context.abort();
            } catch (MatrixException e) {
                e.printStackTrace();
            }
            exc.printStackTrace();
            return null;
        }
        return this;
    }


    public JsonObjectBuilder getJson(StringList iFields, boolean iOnlyResult) {
        JsonObjectBuilder wJsonReturn = Json.createObjectBuilder();
        JsonArrayBuilder wJsonAccesses = Json.createArrayBuilder();
        for (ENODriveAccess wAccess : _accesses)
        {
            wJsonAccesses.add(wAccess.getJson(iFields, iOnlyResult));
        }
        wJsonReturn.add("accesses", wJsonAccesses);
        
        return wJsonReturn;
    } 
}
