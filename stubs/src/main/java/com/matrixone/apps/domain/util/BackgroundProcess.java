// Stand-in for the host platform's background job runner (BackgroundProcess).
package com.matrixone.apps.domain.util;

import java.util.concurrent.CompletableFuture;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs a method of an object in the background.
 */
public class BackgroundProcess {

	/** Calls {@code target.methodName(args)} on another thread; failures are printed. */
	public void submitJob(Context context, Object target, String methodName, Object[] args, Class[] argTypes) throws MatrixException {
		try {
			java.lang.reflect.Method m = target.getClass().getMethod(methodName, argTypes);
			CompletableFuture.runAsync(() -> {
				try {
					m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			});
		} catch (NoSuchMethodException e) {
			throw new MatrixException(e);
		}
	}
}
