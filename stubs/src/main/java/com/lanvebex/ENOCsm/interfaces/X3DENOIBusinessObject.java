// Stand-in for the host platform's model interface of business objects.
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * A business object of the REST model. The map methods are declared raw so that callers may pass
 * any map type.
 */
@SuppressWarnings("rawtypes")
public interface X3DENOIBusinessObject extends X3DENOIRest {

	public void setInformations(Map values);

	public X3DENOIJsonObj get(Map values);

	public String add(Map values) throws MatrixException;

	public boolean edit(Map values) throws MatrixException;

	public boolean remove(Map values) throws MatrixException;

	/**
	 * @return the business type
	 */
	public String getType();

	/**
	 * @return the current state
	 */
	public String getMaturity();
}
