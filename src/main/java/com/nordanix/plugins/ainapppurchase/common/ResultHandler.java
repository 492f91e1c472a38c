/*
 * A generic callback interface; T is the type each onResult call delivers.
 */
package com.nordanix.plugins.ainapppurchase.common;

/**
 * Receives the outcome of an asynchronous request: its results, then onDone once it has finished,
 * or onError when it failed.
 */
public interface ResultHandler<T> {
	void onResult(T result);

	void onError(Throwable error);

	void onDone();
}
