/* Stand-in for Flurry's ad sizes (an outside ad service, not rebuilt here). */
package com.flurry.android;

public enum FlurryAdSize {
	FULLSCREEN
}
