/*
 * Looks up interface text by key in the messages bundle, which is loaded once when the class
 * initializes.
 */
package com.belnovia.jw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.belnovia.jw.messages");

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as the key between exclamation marks instead of throwing, so the
			// gap is visible on screen.
			return '!' + key + '!';
		}
	}
}
