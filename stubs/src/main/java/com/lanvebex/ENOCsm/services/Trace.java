// Stand-in for the host platform's trace helper: it writes to the slf4j log.
package com.lanvebex.ENOCsm.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug and exception trace.
 */
public class Trace {

	private static final Logger _log = LoggerFactory.getLogger(Trace.class);

	public Trace() {
	}

	public void debug(String message) {
		_log.debug(message);
	}

	public void exception(String message, Throwable e) {
		_log.error(message, e);
	}
}
