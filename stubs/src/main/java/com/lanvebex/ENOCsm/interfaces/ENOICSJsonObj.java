// Stand-in for the host platform's interface of collaborative-space JSON objects.
package com.lanvebex.ENOCsm.interfaces;

/**
 * Marker of the collaborative-space objects that render as JSON.
 */
public interface ENOICSJsonObj {
}
