/*
 * Checked exception for unusable data in the bundle database; it can wrap an underlying cause, and
 * the manager's database-backed methods declare it.
 */
package com.nordanix.plugins.assetbundles;

public class BadDatabaseDataException extends Exception
{
	private static final long serialVersionUID = 7444825890959367262L;

	public BadDatabaseDataException() {
		super();
	}
	
	public BadDatabaseDataException(String message) {
		super(message);
	}
    
	public BadDatabaseDataException(Throwable ex) {
		super(ex);
	}
	
	public BadDatabaseDataException(String message, Throwable ex) {
		super(message, ex);
	}
}
