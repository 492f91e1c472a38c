/*
 * A mutable record of up to five strings about one request and its outcome. Each setter returns
 * this so that calls can be chained, and toString prints only the fields that have been set.
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestContext {
	private String requestType;
	private String requestID;
	private String request;
	private String errorCode;
	private String response;

	// Accessors

	public String requestType() {
		return requestType;
	}

	public String requestID() {
		return requestID;
	}

	public String request() {
		return request;
	}

	public String errorCode() {
		return errorCode;
	}

	public String response() {
		return response;
	}

	// Mutators

	public RequestContext setRequestType(String requestType) {
		this.requestType = requestType;
		return this;
	}

	public RequestContext setRequestID(String requestID) {
		this.requestID = requestID;
		return this;
	}

	public RequestContext setRequest(String request) {
		this.request = request;
		return this;
	}

	public RequestContext setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public RequestContext setResponse(String response) {
		this.response = response;
		return this;
	}

	// methods

	public String toString() {
		// Each non-null field adds its own labelled line. For example, with only requestID "42"
		// and errorCode "E1" set, the result is "Request ID: 42\nError code: E1\n", and with
		// nothing set it is the empty string.
		String contextString = "";
		if (requestType != null) {
			contextString += "Request type: " + requestType + "\n";

		}
		if (requestID != null) {
			contextString += "Request ID: " + requestID + "\n";
		}
		if (request != null) {
			contextString += "Request: " + request + "\n";
		}
		if (errorCode != null) {
			contextString += "Error code: " + errorCode + "\n";
		}
		if (response != null) {
			contextString += "Response: " + response + "\n";
		}

		return contextString;
	}
}
