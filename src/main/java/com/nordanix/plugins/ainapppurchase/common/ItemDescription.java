/*
 * An immutable description of one store item: its SKU, title, description, IAPType and price text
 * are set once in the constructor and read through accessors of the same names.
 */
package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.IAPType;

public class ItemDescription {
	private final String sku;
	private final String title;
	private final String description;
	private final IAPType type;
	private final String price;

	public ItemDescription(final String sku, final String title, final String description, final IAPType type,
			final String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
	}

	public String sku() {
		return sku;
	}

	public String title() {
		return title;
	}

	public String description() {
		return description;
	}

	public IAPType type() {
		return type;
	}

	public String price() {
		return price;
	}

}
