// Stand-in for the host platform's model interface of groups.
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * A group of the REST model.
 */
@SuppressWarnings("rawtypes")
public interface X3DENOIGroup extends X3DENOIRest {

	public void setInformations(Map values);

	public X3DENOIJsonObj get(Map values) throws MatrixException;

	public String add(Map values) throws MatrixException;

	public boolean edit(Map values) throws MatrixException;

	public boolean remove(Map values) throws MatrixException;
}
