/*
 * Checked exception for input the unpacker cannot handle; the manager logs it and records no fixup
 * instead of failing.
 */
package com.nordanix.plugins.assetbundles;

public class NotSupportedException extends Exception
{
	private static final long serialVersionUID = 1344578845710842485L;

	public NotSupportedException() {
        super();
    }

	public NotSupportedException(String message) {
        super(message);
    }
}
