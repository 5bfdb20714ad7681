// Stand-in for the host platform's model interface of downloads.
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * A download of the REST model.
 */
@SuppressWarnings("rawtypes")
public interface X3DENOIDownload extends X3DENOIRest {

	public void setInformations(Map values);

	public X3DENOIJsonObj get(Map values) throws MatrixException;

	/**
	 * @return the number of bytes to download
	 */
	public long getCheckoutSize();
}
