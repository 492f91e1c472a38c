/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt here): see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** Where a page of purchase updates starts. */
public class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return Integer.toString(position);
	}
}
