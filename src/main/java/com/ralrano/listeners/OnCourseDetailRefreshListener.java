/*
 * Callback with one no-argument method, onCourseDetailRefresh, carrying no data.
 */
package com.ralrano.listeners;

public interface OnCourseDetailRefreshListener {
	void onCourseDetailRefresh();
}
