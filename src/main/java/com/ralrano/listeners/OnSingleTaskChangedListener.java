/*
 * Two callbacks: one taking a task id, one taking exam, submit, ratio and submitId values.
 */
package com.ralrano.listeners;

public interface OnSingleTaskChangedListener {
	void onSingleTaskChanged(String taskId);

	void onSingleTaskConfigChanged(boolean isExam, boolean submit, int ratio, String submitId);
}
