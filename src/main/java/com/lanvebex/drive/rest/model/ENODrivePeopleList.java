/*
 * Searches drive people by a text filter and returns them as a JSON list. get collects the filter,
 * limit, sort, fields and "withme" flag from the request map. getPeoples then runs findPersons
 * over first name, last name and email, and turns each result row into an ENODrivePeople filled
 * through setInformations. getJson writes the people under "peoples" next to "total" and
 * "nbPages".
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.ENOCsm.interfaces.X3DENOIPeople;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODrivePeopleList extends X3DENORestListAdaptor {
    /**
     * Results accumulate across get calls on the same instance.
     */
    private List<X3DENOIPeople> _peoples;
    private int _totalCount = 0;
    private int _totalPage = 0;
    
    public ENODrivePeopleList(Context iContext) {
        super(iContext);
        _peoples = new ArrayList<>();
    }

    public JsonObjectBuilder getJson(StringList iFields, boolean iOnlyResult) {
        JsonObjectBuilder wJsonReturn = Json.createObjectBuilder();
        JsonArrayBuilder wJsonPeople = Json.createArrayBuilder();
        for (X3DENOIPeople wFile : _peoples)
        {
            wJsonPeople.add(wFile.getJson(iFields, iOnlyResult));
        }
        wJsonReturn.add("total", _totalCount);
        wJsonReturn.add("nbPages", _totalPage);
        wJsonReturn.add("peoples", wJsonPeople);
        
        return wJsonReturn;
    }
    
    

    /**
     * Always returns this, even when the search fails or finds nothing; unknown keys are ignored.
     */
    public X3DENOIJsonObj get(Map iMap) {
        short wLimit = 0;
        int wOffset = 0;
        String wSort = "";
        String wFilter = "";
        String wFields = "";
        String[] wSearchFields = { "attribute[First Name]",
                                   "attribute[Last Name]",
                                   "attribute[Email Address]"};
        String wExcludeId = "";
        // Defaults to true; once "withme" is sent it is true only for "TRUE", so the flag follows
        // the key's value.
        boolean wIncludeMe = true;
        
        for (Object wKey: iMap.keySet()) {
            if ("filter".equals(wKey))
            {
                wFilter = (String)iMap.get("filter");
            } else if ("limit".equals(wKey))
            {
                String wValue = (String)iMap.get("limit");
                // The limit is parsed as an int and narrowed to a short, so 40000 becomes -25536.
                // A non-numeric value throws NumberFormatException out of get, and an absent limit
                // stays 0.
                wLimit = (new Integer(Integer.parseInt(wValue))).shortValue();
            } else if ("sort".equals(wKey))
            {
                wSort = (String)iMap.get("sort");
                if (wSort.length() > 0)
                {
                    // The first character is dropped, so "+lastname" becomes "lastname"; an empty
                    // value stays empty.
                    wSort = wSort.substring(1);
                }
            } else if ("fields".equals(wKey))
            {
                wFields = (String)iMap.get("fields");
            } else if ("withme".equals(wKey))
            {
                wIncludeMe = "TRUE".equalsIgnoreCase((String)iMap.get("withme"));
            }
        }
        getPeoples(wFilter, wSearchFields, wSort, wLimit, wFields, wIncludeMe);
        return this;
    }
    
    private void getPeoples(String iFilter, String[] iSearchFields, String iSort,
                           short iLimit, String iFields, boolean iIncludeMe)
    {
        IX3DDrivePerson wNode;
        IX3DDriveNodeFactory wNodeFactory = X3DDriveFactoryService.getNodeFactory();

        // The search runs on a person node created with an empty id.
        wNode = (IX3DDrivePerson) wNodeFactory.getDriveNode(_context, IX3DDriveNodeFactory.EX3DDriveTypeNode.DRIVEPERSON, "");
        StringList wReturnSelectables = new StringList();
        wReturnSelectables.add("physicalid");
        wReturnSelectables.add("attribute[First Name]");
        wReturnSelectables.add("attribute[Last Name]");
        wReturnSelectables.add("attribute[Email Address]");
        wReturnSelectables.add("name");
        wReturnSelectables.add("physicalid");
        try
        {
            _context.start(false);
            List wPeoples = wNode.findPersons(_context, iSearchFields, iFilter, wReturnSelectables, iSort, true, iLimit, iIncludeMe);
            for (Iterator iterator = wPeoples.iterator(); iterator.hasNext();) {
                Map<String,String> wPeople = (Map<String,String>) iterator.next();
                Map<String, Object> wInfo = new HashMap<>();
                String wResValue;
                String wResField;
                String wFirstName = "";
                String wLastName = "";
                String wEmail = "";
                
                // Each row's selected values are mapped to the keys setInformations reads:
                // physicalid to id, name to login, the email attribute to email, and the name
                // attributes to fname and lname.
                for (Object wKey: wPeople.entrySet()) {
                    wResField = (String)((Map.Entry)wKey).getKey();
                    wResValue = (String)((Map.Entry)wKey).getValue();
                    if ("physicalid".equals(wResField)) {
                        wInfo.put("id", wResValue);
                    } else if ("attribute[Email Address]".equals(wResField)) {
                        wInfo.put("email", wResValue);
                    } else if ("name".equals(wResField)) {
                        wInfo.put("login", wResValue);
                    } else if ("attribute[First Name]".equals(wResField)) {
                        wFirstName = wResValue;
                        wInfo.put("fname", wFirstName);
                    } else if ("attribute[Last Name]".equals(wResField)) {
                        wLastName = wResValue;
                        wInfo.put("lname", wLastName);
                    }
                }
                // Missing parts stay empty, so a row with only "Ada" as first name gives "Ada ".
                wInfo.put("name", wFirstName + " " + wLastName);

                X3DENOIPeople wDrivePeople = new ENODrivePeople(_context);
                wDrivePeople.setInformations(wInfo);
                _peoples.add(wDrivePeople);
            }
        } catch (MatrixException e) {
            // A search error is only printed, and rows added before it stay in the list.
            e.printStackTrace();
        } finally {
            // The transaction is aborted in every case, since the search only reads.
            ENODriveServices.abortTransaction(_context);
        }
    }
}
