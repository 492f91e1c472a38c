/*
 * Stand-in for Facebook SDK 3's request task (a sign-in service, not rebuilt here): the answers
 * reach the callbacks later on the main thread.
 */
package com.facebook;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/**
	 * Not an AsyncTask here; the callbacks run in request order within one posted task.
	 */
	public RequestAsyncTask execute() {
		StandInGraph.post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					Response response = StandInGraph.answer(request);
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			}
		});
		return this;
	}
}
