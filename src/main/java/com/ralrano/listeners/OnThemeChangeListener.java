/*
 * Single callback passing an int theme through onThemeChanged.
 */
package com.ralrano.listeners;

public interface OnThemeChangeListener {
	void onThemeChanged(int theme);
}
