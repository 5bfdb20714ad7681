package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveBO;
import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveNode;
import com.lanvebex.drive.model.itf.XDriveNamingException;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base for a Drive business object
 * 
 */
public class X3DDriveBO implements IX3DDriveBO, DomainConstants {

	private static XLogger	_log	= XLoggerFactory.getXLogger(X3DDriveBO.class);
	/**
	 * Regex character class of the characters rejected in names: double quote, single quote,
	 * dollar, semicolon and comma.
	 */
	protected static String	NONSUPPORTERCHARINNAMES	= "[\"'$;,]";
	/**
	 * The BO supported by this folder
	 */
	protected DomainObject _domainObject;

	
	/**
	 * @param objectId
	 *            Drive id of the folder
	 * @throws Exception
	 */
	public X3DDriveBO(String objectId) throws Exception {
		// Only wraps the id; nothing is read from the database until a method is called with a
		// context.
		_domainObject = new DomainObject(objectId);
	}

	
	/**
	 * Create the object and connect it to parent folder
	 * 
	 * @param context
	 *            MQL Context
	 * @param type
	 *            Type of objecy to be created
	 * @param name
	 *            Name of the objcet to be created (have to follow the naming pattern)
	 * @param revision
	 *            Rev of the objcet to be created
	 * @param description
	 *            Description of the objcet to be created
	 * @param parent
	 *            Parent node to expand (folder/container)
	 * @param owner
	 *            The userId of current user
	 * @param options 
	 * 				Optional Map containing information specific to a child implementation	 
	 * @return the ID of the created object
	 * @throws XDriveNamingException The exception to be thrown if the name violates the naming rules of the object
	 */
	public String create(Context context, String type, String name, String revision, String description, IX3DDriveFolder parent,
			String owner, Map<String, String> options) throws XDriveNamingException, MatrixException {
		// This base version creates nothing and always returns null; subclasses provide the actual
		// creation.
		_log.entry();
		
		_log.exit();
		return null;
	}

	public void setAttributeValue(Context context, String attribute, String value) throws FrameworkException {
		_domainObject.setAttributeValue(context, attribute, value);

	}

	public void setAttributeValues(Context context, Map attributes) throws FrameworkException {
		_domainObject.setAttributeValues(context, attributes);
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
		_domainObject.setAttributeValues(context, attributes);
	}

	public void open(Context context) throws MatrixException {
		_domainObject.open(context, false);
	}

	public void close(Context context) throws MatrixException {
		_domainObject.close(context);
	}

	public boolean exists(Context context) throws MatrixException {
		return _domainObject.exists(context);
	}

	public String getObjectId(Context context) throws MatrixException {
		return _domainObject.getObjectId(context);
	}

	public String getPhysicalId(Context context) throws MatrixException {
		// Read through a select on this object, so it costs one query per call and needs no prior
		// open.
		return getInfo(context, "physicalid");
	}

	public String getModified(Context context) throws MatrixException {
		return _domainObject.getModified(context);
	}

	public Map getInfo(Context context, StringList selectables) throws FrameworkException {
		return _domainObject.getInfo(context, selectables, null);
	}

	public String getInfo(Context context, String selected) throws FrameworkException {
		return _domainObject.getInfo(context, selected);
	}

	/**
	 * The base implementation does nothing; a subclass that supports deletion must override it.
	 */
	public void delete(Context context, IX3DDriveFolder parent) throws MatrixException {	}

	public void connect(Context context, String name, boolean from, IX3DDriveNode to) throws MatrixException {
		ConnectParameters connectParameters = new ConnectParameters();
		connectParameters.setRelType(name);
		connectParameters.setTarget(to.getObjectId(context));
		connectParameters.setFrom(from);
		_domainObject.connect(context, connectParameters);
	}

	protected void connect(Context context, String name, boolean from, IX3DDriveNode to, AttributeList listAttributes) throws MatrixException {
		ConnectParameters connectParameters = new ConnectParameters();
		connectParameters.setRelType(name);
		connectParameters.setTarget(to.getObjectId(context));
		connectParameters.setFrom(from);
		connectParameters.setAttributeList(listAttributes);
		_domainObject.connect(context, connectParameters);
	}

	public void disconnect(Context context, String name, boolean from, IX3DDriveNode to) throws MatrixException {
		_domainObject.disconnect(context, new RelationshipType(name), from, to.toDomainObject());
	}
	
	/**
	 * Execute an 'expand' and return the iterator
	 * 
	 * @param context
	 *            MQL Context
	 * @param relationshipPattern
	 *            name of relations
	 * @param typePattern
	 *            the type of child to be selected
	 * @param busSelects
	 *            select expression for objects
	 * @param relSelects
	 *            select expression for relations
	 * @param objectTo
	 *            If true, follow 'content' relation (ie. get parent). Otherwise, get children.
	 * @param objectFrom
	 *            If true, expand in the 'from' direction
	 * @param recurse
	 *            recurseLevel
	 * @param whereExpression
	 *            object where clause
	 * @param relationshipWhere
	 *            relationship where clause
	 * @param limit
	 *            reply limit
	 * @param pageSize
	 *            reply pageSize
	 * @return the iterator
	 */
	public ExpansionIterator getExpansionIterator(Context context, String relationshipPattern, String typePattern, StringList busSelects, StringList relSelects, boolean objectTo,
			boolean objectFrom, short recurse, String whereExpression, String relationshipWhere, short limit, short pageSize) throws MatrixException {
		// Null selects are replaced with empty lists, so callers may pass null when they need no
		// selected data.
		if (null == busSelects)
			busSelects = new StringList(0);
		if (null == relSelects)
			relSelects = new StringList(0);

		ExpandParams params = ExpandParams.getParams();
		// The expansion starts from this object's id, resolved with the given context on each
		// call.
		params.setId(getObjectId(context));
		params.setRelPattern(relationshipPattern);
		params.setTypePattern(typePattern);
		params.setGetTo(objectTo);
		params.setGetFrom(objectFrom);
		params.setRecurse(recurse);
		params.setObjWhere(whereExpression);
		params.setRelWhere(relationshipWhere);
		// An empty end-object clause adds no filter on the last level of the expansion.
		params.setEndObjWhere("");
		params.setLimit(limit);
		// Hidden objects are checked, duplicates reached by several paths are returned once, and
		// subtypes of typePattern also match.
		params.setCheckHidden(true);
		params.setPreventDuplicates(true);
		params.setSubstituteIndxName(true);
		params.setDerivedTypes(true);
		params.setBusSelects(busSelects);
		params.setRelSelects(relSelects);
		params.setPageSize(pageSize);
		// Fixed points and filters are explicitly cleared so no state from an earlier use of the
		// params object carries over.
		params.setFixedPoints(null);
		params.setIsList(true);
		params.setFilters(null);

		return _domainObject.getExpansionIterator(context, params);
	}

	/**
	 * Domain's wrapper for DomainObject findObjects method, searching any revision.
	 * 
	 * @param context
	 *            MQL context object.
	 * @param type
	 *            Indicates the type of Business Objects (BusObjects) on which to search.
	 * @param name
	 *            Indicates the criteria by which to search. Null is not acceptable.
	 * @param fields
	 *            Vector of selectables to be returned from the query
	 * @return MapList object consisting of Maps for each object that matched the query.
	 * @throws FrameworkException
	 *             If a process exception occurs.
	 */
	public MapList findObjects(Context context, String type, String name, StringList fields) throws FrameworkException {
		// Any revision and any name pattern from the caller match; the name argument goes in the
		// where position of findObjects.
		return DomainObject.findObjects(context, type, "*", name, fields);
	}

	
	public MapList findObjects(Context context, String sType, String sName, String sRevision, String sWhere,
			StringList objectSelects) throws FrameworkException {
		// Vault and owner are wildcards here; the boolean true is passed on to
		// DomainObject.findObjects unchanged.
		return DomainObject.findObjects(context, sType, sName, sRevision, "*", "*", sWhere, true, objectSelects);			
	}
        
	public MapList findObjectsbyIds(Context context, String[] objIds, StringList objectSelects) throws MatrixException { 
		MapList objectList = new MapList();
		BusinessObjectWithSelectList businessObjects = new BusinessObjectWithSelectList();
		// The empty list allocated above is replaced by this result, which may be null.
		businessObjects = BusinessObject.getSelectBusinessObjectData(context, objIds, objectSelects);
		if (businessObjects != null){
                        Map map = null;
			for (Iterator iterator = businessObjects.iterator(); iterator.hasNext();) {
				BusinessObjectWithSelect busObj = (BusinessObjectWithSelect) iterator.next();
				// Null entries are skipped, so the result can hold fewer maps than the ids passed
				// in.
				if(null != busObj){
					map = new HashMap();
					// Each map is keyed by the select strings exactly as given, one entry per
					// select.
					for(Iterator i = objectSelects.iterator(); i.hasNext();){
						String key = (String)i.next();
						map.put(key,busObj.getSelectData(key));
					}
					objectList.add(map);
				}
			}
		}
		return objectList;
	}
     
	/**
	 * Gives access to the underlying DomainObject
	 */
	public DomainObject toDomainObject() {
		return _domainObject;
	}
}
