/*
 * Renders values for log messages, recursing into object arrays.
 */
package com.nordanix.plugins.aads.amiscutils;

public class ObjectUtils {
	/**
	 * For logs: strings are quoted, arrays listed with their items in repr form, null is "null".
	 */
	public static String repr(Object value) {
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		if (value instanceof Object[]) {
			StringBuilder result = new StringBuilder("[");
			for (Object item : (Object[]) value) {
				// The builder holds only "[" until an item is added, so separators precede all but
				// the first item: {"a", 1} gives ["a", 1].
				result.append(result.length() > 1 ? ", " : "").append(repr(item));
			}
			return result.append("]").toString();
		}
		return String.valueOf(value);
	}
}
