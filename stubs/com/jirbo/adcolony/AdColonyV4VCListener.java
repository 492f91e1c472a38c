/* Stand-in for AdColony's reward listener (an outside ad service, not rebuilt here). */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onV4VCResult(boolean success, String currencyName, int amount);
}
