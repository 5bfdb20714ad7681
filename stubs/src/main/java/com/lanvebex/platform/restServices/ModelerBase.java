// Stand-in for the host platform's JAX-RS application base: it serves the classes getServices() lists.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A JAX-RS application whose resources are the classes its subclass lists.
 */
public abstract class ModelerBase extends Application {

	public ModelerBase() {
	}

	/**
	 * @return the resource classes of the application
	 */
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return new LinkedHashSet<>(Arrays.asList(getServices()));
	}
}
