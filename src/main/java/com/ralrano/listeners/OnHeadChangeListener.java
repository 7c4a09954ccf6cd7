/*
 * Single callback passing an icon string through onHeadChanged.
 */
package com.ralrano.listeners;

public interface OnHeadChangeListener {
	void onHeadChanged(String icon);
}
