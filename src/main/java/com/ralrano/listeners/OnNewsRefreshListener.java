/*
 * Single no-argument callback, onNewsRefresh, carrying no data.
 */
package com.ralrano.listeners;

public interface OnNewsRefreshListener {
	void onNewsRefresh();
}
