/*
 * Purchase types with fixed int values that cross the Unity boundary; fromInt maps any unlisted
 * value, such as 2, to UNKNOWN.
 */
package com.nordanix.plugins.ainapppurchase;

public enum IAPType {
	UNKNOWN(0x00),
	INAPPPURCHASE(0x01),
	INAPPPURCHASE_MANAGED(0x03),
	INAPPPURCHASE_UNMANAGED(0x05),
	SUBSCRIPTION(0x08);

	private final int value;

	IAPType(final int value) {
		this.value = value;
	}

	public static IAPType fromInt(int value) {
		for (IAPType type : IAPType.values()) {
			if (type.toInt() == value) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public int toInt() {
		return value;
	}
}
