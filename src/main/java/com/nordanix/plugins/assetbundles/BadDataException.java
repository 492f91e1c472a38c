/*
 * Checked exception for stream data that is malformed or ends early, as thrown by StreamReader.
 */
package com.nordanix.plugins.assetbundles;

public class BadDataException extends Exception
{
	private static final long serialVersionUID = 8909129683691749904L;
	
	public BadDataException() {
		super();
	}
	
	public BadDataException(String message) {
		super(message);
	}
}
