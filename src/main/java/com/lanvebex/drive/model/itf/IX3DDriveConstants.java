/*
 * Holds the string names of drive types, policies, relationships, attributes, states and checkout
 * keys, plus select expressions built from them by concatenation, so renaming an attribute here
 * changes every select that embeds it. IX3DDriveBO extends this interface, so the drive model
 * interfaces and their implementations see these names unqualified. The nested enum turns the
 * interaction kinds passed to addRecentAction into integer codes and parses them back.
 */
package com.lanvebex.drive.model.itf;

/**
 * Interface fields are implicitly public, static and final, and these are compile-time constants,
 * so classes compiled against them keep the inlined strings until they are rebuilt.
 */
public interface IX3DDriveConstants {

	// Common Type
    public static final String X3DDRIVE_FILE = "DriveFile";
    public static final String X3DDRIVE_CONTENT = "DriveContent";
    public static final String X3DDRIVE_FOLDER = "DriveFolder";

    // Specific Types
    public static final String X3DDRIVE_MODEL_TYPE_NODE = "DriveNode";
    /**
     * Same string as X3DDRIVE_FILE above, and the folder type likewise matches X3DDRIVE_FOLDER, so
     * the two naming groups compare equal.
     */
    public static final String X3DDRIVE_MODEL_TYPE_FILE = "DriveFile";
    public static final String X3DDRIVE_MODEL_TYPE_FOLDER = "DriveFolder";
    public static final String X3DDRIVE_MODEL_TYPE_ROOTFOLDER = "DriveRootFolder";
    /**
     * Holds the same string as the folder type, so a type check alone cannot tell a trash folder
     * from an ordinary folder; the trash policy X3DDRIVE_MODEL_POLICY_TRASHFOLDER is a distinct
     * string.
     */
    public static final String X3DDRIVE_MODEL_TYPE_TRASHFOLDER = "DriveFolder";
    /**
     * The favorite folder type is DriveFavoriteNode, not a folder type, unlike the root folder's
     * DriveRootFolder.
     */
    public static final String X3DDRIVE_MODEL_TYPE_FAVORITEFOLDER = "DriveFavoriteNode";
    public static final String X3DDRIVE_MODEL_TYPE_PERSON = "Person";

    // Common Policies
    public static final String X3DDRIVE_MODEL_POLICY_FILE = "Drive File";
    /**
     * Policy names carry spaces, unlike the type names above: Drive Folder here against
     * DriveFolder there.
     */
    public static final String X3DDRIVE_MODEL_POLICY_FOLDER = "Drive Folder";
    public static final String X3DDRIVE_MODEL_POLICY_ROOTFOLDER = "Drive Root Folder";
    public static final String X3DDRIVE_MODEL_POLICY_TRASHFOLDER = "Drive Trash Folder";
    public static final String X3DDRIVE_MODEL_POLICY_FAVORITEFOLDER = "Drive Favorite";

    // Common Relationship
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_DRIVECONTENT = "Drive Content";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_SHARE = "Sharing Access";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_ITERATION = "Drive Iteration";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_ROOTFOLDER = "Personal Root Folder";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_TRASHFOLDER = "Personal Trash Folder";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_FAVORITEFOLDER = "Personal Favorite";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_GROUPMEMBER = "Group Member";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_FAVORITE = "Drive Favorite Content";
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_RECENT = "Drive Recent Content";

    // Common Selectable
    public static final String X3DDRIVE_MODEL_SELECT_PARENTID = "from[" + X3DDRIVE_MODEL_RELATIONSHIP_DRIVECONTENT + "].to.physicalid";

    // Common name
    public static final String X3DDRIVE_MODEL_ROOTFOLDER_NAME = "_drvrf";
    /**
     * Title for the root folder named _drvrf; its revision "-" differs from the trash folder's
     * "0", so the revision constants are not interchangeable.
     */
    public static final String X3DDRIVE_MODEL_ROOTFOLDER_TITLE = "My Files";
    public static final String X3DDRIVE_MODEL_ROOTFOLDER_REV = "-";

    // Common attribute
    public static final String X3DDRIVE_MODEL_ATTR_TITLE = "Title";
    public static final String X3DDRIVE_MODEL_ATTR_CLIENTMODIFIED = "Client Modified";
    public static final String X3DDRIVE_MODEL_ATTR_CLIENTCREATED = "Client Created";
    public static final String X3DDRIVE_MODEL_ATTR_LASTMODIFIER = "Last Modifier";
    public static final String X3DDRIVE_MODEL_ATTR_LASTOPERATION = "Last Operation";
    public static final String X3DDRIVE_MODEL_ATTR_SIZE = "Size";
    public static final String X3DDRIVE_MODEL_ATTR_PATH = "Path";
    public static final String X3DDRIVE_MODEL_ATTR_QUOTAMAX = "Quota Max";
    public static final String X3DDRIVE_MODEL_ATTR_QUOTAALERT = "Quota Alert";
    public static final String X3DDRIVE_MODEL_ATTR_QUOTAUSED = "Quota Used";
    public static final String X3DDRIVE_MODEL_ATTR_EXTENSION = "Extension";
	public static final String X3DDRIVE_MODEL_ATTR_CONTENTNAMES = "Content names";
    public static final String X3DDRIVE_MODEL_ATTR_FIRSTNAME = "First Name";
    public static final String X3DDRIVE_MODEL_ATTR_LASTNAME = "Last Name";
    public static final String X3DDRIVE_MODEL_ATTR_EMAIL = "Email Address";
    public static final String X3DDRIVE_MODEL_ATTR_USER_QUOTA = "User Quota";
    public static final String X3DDRIVE_MODEL_ATTR_USER_USAGE = "User Usage";
    public static final String X3DDRIVE_MODEL_ATTR_ORIGINATOR = "Originator";
    /**
     * Attribute named ParentPID; X3DDRIVE_MODEL_SELECT_OLDPARENTID reads it from the Trashed
     * Content relationship, while X3DDRIVE_MODEL_SELECT_TRASHED_PARENTID reads it from the object.
     */
    public static final String X3DDRIVE_MODEL_ATTR_TRASHED_PARENTID = "ParentPID";
    public static final String X3DDRIVE_MODEL_ATTR_SHARINGACCESS = "Access";
    public static final String X3DDRIVE_MODEL_ATTR_ODESESSION = "ODE Session";
    public static final String X3DDRIVE_MODEL_ATTR_LASTEDITOR = "Last Editor";
	public static final String X3DDRIVE_MODEL_ATTR_INTERACTIONTYPE = "Interaction Type";

    // Common selectable
    public static final String X3DDRIVE_MODEL_SELECT_TITLE = "attribute["
            + X3DDRIVE_MODEL_ATTR_TITLE + "]";
    /**
     * Every select in this block wraps an attribute name as attribute[name]; the title select
     * above evaluates to attribute[Title], and this one to attribute[Client Modified].
     */
    public static final String X3DDRIVE_MODEL_SELECT_CLIENTMODIFIED = "attribute["
            + X3DDRIVE_MODEL_ATTR_CLIENTMODIFIED + "]";
    public static final String X3DDRIVE_MODEL_SELECT_CLIENTCREATED = "attribute["
            + X3DDRIVE_MODEL_ATTR_CLIENTCREATED + "]";
    public static final String X3DDRIVE_MODEL_SELECT_LASTMODIFIER = "attribute["
            + X3DDRIVE_MODEL_ATTR_LASTMODIFIER + "]";
	public static final String X3DDRIVE_MODEL_SELECT_LASTOPERATION = "attribute["
            + X3DDRIVE_MODEL_ATTR_LASTOPERATION + "]";
    public static final String X3DDRIVE_MODEL_SELECT_SIZE = "attribute["
            + X3DDRIVE_MODEL_ATTR_SIZE + "]";
    public static final String X3DDRIVE_MODEL_SELECT_PATH = "attribute["
            + X3DDRIVE_MODEL_ATTR_PATH + "]";
    public static final String X3DDRIVE_MODEL_SELECT_QUOTAMAX = "attribute["
            + X3DDRIVE_MODEL_ATTR_QUOTAMAX + "]";
    public static final String X3DDRIVE_MODEL_SELECT_QUOTAALERT = "attribute["
            + X3DDRIVE_MODEL_ATTR_QUOTAALERT + "]";
    public static final String X3DDRIVE_MODEL_SELECT_QUOTAUSED = "attribute["
            + X3DDRIVE_MODEL_ATTR_QUOTAUSED + "]";
    public static final String X3DDRIVE_MODEL_SELECT_EXTENSION = "attribute["
            + X3DDRIVE_MODEL_ATTR_EXTENSION + "]";
	public static final String X3DDRIVE_MODEL_SELECT_CONTENTNAMES = "attribute["
			+ X3DDRIVE_MODEL_ATTR_CONTENTNAMES + "]";
    public static final String X3DDRIVE_MODEL_SELECT_FIRSTNAME = "attribute["
            + X3DDRIVE_MODEL_ATTR_FIRSTNAME + "]";
    public static final String X3DDRIVE_MODEL_SELECT_LASTNAME = "attribute["
            + X3DDRIVE_MODEL_ATTR_LASTNAME + "]";
    public static final String X3DDRIVE_MODEL_SELECT_EMAIL = "attribute["
            + X3DDRIVE_MODEL_ATTR_EMAIL + "]";
    public static final String X3DDRIVE_MODEL_SELECT_TRASHED_PARENTID = "attribute["
            + X3DDRIVE_MODEL_ATTR_TRASHED_PARENTID + "]";
    public static final String X3DDRIVE_MODEL_SELECT_USER_QUOTA = "attribute["
            + X3DDRIVE_MODEL_ATTR_USER_QUOTA + "]";
    public static final String X3DDRIVE_MODEL_SELECT_USER_USAGE = "attribute["
            + X3DDRIVE_MODEL_ATTR_USER_USAGE + "]";
    public static final String X3DDRIVE_MODEL_SELECT_ORIGINATOR = "attribute["
            + X3DDRIVE_MODEL_ATTR_ORIGINATOR + "]";
    public static final String X3DDRIVE_MODEL_SELECT_SHARINGACCESS = "attribute["
            + X3DDRIVE_MODEL_ATTR_SHARINGACCESS + "]";
    public static final String X3DDRIVE_MODEL_SELECT_ODESESSION = "attribute["
            + X3DDRIVE_MODEL_ATTR_ODESESSION + "]";
    public static final String X3DDRIVE_MODEL_SELECT_LASTEDITOR = "attribute["
            + X3DDRIVE_MODEL_ATTR_LASTEDITOR + "]";
	public static final String X3DDRIVE_MODEL_SELECT_INTERACTIONTYPE = "attribute["
            + X3DDRIVE_MODEL_ATTR_INTERACTIONTYPE + "]";
	/**
	 * Embeds the full attribute select rather than the bare name, giving rel[attribute[Interaction
	 * Type]]; the modified select below uses the same rel[...] wrapper around a basic property.
	 */
	public static final String X3DDRIVE_MODEL_SELECT_REL_INTERACTIONTYPE = "rel["
            + X3DDRIVE_MODEL_SELECT_INTERACTIONTYPE + "]";
	public static final String X3DDRIVE_MODEL_SELECT_REL_MODIFIED = "rel[modified]";
	/**
	 * Follows Personal Root Folder relationships that start at this object and reads the current
	 * state of the object at the to end: from[Personal Root Folder].to.current.
	 */
	public static final String X3DDRIVE_MODEL_SELECT_ROOTUSERCURRENT = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_ROOTFOLDER + "].to.current";

    /**
     * Appends the whole attribute select, giving from[Personal Root Folder].to.attribute[First
     * Name]; the last-name and email selects below are built the same way.
     */
    public static final String X3DDRIVE_MODEL_SELECT_ROOTUSERFNAME = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_ROOTFOLDER + "].to." + X3DDRIVE_MODEL_SELECT_FIRSTNAME;

    public static final String X3DDRIVE_MODEL_SELECT_ROOTUSERLNAME = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_ROOTFOLDER + "].to." + X3DDRIVE_MODEL_SELECT_LASTNAME;

    public static final String X3DDRIVE_MODEL_SELECT_ROOTUSEREMAIL = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_ROOTFOLDER + "].to." + X3DDRIVE_MODEL_SELECT_EMAIL;

	public static final String X3DDRIVE_MODEL_SELECT_PHYSICALID = "physicalid";
	/**
	 * Reads the size of the file held in the generic format, which is separate from the Size
	 * attribute read by X3DDRIVE_MODEL_SELECT_SIZE.
	 */
	public static final String X3DDRIVE_MODEL_SELECT_FILESIZE = "format[generic].file.size";
	public static final String X3DDRIVE_MODEL_SELECT_CURRENT = "current";
	/**
	 * Ends at the relationship itself, from[Sharing Access], with no .to or attribute step, as
	 * does the favorite select below.
	 */
	public static final String X3DDRIVE_MODEL_SELECT_SHARED = "from[" + X3DDRIVE_MODEL_RELATIONSHIP_SHARE + "]";
    public static final String X3DDRIVE_MODEL_SELECT_FAVORITE = "from[" + X3DDRIVE_MODEL_RELATIONSHIP_FAVORITE + "]";

    // Common names
    public static final String X3DDRIVE_MODEL_DSROOT = "DSROOT";

    // Common outputs
    public static final String X3DDRIVE_MODEL_CHECKOUT_FILENAMES = "filenames";
    public static final String X3DDRIVE_MODEL_CHECKOUT_IDS = "objectids";
    public static final String X3DDRIVE_MODEL_CHECKOUT_FORMATS = "formats";
    public static final String X3DDRIVE_MODEL_CHECKOUT_PATHS = "paths";
    public static final String X3DDRIVE_MODEL_CHECKOUT_LOCKS = "locks";
	public static final String X3DDRIVE_MODEL_CHECKOUT_FILESIZE = "filesize";
	public static final String X3DDRIVE_MODEL_CHECKOUT_OUTPUTNAME = "outputfilename";

    public static final String X3DDRIVE_VAULT = "eService Production";

    public static final String X3DDRIVE_AUTONAMING = "autonaming";

    public static final String X3DDRIVE_MODIFIER_WEBAPP = "WEBAPP";

    // Iterations
    public static final String X3DDRIVE_MODEL_POLICY_FILEITERATION = "Drive File Iteration";
    public static final String X3DDRIVE_MODEL_ATTR_ITERATIONMASTER = "Iteration Master";
    public static final String X3DDRIVE_MODEL_ATTR_ITERATION = "Iteration";
    /**
     * Built the same way as the common attribute selects, evaluating to attribute[Iteration
     * Master]; the next one gives attribute[Iteration].
     */
    public static final String X3DDRIVE_MODEL_SELECT_ITERATIONMASTER = "attribute["
            + X3DDRIVE_MODEL_ATTR_ITERATIONMASTER + "]";
    public static final String X3DDRIVE_MODEL_SELECT_ITERATION = "attribute["
            + X3DDRIVE_MODEL_ATTR_ITERATION + "]";
    public static final String X3DDRIVE_MODEL_INTERFACE_FILEITERATION = "ItfDriveFileIteration";

    // Trash Folder
    public static final String X3DDRIVE_MODEL_TRASHFOLDER_NAME = "_drvtrsh";
    public static final String X3DDRIVE_MODEL_TRASHFOLDER_TITLE = "Trash";
    /**
     * Trash revision is "0", whereas the root and favorite folders use "-".
     */
    public static final String X3DDRIVE_MODEL_TRASHFOLDER_REV = "0";

    // Favorite Folder
    public static final String X3DDRIVE_MODEL_FAVORITEFOLDER_NAME = "_drvfav";
    public static final String X3DDRIVE_MODEL_FAVORITEFOLDER_TITLE = "Favorite";
    public static final String X3DDRIVE_MODEL_FAVORITEFOLDER_REV = "-";

    // Trash Content Common
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_TRASHEDCONTENT = "Trashed Content";
    /**
     * Reads the ParentPID attribute stored on the Trashed Content relationship itself, not on the
     * object at its to end: from[Trashed Content].attribute[ParentPID].
     */
    public static final String X3DDRIVE_MODEL_SELECT_OLDPARENTID = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_TRASHEDCONTENT + "].attribute["
            + X3DDRIVE_MODEL_ATTR_TRASHED_PARENTID + "]";

    /**
     * Unlike the select above, this one crosses to the to end of Trashed Content and returns that
     * object's physicalid.
     */
    public static final String X3DDRIVE_MODEL_SELECT_TRASHIDASPARENT = "from["
            + X3DDRIVE_MODEL_RELATIONSHIP_TRASHEDCONTENT + "].to.physicalid";

    // Sharing
    public static final String X3DDRIVE_MODEL_RELATIONSHIP_ADDEDSHAREDCONTENT = "Added Shared Content";
    public static final String X3DDRIVE_MODEL_ATTR_DRIVEALIAS = "MyDrive Alias";
    public static final String X3DDRIVE_MODEL_SELECT_RELDRIVEALIAS = "attribute[" + X3DDRIVE_MODEL_ATTR_DRIVEALIAS + "]";
    /**
     * Reads MyDrive Alias from the Added Shared Content relationship;
     * X3DDRIVE_MODEL_SELECT_RELDRIVEALIAS above is the same attribute select without the from[...]
     * prefix.
     */
    public static final String X3DDRIVE_MODEL_SELECT_DRIVEALIAS = "from[" + X3DDRIVE_MODEL_RELATIONSHIP_ADDEDSHAREDCONTENT + "].attribute[" + X3DDRIVE_MODEL_ATTR_DRIVEALIAS + "]";
    public static final String X3DDRIVE_MODEL_SELECT_ADDSHAREDCONTENTPARENTID = "from[" + X3DDRIVE_MODEL_RELATIONSHIP_ADDEDSHAREDCONTENT + "].to.physicalid";

	// Current
    public static final String X3DDRIVE_MODEL_CURRENT_EXISTS = "Exists";
    public static final String X3DDRIVE_MODEL_CURRENT_TRASHED = "Trashed";
    public static final String X3DDRIVE_MODEL_CURRENT_DELETED = "Deleted";
    public static final String X3DDRIVE_MODEL_CURRENT_ACTIVE = "Active";
    
    // ControlCenter
    public static final String X3DDRIVE_CONTROLCENTER_PAGE = "3DDriveControlCenter";
    public static final String X3DDRIVE_CONTROLCENTER_ITERATIONSNB = "iterationsnumber";
    public static final String X3DDRIVE_CONTROLCENTER_ITERATIONSDAYS = "iterationsdays";

    public static final String X3DDRIVE_MODEL_TYPE_GROUPPROXY = "Group Proxy";
    public static final String X3DDRIVE_MODEL_TYPE_GROUP = "Group";

    public static final String X3DDRIVE_MODEL_ATTR_GROUPURI = "Group URI";
    /**
     * Evaluates to attribute[Group URI].
     */
    public static final String X3DDRIVE_MODEL_SELECT_GROUPURI = "attribute["
	    + X3DDRIVE_MODEL_ATTR_GROUPURI + "]";

    /**
     * Each constant carries an integer code, and toString returns that code, so OPENED prints as
     * "3" rather than its name; use name() when the constant name is needed, since the toString
     * output is what fromString parses.
     */
    public static enum EX3DDRIVE_INTERACTION {
	NOINTERACTION(-1) , 
        CREATED(0), 
        MODIFIED(1), 
        UPDATED(2), 
        OPENED(3), 
        RESTORED(4);
        
	/**
	 * The -1 default is always replaced, because every constant passes a code to the constructor.
	 */
	private int _value = -1;
	
	private EX3DDRIVE_INTERACTION(int mode) {
	    _value = mode;
	}
	
        @Override
        public String toString() {
            return Integer.toString(_value);
        }
        
	/**
	 * Inverse of toString for codes 0 to 4, so fromString("3") returns OPENED. Null, empty text
	 * and any other integer, such as "-1" or "7", yield NOINTERACTION, which is how NOINTERACTION
	 * round-trips. Text that is not a plain integer, such as "abc" or " 3", makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here.
	 */
	public static EX3DDRIVE_INTERACTION fromString(String mode) {
	    EX3DDRIVE_INTERACTION ret = EX3DDRIVE_INTERACTION.NOINTERACTION;
	    
	    if (null != mode && !mode.isEmpty()) {
		int _tmpMode = Integer.parseInt(mode);
		// Codes are matched by literal, so a constant added to the enum also needs a case here, or
		// its text will parse back as NOINTERACTION.
		switch (_tmpMode) {
		    case 0:
			ret = EX3DDRIVE_INTERACTION.CREATED;
		        break;
		    case 1:
			ret = EX3DDRIVE_INTERACTION.MODIFIED; 
		        break;
		    case 2:
			ret = EX3DDRIVE_INTERACTION.UPDATED; 
		        break;
		    case 3:
			ret = EX3DDRIVE_INTERACTION.OPENED; 
		        break;
		    case 4:
			ret = EX3DDRIVE_INTERACTION.RESTORED; 
		        break;
		}
	    }
	    return ret;
	}
    }
}
