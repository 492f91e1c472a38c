package com.nordanix.plugins.ainapppurchase;

/**
 * Bit flags sent as the last field of purchase responses.
 */
public final class IAPFlags {
	/**
	 * No flags
	 */
	public static final int NONE = 0x00;
	/**
	 * The IAPs lists have been query before
	 *
	 */
	public static final int QUERIED = 0x01;
	/**
	 * This IAP is a sandboxed IAP
	 *
	 */
	public static final int SANDBOXED = 0x02;
}
