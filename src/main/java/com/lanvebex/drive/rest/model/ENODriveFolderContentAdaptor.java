/*
 * Abstract REST list adaptor that builds one page of a drive container's children, each with a
 * computed access right, and serializes the page as JSON. get parses the request parameters and
 * calls getChildren, which asks a subclass for the page of object maps through getListOfObjects
 * and turns each map into a business object in _contents. Rights that cannot be settled per item
 * are queued and fetched in batch calls afterwards, then written back through the item's recorded
 * index in _contents. Subclasses supply the query, the fallback right and extra fields, and may
 * use treatExpansionIteratorResult to sort and slice a page.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.adaptors.X3DENORestListAdaptor;
import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIBusinessObject;
import com.lanvebex.ENOCsm.interfaces.X3DENOIJsonObj;
import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;
import com.lanvebex.drive.model.services.X3DDriveSortServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

abstract public class ENODriveFolderContentAdaptor extends X3DENORestListAdaptor {
    
    /**
     * Queued item whose sharing right is fetched in the flat batch call; idx is its position in
     * _contents so the result can be written back to the right object.
     */
    class ContentNeedAccessRight {
        public String phyID;
        public boolean isAddedToDrive;
        public int idx;
        
        public ContentNeedAccessRight(String _phyID, boolean _isAddedToDrive, int _idx) {
            phyID = _phyID;
            isAddedToDrive = _isAddedToDrive; 
            idx = _idx;   
        }
    }

    /**
     * Per-object record in the share-right propagation, stored in two maps keyed by physical id:
     * resolved or still pending. parentPID is the parent it inherits from, empty at the top of the
     * chain; idx is -1 for ancestors that are not shown on the page.
     */
    class ContentAccessRight {
        public String parentPID;
        public EAccessRight acccessRight;
        public boolean isAddedToDrive;
        public int idx;
        public ContentAccessRight(String _parentPID, EAccessRight _acccessRight, boolean _isAddedToDrive, int _idx) {
            parentPID = _parentPID;
            acccessRight = _acccessRight;
            isAddedToDrive = _isAddedToDrive; 
            idx = _idx;
        }
    }

    /**
     * Number of children before paging; treatExpansionIteratorResult sets it, and get derives
     * _totalPage from it.
     */
    protected int _totalCount;
    protected int _totalPage;
    /**
     * Page items in output order; batch access-right results are written back by index, so entries
     * must stay in the order they were appended.
     */
    protected List<X3DENOIBusinessObject> _contents;
    protected String _parentID = "";
    /**
     * Cache handed to each getPersonFullName call so a person's full name is resolved once per
     * request.
     */
    protected Map<String, String> _personNames;
    /**
     * Right of the container itself; items not added to My Drive are combined with it through
     * getARfromParentAR, and edit_share passes straight down in setAccessRight.
     */
    protected EAccessRight _parentAR = EAccessRight.none;
    protected String _parentRoot = "";
    /**
     * When true, items owned by the current user get the blockactions flag.
     */
    protected boolean _blockActions = false;

    public ENODriveFolderContentAdaptor(Context context) {

        super(context);
        _trace.entry("ENODriveFolderContent");
        _totalCount = 0;
        _totalPage = 0;
        _contents = new ArrayList<X3DENOIBusinessObject>();
        _personNames = new HashMap<String, String>();
    }
 
    /**
     * Wraps the items as {"total", "nbPages", "items"}; each item serializes itself with the same
     * fields and withActions, in _contents order.
     */
    public JsonObjectBuilder getJson(StringList fields, boolean withActions) {

        JsonObjectBuilder job = Json.createObjectBuilder();
        JsonArrayBuilder jab = Json.createArrayBuilder();
        
        for (X3DENOIBusinessObject jo : _contents) {

            jab.add(jo.getJson(fields, withActions));
        }

        job.add("total", _totalCount);
        job.add("nbPages", _totalPage);
        job.add("items", jab);

        return job;
    }

    /**
     * Entry point: unknown keys are ignored, getChildren fills _contents and _totalCount, and the
     * page count is derived last, so it needs _totalCount from that call. Returns null when
     * getChildren fails, otherwise this adaptor.
     */
    @Override 
    public X3DENOIJsonObj get(Map _p) { 

        short limit = 0;
        int page = 0;
        String physicalid = "";
        String mcsURL = "";
        boolean ascending = false;
        String sort = "modified";
        StringList fields = new StringList();
        boolean excludeFields = false;
        String withActions = "false";

        for (String p : (Set<String>) _p.keySet()) {
            _trace.debug(p + " : " + (String)_p.get(p));
            
            if("physicalid".equals(p)) {
                physicalid = (String)_p.get("physicalid");
            } else if("limit".equals(p)) {
                String strLimit = (String)_p.get("limit");
                // A non-numeric limit or page throws NumberFormatException out of get; the limit
                // is narrowed to a short.
                limit = new Integer(Integer.parseInt(strLimit)).shortValue();
            } else if("page".equals(p)) {
                String strPage = (String)_p.get("page");
                page = new Integer(Integer.parseInt(strPage)).intValue();
            } else if("MCSurl".equals(p)) {
                mcsURL = (String)_p.get("MCSurl");
            } else if("sort".equals(p)) {
                // The first character gives the direction and the rest the column: "atitle" gives
                // ascending on "title"; "d" gives descending on the default "modified".
                sort = (String)_p.get("sort");
                if(sort.length() > 0) {
                    ascending = "a".equals(sort.substring(0,1));
                    sort = sort.substring(1);
                    if ("".equals(sort)) {
                        sort = "modified";
                    }
                }
            } else if("fields".equals(p)) {
                // A leading "-" turns the list into an exclusion list: "-owner,icon" gives
                // excludeFields true and fields [owner, icon]. An empty string keeps fields empty,
                // meaning every field.
                String strFields = (String)_p.get("fields");
                if(!strFields.equals("")){
                    if(strFields.startsWith("-")){
                        strFields = strFields.substring(1);
                        excludeFields = true;
                    }
                    String[] arrayFields = strFields.split(",");
                    fields = new StringList(arrayFields);
                }
            } else if("withactions".equals(p)) {
                withActions = (String)_p.get("withactions");
            }      
        }

        _trace.debug("DO GET CHILDREN");

        if(!getChildren(limit, page, sort, ascending, mcsURL, fields, excludeFields, physicalid, withActions)){
            return null;
        }
        // Ceiling division: 25 items with limit 10 gives (24 / 10) + 1 = 3 pages. With limit 0 or
        // no items the page count stays 0.
        if(limit > 0 && _totalCount > 0)
            _totalPage = ((_totalCount - 1) / limit) + 1;

        return this;
    }
    
    /**
     * Runs the query and builds the items; any exception is logged, a transaction opened here is
     * aborted, and false is returned.
     */
    private boolean getChildren(
        short limit,
        int page,
        String sort,
        boolean ascending,
        String mcsURL,
        StringList fields,
        boolean excludeFields,
        String physicalid,
        String withActions)   {
    
        _trace.debug("GET CHILDREN");

        // True when no field list is given, when "accessright" is listed in include mode, or when
        // it is absent from an exclusion list. Example: fields [title] in include mode gives false
        // != false, so rights are not fetched in batch.
        boolean calculateAccessRight = fields.isEmpty() || excludeFields != fields.contains("accessright");

        // Node-factory selects plus the generic format's file name, size and checksum, read back
        // below from each object map.
        IX3DDriveNodeFactory fact = X3DDriveFactoryService.getNodeFactory();
        StringList objectSelects = new StringList();
        fact.getSelects(objectSelects);
        objectSelects.add("format[generic].file.name");
        objectSelects.add("format[generic].file.size");
        objectSelects.add("format[generic].file.checksum");
        String parentPhysicalId = physicalid;
        boolean startedTransaction = false;
        
        try {
            
            _trace.debug("Getting content of " + parentPhysicalId);
            
            // A transaction is started only if none is active, and commit or abort below happens
            // only for one started here, so a caller's transaction is left to the caller.
            if(!_context.isTransactionActive()) {
                _context.start(false);
                startedTransaction = true;
            }

            // These ids are passed to getListOfObjects and addInformations; the subclass query
            // returns only the requested page, already sorted.
            String rootFolderID = ENODriveServices.getRootFolderID(_context);
            String trashID = ENODriveServices.getTrashID(_context);
            String user = _context.getUser();

            /*
            Begin QUERY ----------------------
            Abstract method to get the list of children
            */
            MapList objectList = getListOfObjects(physicalid, rootFolderID, trashID, objectSelects, page, limit, sort, ascending, calculateAccessRight);
            /*
            END QUERY ------------------------
            */
            _trace.debug("TREAT THE PAGE");
            long chrono = System.currentTimeMillis();

            String type;
            String owner;
            String contentID;
            String title; 
            String alias;
            String description;
            String modified;
            String originated;
            Map info;

            // Rights settled during propagation, keyed by physical id; its parents are looked up
            // here when the recursive batch is applied.
            Map<String, ContentAccessRight> accessRightDatas = new HashMap<String, ContentAccessRight>();
            List<ContentNeedAccessRight> needAccessRight = new ArrayList<ContentNeedAccessRight>();
            // Insertion-ordered so that ancestors, which calculateShareRightsRecurse puts before
            // their descendants, are resolved first in the batch loop below.
            Map<String, ContentAccessRight> needAccessRightRecurse = new LinkedHashMap<String, ContentAccessRight>();

            if (null != objectList) {
                for (Iterator objectListItr = objectList.iterator(); objectListItr.hasNext();) {
                    Map objectMap = (Map) objectListItr.next();
                    if (null != objectMap) {
                        contentID = (String)objectMap.get("physicalid");
                        type = (String) objectMap.get("type");

                        boolean addToMyDrive = false;

                        // An item counts as added to My Drive only with a non-empty alias, and
                        // only when the subclass enables aliases or the parent id is
                        // "sharedwithme" in any case.
                        alias = (String) objectMap.getOrDefault("from[Added Shared Content].attribute[MyDrive Alias]", null);
                        if (null != alias && !alias.isEmpty()){
                          if (doGetAlias() ||
                              "sharedwithme".equalsIgnoreCase(_parentID)){
                            addToMyDrive = true;
                          }
                        }
                        title = (String) objectMap.get("attribute[Title]");
                        description = (String) objectMap.get("description");
                        
                        info = new HashMap();
                        info.put("Title", title);
                        if(doGetAlias()){
                            info.put("alias", alias);
                        } else info.put("alias", null);

                        info.put("addtomydrive", addToMyDrive);
                        info.put("description", description);
                        info.put("physicalid", contentID);
                        info.put("parentid", _parentID);
                        owner = (String) objectMap.get("owner");
                        // Added items take the "ADDTOMYDRIVE" root instead of the container's
                        // root.
                        String root = _parentRoot;
                        if (addToMyDrive) root = "ADDTOMYDRIVE";
                        info.put("root",root);

                        // Returns false when no right was put into info, leaving it to one of the
                        // two batch paths below.
                        boolean accessrightExist = setAccessRight(info, withActions, user, owner, _parentAR, contentID, _parentRoot, addToMyDrive);

                        if(!accessrightExist){
                            if (!addToMyDrive && !doCalculateAccessRights()){
                                // idx is _contents.size(), the index the item will get when
                                // appended below; items with no right in info are never skipped by
                                // the none check, so the index stays valid.
                                needAccessRight.add(new ContentNeedAccessRight(contentID, addToMyDrive, _contents.size()));
                            } else {
                                // Propagation path, used for added items or when the subclass
                                // turns on doCalculateAccessRights; a right settled at once goes
                                // straight into info, otherwise the item stays pending.
                                if(calculateShareRights(_contents.size(), accessRightDatas, needAccessRightRecurse, contentID, EAccessRight.none, true, _parentID))
                                    info.put("accessright", accessRightDatas.get(contentID).acccessRight);
                            }   
                        }

                        info.put("format[generic].file.name", objectMap.get("format[generic].file.name"));
                        info.put("format[generic].file.size", objectMap.get("format[generic].file.size"));
                        // The generic-format checksum is exposed as hashmd5, with an empty string
                        // when it was not selected.
                        info.put("hashmd5", objectMap.getOrDefault("format[generic].file.checksum", ""));
                        info.put("Extension", objectMap.get("attribute[Extension]"));
                        info.put("Client Created", ENOModelCommonServices.formatDate(_context, (String)objectMap.get("attribute[Client Created]")));
                        info.put("Client Modified", ENOModelCommonServices.formatDate(_context, (String)objectMap.get("attribute[Client Modified]")));
                        info.put("Last Modifier", objectMap.get("attribute[Last Modifier]"));
                        info.put("Originator", objectMap.getOrDefault("attribute[Originator]",""));
                        info.put("Last Editor", objectMap.getOrDefault("attribute[Last Editor]", ""));

                        if(_blockActions && user.equalsIgnoreCase(owner)){
                          info.put("blockactions", "TRUE");
                        }

                        modified = (String) objectMap.get("modified");
                        originated = (String) objectMap.get("originated");
                        // The flag defaults to "false" when the sharing select is missing.
                        info.put("shared", objectMap.getOrDefault("from[Sharing Access]", "false"));
                        
                        //if level of expand == 1 means it's a subfolder else it's shared folder
                        boolean directShare = "1".equals(objectMap.getOrDefault("level", "1"));
                        // Items at expansion level 1 (or with no level) are direct children; only
                        // a deeper level stores directshare=false.
                        if(!directShare)
                            info.put("directshare", directShare);

                        // favorite is set only when the select returned a value, so clients may
                        // see it missing.
                        String isFavorite = (String) objectMap.getOrDefault("from[Drive Favorite Content]", null);
                        if (null != isFavorite )
                            info.put("favorite","TRUE".equalsIgnoreCase(isFavorite));

                        // Subclass hook to add container-specific keys before the item is built.
                        addInformations(objectMap, info, rootFolderID, trashID);
                        
                        // Items whose right is already settled as none are left out of the page.
                        EAccessRight ar = (EAccessRight)info.getOrDefault("accessright",null);

                        if(null != ar && EAccessRight.none.equals(ar)){
                          continue;
                        }

                        // Built from info with the requested field set; appending keeps its index
                        // equal to the idx recorded above.
                        X3DENOIBusinessObject jo = setContentInformation(info, type, owner, modified, originated, mcsURL, fields, excludeFields);
                        
                        _contents.add(jo);
                    }
                    
                }
            }

            chrono = System.currentTimeMillis() - chrono;
            _trace.debug("TREAT THE PAGE : " + chrono + "ms");

            _trace.debug("GET ACCESS RIGHTS : " + calculateAccessRight);
            chrono = System.currentTimeMillis();

            // Rights come back as a list parallel to the ids, so rights.get(i) belongs to
            // rightsPhyID.get(i), in ancestor-first order.
            if (calculateAccessRight && !needAccessRightRecurse.isEmpty()){
                List<String> rightsPhyID = needAccessRightRecurse.keySet().stream().collect(Collectors.toList());
                List<EAccessRight> rights = AccessRightsServicesProvider.getAccessRightsNavigationServices().getSharingAccess(_context, rightsPhyID);
                Map<String, Object> updateInfo = new HashMap<String, Object>();

                for( int i = 0; i < rights.size(); i++){
                    String phId = rightsPhyID.get(i);
                    EAccessRight ar = rights.get(i);
                    ContentAccessRight data = needAccessRightRecurse.get(phId);
                    // A child combines the batch right with its parent's right, which an earlier
                    // loop pass has already put into accessRightDatas; entries without a parent
                    // take the batch right as is.
                    if (!data.parentPID.isEmpty()){
                        ContentAccessRight parentData = accessRightDatas.get(data.parentPID);
                        data.acccessRight = getARfromParentAR(parentData.acccessRight, ar);
                        data.isAddedToDrive = parentData.isAddedToDrive || data.isAddedToDrive;
                    } else {
                        data.acccessRight = ar;
                    }
                    accessRightDatas.put(phId, data);
                    // Ancestor-only entries (idx -1) only feed their descendants and update no
                    // item.
                    if (data.idx != -1){
                        updateInfo.put("accessright", data.acccessRight);
                        boolean directShare = data.isAddedToDrive;

                        // The My Drive root is forced only on the flat-batch setting; when the
                        // subclass calculates rights itself, root is left alone.
                        if (directShare && !doCalculateAccessRights())
                            updateInfo.put("root", "ADDTOMYDRIVE");

                        updateInfo.put("withactions", withActions);
                        X3DENOIBusinessObject content = _contents.get(data.idx);
                        content.setInformations(updateInfo);
                        // The map is reused for the next item, so it is cleared to keep the root
                        // key from carrying over.
                        updateInfo.clear();
                    }
                }
            }

            if (calculateAccessRight && !needAccessRight.isEmpty()){

                IAccessRightsNavigationServices serv = AccessRightsServicesProvider.getAccessRightsNavigationServices();

                List<String> toAR = new ArrayList<String>();
                for (ContentNeedAccessRight data : needAccessRight) {
                    toAR.add(data.phyID);
                }
                
                List<EAccessRight> rights = serv.getSharingAccess(_context, toAR);

                // Results are applied only when the service returned one right per requested id;
                // otherwise these items keep no access right.
                if (null != rights && rights.size() == toAR.size()){
                    
                    Map<String, Object> updateInfo = new HashMap<String, Object>();

                    for( int i = 0; i < rights.size(); i++){

                        EAccessRight rightOfObject = rights.get(i);
                        // Items not added to My Drive are capped from below by the container's
                        // right.
                        if (!needAccessRight.get(i).isAddedToDrive){
                            rightOfObject = getARfromParentAR(_parentAR, rightOfObject);
                        }
                        
                        _trace.debug("Final Calculated AR is : " + rightOfObject.toString());
                        updateInfo.put("accessright", rightOfObject);
                        updateInfo.put("withactions", withActions);

                        // The stored idx maps the result back to its item, since some page items
                        // never entered this list.
                        int idx = needAccessRight.get(i).idx;
                        X3DENOIBusinessObject content = _contents.get(idx);
                        content.setInformations(updateInfo);
                    }
                }
            }

            chrono = System.currentTimeMillis() - chrono;
            _trace.debug("GET ACCCES RIGHTS : " + chrono + "ms");
            
            // Commit only the transaction opened by this call.
            if (startedTransaction)
                _context.commit();
            return true;
          } catch(Exception e) {
            _trace.error("Object not found", e);
            if (startedTransaction)
                ENODriveServices.abortTransaction(_context);
            return false;
          }
    }

    /**
     * Returns whichever of the two rights has the larger toInt value, except that when the product
     * of the two values is 6 the result is edit_share.
     */
    protected EAccessRight getARfromParentAR(EAccessRight parentAR, EAccessRight ar){

        EAccessRight newAR = ar;

        if (parentAR.toInt() > newAR.toInt()){
            newAR = parentAR;
        }
        
        if (parentAR.toInt()*ar.toInt() == 6){
            newAR = EAccessRight.edit_share;
        }

        return newAR;
    }

    /*
     * @parameters idx --> content contains position
     * @parameters accessRightDatas --> datas to calculate AR to send to front (final content)
     * @parameters needAccessRightRecurse --> to back propagate AR in case of shared content
     * @parameters ojID --> object Id to get AR
     * @parameters ar --> object AR from parent
     * @parameters addedToDrive --> if part of shared by someone to me (direct shared), == highest AR (share)
     * @parameters parentID --> direct parent (4 back propagation)
     */
    protected boolean calculateShareRights(int idx, 
                                           Map<String, ContentAccessRight> accessRightDatas, 
                                           Map<String, ContentAccessRight> needAccessRightRecurse,
                                           String ojID, 
                                           EAccessRight ar, 
                                           boolean addedToDrive,
                                           String parentID) throws MatrixException {

        // Returns true only when the object's right was settled now; otherwise the object is left
        // in needAccessRightRecurse for the batch call.
        boolean armanaged = false;
        _trace.debug("Calculate ShareRights for " + ojID + " " + ar.toString() + " " + addedToDrive + " " + parentID); 

        // Already settled, for example as an ancestor of an earlier item.
        if (accessRightDatas.containsKey(ojID)){
            armanaged = true;
        } else if ((addedToDrive && EAccessRight.edit_share.equals(ar)) || parentID.isEmpty()){
            accessRightDatas.put(ojID, new ContentAccessRight(parentID, ar, addedToDrive, idx));
            if (needAccessRightRecurse.containsKey(ojID)){
                needAccessRightRecurse.remove(ojID);
            }
            armanaged = true;
        } else if (needAccessRightRecurse.containsKey(ojID)){
            ContentAccessRight newData = needAccessRightRecurse.get(ojID);
            newData.acccessRight = getARfromParentAR(newData.acccessRight, ar);
            newData.isAddedToDrive = newData.isAddedToDrive || addedToDrive;
            newData.idx = idx;

            // Promoted to settled when the merged right is edit_share, or any right other than
            // none at the top of its chain.
            if (EAccessRight.edit_share.equals(newData.acccessRight) || (!EAccessRight.none.equals(newData.acccessRight) && newData.parentPID.isEmpty())){
                accessRightDatas.put(ojID, newData);
                needAccessRightRecurse.remove(ojID);
                armanaged = true;
            }
        } else {   
            StringList parentsOID = new StringList();
            IX3DDriveNodeFactory fact = X3DDriveFactoryService.getNodeFactory();
            IX3DDriveNode parent = fact.getDriveNode(_context, "", ojID);
            parent.open(_context);
            // getListOfParentIds fills parentsOID and returns a level count used for the
            // added-to-drive flag.
            int levelHier = ENODriveServices.getListOfParentIds(_context, parent, parentsOID);     

            // The first id of the list is dropped and the level count lowered by one before the
            // chain is walked.
            parentsOID.remove(0);
            levelHier--; 

            // The object counts as added to drive when either the caller says so or the level
            // count is still non-negative.
            armanaged =  calculateShareRightsRecurse(idx, accessRightDatas, needAccessRightRecurse, parentsOID, levelHier, ojID, ar, addedToDrive || levelHier >= 0);
        }

        _trace.debug("End calculate ShareRights for " + ojID + " " + armanaged); 
        return armanaged;
    }

    /**
     * Consumes parentsID from the front, one parent per level; the list is shared with the
     * recursive calls, so each call shortens it for the ones that follow.
     */
    protected boolean calculateShareRightsRecurse(int idx, 
                                           Map<String, ContentAccessRight> accessRightDatas, 
                                           Map<String, ContentAccessRight> needAccessRightRecurse,
                                           StringList parentsID,
                                           int levelHier, 
                                           String ojID, 
                                           EAccessRight ar, 
                                           boolean addedToDrive) throws MatrixException {

        boolean armanage = false;
        
        // End of the chain: entry with no parent, pending when its right is none and settled
        // otherwise; this case always returns false.
        if(parentsID.size() == 0){
            ContentAccessRight data = new ContentAccessRight("", ar, addedToDrive, idx);
            if (EAccessRight.none.equals(ar))
                needAccessRightRecurse.put(ojID, data);
            else
                accessRightDatas.put(ojID, data);

        } else {
            // Levels count down from levelHier, so only the first levelHier + 1 steps of the walk
            // are flagged as added to drive.
            boolean isAddedToDrive     = levelHier >= 0;
            levelHier--;

            String parentID = parentsID.remove(0); 

            // edit_share is already the highest right, so it is settled without looking at the
            // parent.
            if (EAccessRight.edit_share.equals(ar)){
                accessRightDatas.put(ojID, new ContentAccessRight(parentID, ar, isAddedToDrive, idx));
                armanage = true;

            } else if (accessRightDatas.containsKey(parentID)) {

                // Parent settled: combine rights and propagate the added-to-drive flag from this
                // level, the parent or the caller.
                ContentAccessRight parentData = accessRightDatas.get(parentID);
                EAccessRight newAR = getARfromParentAR(parentData.acccessRight, ar);
                boolean isDirectShare = isAddedToDrive || parentData.isAddedToDrive || addedToDrive;

                ContentAccessRight data = new ContentAccessRight(parentID, newAR, isDirectShare, idx);

                // Settled only for page items whose own right is not none or whose combined right
                // is edit_share; otherwise the batch call must supply the item's own right.
                if ((idx != -1) && (!EAccessRight.none.equals(ar) || EAccessRight.edit_share.equals(newAR))){
                    accessRightDatas.put(ojID, data);
                    armanage = true;
                }
                else {
                    needAccessRightRecurse.put(ojID, data);
                }
            } else if (needAccessRightRecurse.containsKey(parentID)){
                ContentAccessRight parentData = needAccessRightRecurse.get(parentID);
                EAccessRight newAR = getARfromParentAR(parentData.acccessRight, ar);
                boolean isDirectShare = isAddedToDrive || parentData.isAddedToDrive;
                ContentAccessRight data = new ContentAccessRight(parentID, newAR, isDirectShare, idx);

                if((idx != -1) && EAccessRight.edit_share.equals(newAR) && isDirectShare){
                    accessRightDatas.put(ojID, data);
                    armanage = true;
                }
                else
                    needAccessRightRecurse.put(ojID, data);
            } else {
                // Parent unknown: it is queued first, with idx -1 and right none, which places the
                // whole ancestor chain ahead of this object in the insertion-ordered map.
                calculateShareRightsRecurse(-1, accessRightDatas, needAccessRightRecurse, parentsID, levelHier, parentID, EAccessRight.none, isAddedToDrive);
                
                // Queued with its own right; its parent's right is combined in when the batch
                // results are applied.
                ContentAccessRight data = new ContentAccessRight(parentID, ar, addedToDrive, idx);

                needAccessRightRecurse.put(ojID, data);
            }
        }
        return armanage;
    }

    /**
     * Fills the display fields of info for one item and builds the business object from it.
     */
    protected X3DENOIBusinessObject setContentInformation(Map info,
                                                          String type,
                                                          String owner,
                                                          String modified,
                                                          String originated,
                                                          String mcsURL,
                                                          StringList fields,
                                                          boolean excludeFields){

        boolean displayAll = false;
        // When fields are excluded, every field not listed is displayed
        boolean typeManage = excludeFields;
        // Each flag starts at excludeFields: with "-icon" every flag except icon ends true; with
        // an include list of "type", only type does.
        boolean iconManage = excludeFields;
        boolean ownerManage = excludeFields;
        boolean modifManage = excludeFields;
        boolean creatManage = excludeFields;
        boolean origManage = excludeFields;
        boolean leditManage = excludeFields;

        // An empty field list shows everything, whatever the mode.
        if(fields.isEmpty()){
            displayAll = true;
        } else {
            for (Object item: fields.toArray()) {

                String s = (String)item;
                if (s.equals("type")){
                    typeManage = !excludeFields;
                } else if (s.equals("icon")){
                    iconManage = !excludeFields;
                } else if (s.equals("owner") || s.equals("fullnameowner")){
                    ownerManage = !excludeFields;
                } else if (s.equals("modified")){
                    modifManage = !excludeFields;
                } else if (s.equals("created")){
                    creatManage = !excludeFields;
                } else if (s.equals("originator")){
                    origManage = !excludeFields;
                } else if (s.equals("lasteditor")){
                    leditManage = !excludeFields;
                }              
            }
        }

        // The label comes from the framework string bundle under "emxFramework.Type." plus the
        // type with the "VPLMtyp/" prefix removed.
        if(displayAll || typeManage){
            String value = type;
            value = value.replace("VPLMtyp/", "");

            String attr = "emxFramework.Type." + value;
            String av = EnoviaResourceBundle.getProperty(_context, "emxFrameworkStringResource", _context.getLocale(), attr);
            // When the bundle returns the key itself, no translation exists and the stripped type
            // name is shown instead.
            if(av.equals(attr))
                av = value;
            info.put("type", av);
        }
        // The raw type is always kept, whatever fields were asked for.
        info.put("realtype", type);

        if(displayAll || iconManage)
            info.put("icon", ENODriveServices.getIcon(_context, mcsURL, type));

        if(displayAll || ownerManage) {
            String ownerFullname = ENODriveServices.getPersonFullName(_context, owner, _personNames);
            info.put("owner", owner);
            info.put("fullnameowner", ownerFullname);
        }

        // Falls back to the owner when the originator field is not requested, and is then used for
        // the last-editor fallback.
        String originator = owner;
        if(displayAll || origManage) {
            // The raw login goes to creator while Originator is overwritten with the full name.
            originator = (String)info.get("Originator");
            String fullname = ENODriveServices.getPersonFullName(_context, originator, _personNames);
            info.put("Originator", fullname);
            info.put("creator", originator);
        }

        if(displayAll || leditManage) {
            String lastEditor = (String)info.get("Last Editor");
            // An empty Last Editor falls back to the originator, or to the owner when the
            // originator was not resolved.
            String id = lastEditor.isEmpty() ? originator : lastEditor;
            String fullname = ENODriveServices.getPersonFullName(_context, id, _personNames);
            info.put("Last Editor", fullname);
        }

        if(displayAll || modifManage)
            info.put("modified", ENOModelCommonServices.formatDate(_context, modified));

        if(displayAll || creatManage)
            info.put("created", ENOModelCommonServices.formatDate(_context, originated));

        // The factory builds the item from the completed map.
        return ENODriveObjectFactory.createBusinessObject(_context, info);
    }

    /**
     * The owner always gets edit_share, and an edit_share container passes it to children not
     * added to My Drive. Other cases go to the subclass, whose result is returned.
     */
    protected boolean setAccessRight(
        Map info, 
        String withActions, 
        String user, 
        String owner, 
        EAccessRight parentAR, 
        String physicalID, 
        String parentRoot,
        boolean addedToDrive
        ) {
        boolean accessrightExist = true;

            if (user.equals(owner)){
                info.put("accessright", EAccessRight.edit_share);
                info.put("withactions", withActions);
            }
            else if(parentAR.equals(EAccessRight.edit_share) && !addedToDrive) {
                info.put("accessright", parentAR);
                info.put("withactions", withActions);                
            } else {
                accessrightExist = setAccessRightInt(info, withActions, user, owner, parentAR, physicalID, parentRoot);
            }
         
        return accessrightExist;
    }

    /**
     * Subclass fallback for the right; returning false sends the item to one of the batch lookups
     * in getChildren.
     */
    protected abstract boolean setAccessRightInt(
        Map info, 
        String withActions, 
        String user, 
        String owner, 
        EAccessRight parentAR, 
        String physicalID, 
        String parentRoot);

    /**
     * Subclass query returning the maps for the requested page, sorted by sortColumn; it must also
     * set _totalCount for the page count.
     */
    protected abstract MapList getListOfObjects(
        String physicalid,
        String rootFolderID,
        String trashID,
        StringList objectSelects,
        int page,
        short limit,
        String sortColumn, 
        boolean orderDirection,
        boolean calculateAccessRight) throws Exception;


    /**
     * Hook to add subclass-specific keys to info from the object's map.
     */
    protected abstract void addInformations(Map objectMap, Map info, String rootFolderID, String trashID);

    /**
     * When true, unresolved items are settled through calculateShareRights instead of the flat
     * batch, and the root is not forced to "ADDTOMYDRIVE".
     */
    protected boolean doCalculateAccessRights(){
        return false;
    };

    /**
     * When true, the My Drive alias is exposed and on its own marks aliased items as added to My
     * Drive.
     */
    protected boolean doGetAlias(){
        return false;
    };

    /**
     * Drains the expansion, splits targets into folders and other objects, sorts each group by
     * sortattribute, and returns one page with folders before documents; it also sets _totalCount
     * and closes the iterator.
     */
    protected MapList treatExpansionIteratorResult(ExpansionIterator exp, 
        int page,
        int limit,
        String sortColumn,
        boolean orderDirection)  throws MatrixException{

        MapList objectsList = new MapList();
        // Counts every target before paging, so the page count covers all children.
        _totalCount = 0;
        String mapAttr = sortColumn; 

        boolean alias = false;

        // "title" and "alias" both sort on the Title attribute; "alias" also lets a non-empty My
        // Drive alias replace that value.
        if("title".equals(mapAttr)){
            mapAttr = DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE); 
        } else if("alias".equals(mapAttr)){
            mapAttr = DomainObject.getAttributeSelect(DomainConstants.ATTRIBUTE_TITLE); 
            alias = true;
        }
        
        _trace.debug("SORT BY : " + mapAttr + (alias ? " with alias." : "" ));
        _trace.debug("SEPARATE FOLDER AND DOCUMENTS");

        long chrono = System.currentTimeMillis();
        
        MapList listFolder = new MapList();
        MapList listDocument = new MapList();

        while(exp.hasNext()) {
          RelationshipWithSelect relSelect = (RelationshipWithSelect)exp.next();
          BusinessObjectWithSelect bos = relSelect.getTarget(); 
          String type = bos.getSelectData("type");
          _trace.debug("FOUND A " + type);
          Map map = new HashMap();

          // Relationship selects are stored under "rel[...]" keys, and one matching the sort
          // column sets sortattribute first.
          final String sortKey = mapAttr;
          relSelect.getSelectData().forEach((p,v)->{
            String key = "rel[" + p + "]";
            map.put(key, v);
            if(sortKey.equals(key))
                map.put("sortattribute", getSortAttributeFormatted(v));
          });
          
          //Add the different value of Object Selection
          for (Iterator columnIter = bos.getSelectKeys().iterator(); columnIter.hasNext();) {
              // Only the first value of a multi-valued select is kept.
              String key = (String)columnIter.next();
              List valueList = bos.getSelectDataList(key);
              if(valueList != null){
                    String value = (String)valueList.get(0);

                    // An object select fills sortattribute only when a relationship select has not
                    // already done so.
                    if (mapAttr.equals(key) && ((String)map.getOrDefault("sortattribute", "")).isEmpty()){
                      map.put("sortattribute", getSortAttributeFormatted(value));
                    }
                    
                    // A non-empty alias overrides sortattribute whichever key comes first, because
                    // this check does not require it to be empty.
                    if ("from[Added Shared Content].attribute[MyDrive Alias]".equalsIgnoreCase(key) && alias && !value.isEmpty()){
                        map.put("sortattribute", getSortAttributeFormatted(value));
                    }

                    map.put(key, value);
              }
          }
          // Items with no sort value get an empty string so the sort always finds the key.
          map.putIfAbsent("sortattribute", "");
          
          // Only type "DriveFolder" counts as a folder; every other type is sorted with the
          // documents.
          if ("DriveFolder".equals(type)){
              listFolder.add(map);
          } else {
              listDocument.add(map);
          } 
          
          _totalCount++;
        }

        // The iterator is closed here, after all targets have been read.
        exp.close();
        _trace.debug("FOUND " + _totalCount);
        chrono = System.currentTimeMillis() - chrono;
        _trace.debug("SEPARATE FOLDER AND DOCUMENTS : " + chrono + "ms");
        _trace.debug("SORT AND GET PAGE");
        chrono = System.currentTimeMillis();

        // Paging runs over folders then documents as one list: page 1 with limit 10, 15 folders
        // and 20 documents gives start 10 and end 20.
        int start = page * limit;
        int end = (page + 1) * limit;
        
        // A zero limit returns every item.
        if (limit == 0)
            end = _totalCount;

        // Folders are sorted only when the page starts among them; in the example this takes
        // folders 10 to 14.
        if (start < listFolder.size()) {

            MapList list = X3DDriveSortServices.sortMapList(listFolder, "sortattribute", orderDirection);

            for (int i = start; i < list.size() && i < end; i++){
                objectsList.add(list.get(i));
              }
        } 

        // The rest of the page comes from documents, with indexes moved past the folders: start
        // becomes 0 and end 20 - 15 = 5, so documents 0 to 4 are taken. Page 2 gives start 5 and
        // end 15.
        if (end >= listFolder.size()) {
              start = start > listFolder.size() ? start - listFolder.size() : 0;
              end = end - listFolder.size();
            

            MapList list = X3DDriveSortServices.sortMapList(listDocument, "sortattribute", orderDirection);

            for (int i = start; i < list.size() && i < end ; i++){
                objectsList.add(list.get(i));
              }
        } 
     
  
        chrono = System.currentTimeMillis() - chrono;
        _trace.debug("END SORT : " + chrono + "ms");
        return objectsList;
    }

    /**
     * Tries to format any sort value as a date, not just date fields.
     */
    private String getSortAttributeFormatted(String date){

        String out = ENOModelCommonServices.formatDate(_context, date);

        // A value that does not format as a date is kept as raw text.
        if(out == null){
            return date;
        }
        return out;
    }
}
