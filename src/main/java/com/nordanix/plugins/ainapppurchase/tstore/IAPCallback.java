/*
 * Turns IapPlugin request callbacks into ResultHandler calls carrying a JSONResponse. A plugin
 * error, an empty body, unparsable JSON, a response that fails JSONResponse.validate, or a nonzero
 * result code each become a RequestFailedException passed to handler.onError. That exception
 * carries the current RequestContext, filled with whatever request ID, error code and raw response
 * are known. Only a result code of 0 reaches handler.onResult, which is then followed by
 * handler.onDone. The owner swaps the context per request through setContext before sending.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles responses to in-app billing requests.
 */
class IAPCallback implements IapPlugin.RequestCallback {
	private final Logger log;
	private final ResultHandler<JSONResponse> handler;
	/**
	 * Not final: setContext replaces it for each request, and the constructor's default is used
	 * only if none is set.
	 */
	private RequestContext context;
	
	public IAPCallback(ResultHandler<JSONResponse> handler) {
		if (handler == null)
			throw new IllegalArgumentException("handler == null");
		log = Logger.getLogger(getClass().getName());
		this.handler = handler;
		this.context = new RequestContext();
	}
	
	public RequestContext context() { return context; }
	
	public void setContext(RequestContext context) {
		if (context == null) throw new IllegalArgumentException("context == null");
		this.context = context;
	}

	// IapPlugin.RequestCallback interface.
	
	@Override
	public void onError(String requestID, String errCode, String errMsg) {
		log.warning(String.format("onError(requestId=%s, errCode=%s, errMsg=%s)", 
				requestID, errCode, errMsg));
		String m = String.format(Locale.ENGLISH, "Server error: %s", errCode);
		// The setters chain on the same context object, so the exception below carries the request
		// ID, code and message.
		context().setRequestID(requestID).setErrorCode(errCode).setResponse(errMsg);
		RequestFailedException e = new RequestFailedException(m).setContext(context);
		handler.onError(e);
	}

	@Override
	public void onResponse(IapResponse response) {
		String content = response.getContentToString();
		if (log.isLoggable(Level.FINE))
			log.fine(String.format("onResponse(response=\n%s\n)", content));
		// The raw body is recorded before any checks so every failure path below reports it.
		context().setResponse(response.getContentToString());
		if (content == null || content.trim().length() == 0) {
			handler.onError(new RequestFailedException("No content").setContext(context()));
		}
		else {
			JSONResponse r;
			try {
				// Gson fills JSONResponse's private fields by name; validate then rejects missing
				// required fields before result() is used.
				r = new Gson().fromJson(content, JSONResponse.class);
				r.validate();
			}
			catch (JsonSyntaxException e) {
				log.warning("Failed to parse JSON response");
				RequestFailedException f = new RequestFailedException("Failed to parse JSON response", e).setContext(context());
				handler.onError(f);
				return;
			}
			catch (JSONResponse.InvalidDataException e) {
				log.warning("Invalid server response");
				RequestFailedException f = new RequestFailedException("Invalid server response", e).setContext(context());
				handler.onError(f);
				return;
			}
			// code() returns -1 for a non-numeric code, so a code such as "abc" is treated as a
			// server error too.
			if (r.result().code() != 0) {
				String m = String.format("Server error: %s", r.result().message());
				log.warning(m);
				String c = Integer.toString(r.result().code());
				context().setErrorCode(c);
				RequestFailedException e = new RequestFailedException(m).setContext(context());
				handler.onError(e);
			}
			else {
				// onDone comes after onResult so that a RequestTask owner sends its next batch
				// only once this result is delivered; the error paths never call onDone.
				handler.onResult(r);
				handler.onDone();
			}
		}
	}
}
