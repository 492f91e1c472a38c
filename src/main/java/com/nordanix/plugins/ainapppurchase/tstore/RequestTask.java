/*
 * Sends a series of product lists one request at a time, chaining them through its own
 * ResultHandler methods. run sends the first batch. When IAPCallback reports success it calls
 * onResult and then onDone here, and onDone sends the next batch, so the owner's handler sees one
 * onResult per batch and a single onDone after the last. Any error, from the callback or from
 * checkRequest on the send result, is passed on without continuing, so later batches are never
 * sent. Add all batches before calling run.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to split long requests.
 */
class RequestTask implements Runnable, ResultHandler<JSONResponse> {
	private final Logger log;
	private final Requester requester;
	private final ResultHandler<JSONResponse> handler;
	private final String requestName;
	private final List<List<String>> products;
	private final IAPCallback callback;
	/**
	 * Index of the next batch. It is advanced before sending, so a callback that arrives before
	 * sendRequest returns moves on to the following batch.
	 */
	private int index;
	
	public RequestTask(Requester requester, ResultHandler<JSONResponse> handler, String requestName) {
		if (requester == null) throw new IllegalArgumentException("requester == null");
		if (handler == null) throw new IllegalArgumentException("handler == null");
		if (requestName == null) throw new IllegalArgumentException("requestName == null");
		this.log = Logger.getLogger(getClass().getName());
		this.products = new ArrayList<List<String>>();
		this.requester = requester;
		this.handler = handler;
		this.requestName = requestName;
		// One callback object serves every batch; makeRequest gives it a new RequestContext each
		// time.
		this.callback = new IAPCallback(this);
	}
	
	public void addProducts(List<String> products) {
		this.products.add(products);
	}
	
	public void run() {
		makeRequest();
	}
	
	private void makeRequest() {
		// With no batches left, or none ever added, the owner's handler gets onDone directly.
		if (index >= products.size()) {
			handler.onDone();
		}
		else {
			List<String> p = products.get(index);
			++index;
			String r = requester.buildRequest(p);
			if (log.isLoggable(Level.FINE))
				log.fine(requestName + ", request:\n" + r);
			RequestContext c = new RequestContext().setRequestType(requestName).setRequest(r);
			callback.setContext(c);
			Bundle b = requester.sendRequest(r, this.callback);
			try {
				// A rejected send ends the chain, since only onDone calls makeRequest again.
				RequestUtils.checkRequest(b);
			}
			catch (RequestFailedException e) {
				// The context made by checkRequest lacks the request text and type, so they are
				// added before reporting.
				e.context().setRequest(r).setRequestType(requestName);
				handler.onError(e);
			}
		}
	}
	
	// ResultHandler interface.

	@Override
	public void onResult(JSONResponse result) {
		handler.onResult(result);
	}

	@Override
	public void onError(Throwable error) {
		handler.onError(error);
	}

	@Override
	public void onDone() {
		makeRequest();
	}
	
	public static interface Requester {
		String buildRequest(List<String> products);
		Bundle sendRequest(String request, IapPlugin.RequestCallback callback);
	}
}
