/* Stand-in for Flurry's ad types (an outside ad service, not rebuilt here); the stand-in names none. */
package com.flurry.android;

public enum FlurryAdType {
}
