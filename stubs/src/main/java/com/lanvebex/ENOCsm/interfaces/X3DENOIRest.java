// Stand-in for the host platform's model interface of REST objects (read, create, edit, remove).
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * A REST model object: it is filled from a map, loaded, created, edited and removed.
 */
public interface X3DENOIRest extends X3DENOIJsonObj {

	public void setInformations(Map<String, Object> values);

	/**
	 * @return this object once loaded, or null when it is not found
	 */
	public X3DENOIJsonObj get(Map<String, Object> values) throws MatrixException;

	/**
	 * @return the id of the created object, "UPDATE" for an update, or null on failure
	 */
	public String add(Map<String, Object> values) throws MatrixException;

	public boolean edit(Map<String, Object> values) throws MatrixException;

	public boolean remove(Map<String, Object> values) throws MatrixException;
}
