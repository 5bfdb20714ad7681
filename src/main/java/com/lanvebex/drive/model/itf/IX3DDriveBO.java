package com.lanvebex.drive.model.itf;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Base contract for every drive business object. Implementing it also brings in all names from
 * IX3DDriveConstants, so implementations use the type, policy and selectable strings without
 * qualification.
 */
public interface IX3DDriveBO extends IX3DDriveConstants {

    /**
     * Creates an object based on various parameters.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param type Business Type name
     * @param name Business Object Name
     * @param revision identifies the object version
     * @param policy Business Object Policy name
     * @param parentFolder Business Object parent folder
     * @param vault Business Object Vault name
     * @param attributes Attribute names and values
     * @throws XDriveNamingException
     * @throws MatrixException
     */
    public String create(Context context, String type, String name, String revision, String policy,
            IX3DDriveFolder parentFolder, String vault, Map<String, String> attributes)
            throws XDriveNamingException, MatrixException;

    /**
     * Set the value of an attribute on the current instance.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param attributeName The name of the attribute of Business Object.
     * @param attributeValue The value to set.
     */
    public void setAttributeValue(Context context, String attributeName, String attributeValue)
            throws FrameworkException;

    /**
     * Set the values of different attributes on the current instance.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param attrs List of <code>Attribute</code> relationships to set.
     */
    public void setAttributeValues(Context context, Map attrs) throws FrameworkException;

    /**
     * Set the values of different attributes on the current instance.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param attrs List of <code>Attribute</code> relationships to set.
     */
    public void setAttributeValues(Context context, AttributeList attrs)
            throws MatrixException;

    /**
     * Opens the local instance to be used by BusinessInterface APIs or
     * ExpansionIterator API.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     */
    public void open(Context context)
            throws MatrixException;

    /**
     * Closes the opened local instance and releases all resources.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     */
    public void close(Context context)
            throws MatrixException;

    /**
     * Checks whether this object exists in ENOVIA.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     */
    public boolean exists(Context context)
            throws MatrixException;

    /**
     * Method to return the object ID for this BusinessInterface.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @return Object ID of the object.
     * @see BusinessObject#getObjectId()
     */
    public String getObjectId(Context context)
            throws MatrixException;

    /**
     * Method to return the physical ID of the object.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @return Physical ID of the object.
     * @see BusinessObject#getPhysicalId()
     */
    public String getPhysicalId(Context context)
            throws MatrixException;

    /**
     * Method to return the modification date of the object.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @return Modification date of the object.
     */
    public String getModified(Context context)
            throws MatrixException;

    /**
     * Method to return list of selectable info of the object.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param selectables
     *            A <code>java.util.Map</code> of selectables and corresponding
     *            values.
     */
    public Map getInfo(Context context, StringList selectables)
            throws FrameworkException;

    /**
     * Method to return the selectable info of the object.
     * 
     * @param context The ENOVIA <code>Context</code> object.
     * @param selectable
     *            The selectable name.
     */
    public String getInfo(Context context, String selectable)
            throws FrameworkException;

    /*
     * Method to delete a DomainObject from the 3DDrive.
     * @param context The ENOVIA <code>Context</code> object.
     * @param parentFolder Business Object parent folder
     */
    public void delete(Context context, IX3DDriveFolder parentFolder)
            throws MatrixException;

    /**
     * To connect two BusinessInterface objects.
     * 
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param relationshipType
     *            <code>String</code> .
     * @param fromSide
     *            <code>boolean</code> specifying the side on which this object
     *            would act as a "from" object. If it is false this object would
     *            act as a "to" object.
     * @param toObj
     *            <code>BusinessInterface</code>.
     * @throws MatrixException
     */
    public void connect(Context context, String relationshipType, boolean fromSide, IX3DDriveNode toObj)
            throws MatrixException;

    /**
     * To disconnect two BusinessInterface objects.
     * 
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param relationshipType
     *            <code>String</code> .
     * @param fromSide
     *            <code>boolean</code> specifying the side on which this object
     *            would act as a "from" object. If it is false this object would
     *            act as a "to" object.
     * @param toObj
     *            <code>BusinessInterface</code>.
     * @throws MatrixException
     */
    public void disconnect(Context context, String relationshipType, boolean fromSide, IX3DDriveNode toObj)
            throws MatrixException;

    /**
     * Returns the <code>ExpansionIterator</code> object for relationship
     * expansion, given the relationship name, type of object to be expanded,
     * type of object to be collected, whether recursion should be done in the
     * To or From direction, recursion level limit, the business object where
     * clause and relationship where clause.
     * 
     * @param context
     *            The ENOVIA <code>Context</code> object.
     * @param relationshipType
     *            <code>String</code> representing the relationship type to be
     *            expanded.
     * @param objectType
     *            <code>String</code> representing the object type to be
     *            expanded.
     * @param busSelects
     *            <code>StringList</code> representing business object selects.
     * @param relSelects
     *            <code>StringList</code> representing relationship selects.
     * @param getTo
     *            If true get relationship on the To side else not.
     * @param getFrom
     *            If true get relationship on the From side else not.
     * @param recurseLevel
     *            Limits the recursion level to this number.
     * @param objectWhere
     *            Object selection filter using SQL where clause syntax.
     * @param relWhere
     *            Relationship selection filter using SQL where clause syntax.
     * @param exp1
     *            limit - defined as follows (1) If 0 is passed then true number
     *            of levels are collected (2) If any positive number is passed,
     *            it collects for these many levels
     * @param exp2
     *            passToNLevels - defined as follows (1) If 0 is passed then
     *            results are collected for only level "one" (2) If any
     *            positive number is passed, it returns results recursively for
     *            these many levels and ignores the recurse level.
     */
    public ExpansionIterator getExpansionIterator(Context context, String relationshipType, String objectType,
            StringList busSelects, StringList relSelects, boolean getTo, boolean getFrom, short recurseLevel,
            String objectWhere, String relWhere, short exp1, short exp2)
            throws MatrixException;

    /**
     * Find the list of object matching the following parameters like type,
     * where and Selects. The vault will come from the current context.
     * 
     * @param context
     *            the ENOVIA <code>Context</code> object.
     * @param type
     *            type of the business Objects to find.
     * @param where
     *            is a string based on a query language parameter.
     * @param objIdPatterns
     *            is an array of strings which will permit to limit the list of
     *            found objects.
     */
    public MapList findObjects(Context context, String type, String where,
            StringList objIdPatterns) throws FrameworkException;

    /**
     * Find the list of object matching the following parameters like type,
     * vault, where and returnSelects.
     * 
     * @param context
     *            the ENOVIA <code>Context</code> object.
     * @param type
     *            type of the business Objects to find.
     * @param vault the vault name to consider
     * @param where
     *            is a string based on a query language parameter.
     * @param revision is the object revision
     * @param returnSelects
     *            is an array of strings which will permit to limit the list of
     *            found objects.
     */
    public MapList findObjects(Context context, String type, String vault, String where,
            String revision, StringList returnSelects) throws FrameworkException;

    /**
     * This method is useful when you want to work on only a subset of objects
     * required.
     * 
     * @param context
     *            the ENOVIA <code>Context</code> object.
     * @param objectIds
     *            is an array of pseudo-physicalIds for which you are looking
     *            for. These pseudo-physicalid are the object id's already
     *            formated by <code>BusinessObject.toString()</code> to be used
     *            with <code>BusinessObject.setPhysicalId()</code>.
     * @param returnSelects
     *            is an array of strings which will permit to limit the list of
     *            found objects.
     */
    public MapList findObjectsbyIds(Context context, String[] objectIds, StringList returnSelects) throws MatrixException;;

    /**
     * Method to create a DomainObject instance.
     * @return DomainObject with conversion/casting of sub class.
     */
    public DomainObject toDomainObject();


}
