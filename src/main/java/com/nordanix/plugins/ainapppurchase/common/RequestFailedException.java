/*
 * A checked exception that can carry a RequestContext. Its constructors match those of Exception,
 * and the context is attached afterwards with setContext, which returns this for chaining.
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestFailedException extends Exception {
	private static final long serialVersionUID = 7139226889661373201L;
	private RequestContext context;
	
	public RequestFailedException() {
		super();
	}
	
	public RequestFailedException(String message) {
		super(message);
	}
	
	public RequestFailedException(Throwable cause) {
		super(cause);
	}
	
	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RequestContext context() {
		return context;
	}
	
	public RequestFailedException setContext(RequestContext context) {
		this.context = context;
		return this;
	}
	
	public String toString() {
		String exceptionString = super.toString();
		// With a context set, a "Context" header line and the context's lines follow the standard
		// text; otherwise the output is the same as Exception's.
		if (context != null) exceptionString += "\n" + "Context\n" + context.toString();
		return exceptionString;
	}

}
