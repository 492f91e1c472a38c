/* Stand-in for AdColony's video listener (an outside ad service, not rebuilt here). */
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
	void onAdColonyVideoStarted();

	void onAdColonyVideoFinished();
}
