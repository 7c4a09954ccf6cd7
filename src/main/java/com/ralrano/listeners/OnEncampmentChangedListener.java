/*
 * Single no-argument callback, onEncampmentChanged, carrying no data.
 */
package com.ralrano.listeners;

public interface OnEncampmentChangedListener {
	void onEncampmentChanged();
}
