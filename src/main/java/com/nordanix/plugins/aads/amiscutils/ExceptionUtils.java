/*
 * Throws IllegalArgumentException with a message such as "activity == null" when the value is
 * null.
 */
package com.nordanix.plugins.aads.amiscutils;

public class ExceptionUtils {
	public static void argumentNotNull(Object value, String name) throws IllegalArgumentException {
		if (value == null) {
			throw new IllegalArgumentException(name + " == null");
		}
	}
}
