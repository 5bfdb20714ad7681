package com.lanvebex.drive.model.services;

import com.lanvebex.drive.model.impl.X3DDriveNodeFactory;
import com.lanvebex.drive.model.itf.IX3DDriveNodeFactory;

/**
 * Gives the model and web service layers access to the drive node factory without knowing its
 * implementation.
 */
public class X3DDriveFactoryService {

	/**
	 * The factory keeps no state, so one instance serves every caller.
	 */
	private static final IX3DDriveNodeFactory _nodeFactory = new X3DDriveNodeFactory();

	/**
	 * Returns the factory used to build the drive nodes
	 * 
	 * @return the node factory
	 */
	public static IX3DDriveNodeFactory getNodeFactory() {
		// Every call returns the same instance, built once when the class is initialized, so
		// callers never get a fresh factory.
		return _nodeFactory;
	}
}
