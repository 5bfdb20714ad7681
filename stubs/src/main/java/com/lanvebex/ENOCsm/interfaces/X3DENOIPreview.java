// Stand-in for the host platform's model interface of previews.
package com.lanvebex.ENOCsm.interfaces;

import java.util.Map;

/**
 * A preview (thumbnail) of the REST model.
 */
@SuppressWarnings("rawtypes")
public interface X3DENOIPreview extends X3DENOIRest {

	public void setInformations(Map values);

	public X3DENOIJsonObj get(Map values);

	/**
	 * @return the thumbnail URL
	 */
	public String getPath();
}
