/*
 * Stand-in for Google Play services' data buffers (a game service, not rebuilt here): a list of
 * results that is closed after use.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBuffer<T> {
	private final List<T> items;

	protected DataBuffer(List<T> items) {
		this.items = new ArrayList<T>(items);
	}

	public int getCount() {
		return items.size();
	}

	public T get(int position) {
		return items.get(position);
	}

	public void close() {
		items.clear();
	}
}
