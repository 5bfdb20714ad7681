// Stand-in for the host platform's framework constants (DomainConstants).
package com.matrixone.apps.domain;

/**
 * Select keys, type, attribute and format names of the framework.
 */
public interface DomainConstants {

	String SELECT_ID = "id";
	String SELECT_NAME = "name";
	String SELECT_TYPE = "type";
	String SELECT_OWNER = "owner";
	String SELECT_CURRENT = "current";
	String SELECT_MODIFIED = "modified";
	String SELECT_ORIGINATED = "originated";
	String TYPE_PERSON = "Person";
	String ATTRIBUTE_TITLE = "Title";
	String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
	String FORMAT_GENERIC = "generic";
	String MVL_FORMAT_MX_MEDIUM_IMAGE = "mxMedium Image";
}
