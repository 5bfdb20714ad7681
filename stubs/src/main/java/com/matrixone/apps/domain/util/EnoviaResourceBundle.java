// Stand-in for the host platform's translated-label lookup (resource bundle helper).
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

/**
 * Reads a label from the resource bundle of that name; gives the key itself when it is missing.
 */
public class EnoviaResourceBundle {

	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
