/*
 * Stand-in for T Store's billing plug-in (a billing service, not rebuilt here): see IapPlugin.
 */
package com.skplanet.dodo;

/** An answer of the store, as JSON text. */
public class IapResponse {
	private final String content;

	public IapResponse(String content) {
		this.content = content;
	}

	public String getContentToString() {
		return content;
	}
}
