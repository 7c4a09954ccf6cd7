/*
 * Single callback passing an int count through onFavoriteCountChanged.
 */
package com.ralrano.listeners;

public interface OnFavoriteCountChangeListener {
	void onFavoriteCountChanged(int count);
}
