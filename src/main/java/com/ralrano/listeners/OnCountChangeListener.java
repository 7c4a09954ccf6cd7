/*
 * Callback that receives a single int count through onCountChanged.
 */
package com.ralrano.listeners;

public interface OnCountChangeListener {
	void onCountChanged(int count);
}
