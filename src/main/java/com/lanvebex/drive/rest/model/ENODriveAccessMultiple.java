/*
 * Shares a batch of drive items with one person in a single call. add reads the ids, recipient
 * email, access right, message and servlet request from the input map, then resolves the recipient
 * through getPerson. It refuses the whole batch if the recipient owns any listed item. Otherwise
 * it grants the right on every id inside one transaction, commits, and afterwards sends one
 * grouped share notification plus one system notification per id. sendShareNotification builds the
 * grouped message from a person's name and the item count.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODriveAccessMultiple extends ENODriveAccessAdaptor {
	public ENODriveAccessMultiple(Context iContext) {
		super(iContext);
	}

    /**
     * Returns the recipient's physical id when the share is committed. It returns null when the
     * ids or email are missing, when the recipient can't be resolved, or when the recipient owns
     * any of the items. Keys are matched exactly and unknown keys are ignored. A failure during
     * the share is rethrown as MatrixException after the transaction is aborted.
     */
    public String add(Map iMap) throws MatrixException {
        JsonArray wIds = null;
        String wMessage = "";
        HttpServletRequest wRequest = null;
        for (Object wKey: iMap.keySet()) {
            if ("ids".equals(wKey))
            {
                wIds = (JsonArray) iMap.get(wKey);
            } else if ("email".equals(wKey))
            {
                _email = (String) iMap.get(wKey);
            } else if ("accessright".equals(wKey))
            {
                // The right is parsed from its string form here, so _accessright holds the parsed
                // value used by both shareObject and the notification.
                _accessright = ENODriveServices.getAccessRightFromString((String) iMap.get(wKey));
            } else if ("message".equals(wKey))
            {
                wMessage = (String) iMap.get(wKey);
            } else if ("request".equals(wKey))
            {
                wRequest = (HttpServletRequest) iMap.get(wKey);
            }
        }
        _trace.debug("Email : " + _email);
        // Both an id list and a non-empty email are required; otherwise nothing is read or written
        // and null comes back.
        if ((null != wIds) && (! _email.isEmpty()))
        {
            IX3DDriveNodeFactory wNodeFactory = X3DDriveFactoryService.getNodeFactory();
            IX3DDrivePerson wPerson;
            String wName;

            //Check if the user is not ask to share to himself
            wPerson = getPerson(wRequest);
            try
            {
                wName = wPerson.getName();
                // Each item's owner is read in its own open/close pair and compared
                // case-insensitively with the recipient's name. One match stops the whole batch:
                // with three ids where the second is owned by the recipient, the result is null
                // and none of the three is shared.
                for (int i=0; i<wIds.size(); i++)
                {
                    String wShareId = wIds.getString(i);
                    IX3DDriveNode wNode = wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVECONTENT, wShareId);
                    wNode.open(_context);
                    String wOwner = wNode.getInfo(_context, "owner");
                    wNode.close(_context);
                    if (wOwner.equalsIgnoreCase(wName))
                    {
                        //The user has ask to share to himself
                        return null;
                    }
                }
            } catch (Exception exc) {
                // Any failure while reading owners also ends with null rather than an exception.
                return null;
            }
            
            //We will allow the share
            _trace.debug("Do the share");
            try
            {
                IAccessRightsAuthoringServices wAccessRightsAuthoring = AccessRightsServicesProvider.getAccessRightsAuthoringServices();
                List<String> wUserIdList = new ArrayList<>();
                // The recipient list holds a single entry, the physical id set while resolving the
                // person.
                wUserIdList.add(_physicalid);
                // Every shareObject call below runs in this one transaction, so a failure on any
                // id aborts the grants already made for earlier ids too.
                _context.start(true);
                for (int i=0; i<wIds.size(); i++)
                {
                    String wShareId = wIds.getString(i);
                    wAccessRightsAuthoring.shareObject(_context, wShareId, wUserIdList, _accessright);
                }
                _trace.debug("Share is done");
                _context.commit();
                _trace.debug("Commit is done");
                // Notifications are sent only after the commit, so they describe grants that are
                // already stored.
                sendShareNotification(wPerson, wIds, _accessright, wMessage);
                StringList wTo = new StringList();
                wTo.add(_physicalid);
                // One system notification per id, each carrying that id as its text.
                for (int i=0; i<wIds.size(); i++)
                {
                    sendSystemNotif(wTo, wIds.getString(i), "shared");
                }
                wPerson.close(_context);
            } catch (Exception exc) {
                _trace.error("Fail to share", exc);
                // A failure in either the grants or the notifications lands here and is wrapped
                // into a MatrixException for the caller.
                _context.abort();
                throw new MatrixException(exc);
            }

            return _physicalid;
        }
        return null;
    }

    /**
     * Returns false only when the given person's name can't be read; otherwise it returns what
     * sendSingleNotification reports. The name goes in as the sender, and the count is the number
     * of ids as text, so four ids give "4".
     */
    private boolean sendShareNotification(IX3DDrivePerson iPerson, JsonArray iIds, EAccessRight iRight, String iMessage)
    {
        boolean                 wReturn = false;
        String                  wSenderName;
        String                  wCount;
        String                  wContext = "";
        JsonObject              wPayload;

        try {
            wSenderName = iPerson.getName();
        } catch (Exception exc) {
            _trace.error("Not finding people", exc);
            return wReturn;
        }
        wCount = Integer.toString(iIds.size());
        wPayload = ENODriveNotificationServices.createMultipleShareMessage(_context, wSenderName, wCount, "sharedwithme", false, iMessage);
        return ENODriveNotificationServices.sendSingleNotification(_context, wPayload.toString());
    }
}
