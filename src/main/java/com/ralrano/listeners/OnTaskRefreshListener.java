/*
 * Single no-argument callback, onTaskRefresh, carrying no data.
 */
package com.ralrano.listeners;

public interface OnTaskRefreshListener {
	void onTaskRefresh();
}
