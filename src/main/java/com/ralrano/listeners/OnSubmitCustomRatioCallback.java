/*
 * Paired no-argument callbacks, onSubmitSuccess and onSubmitFailed.
 */
package com.ralrano.listeners;

public interface OnSubmitCustomRatioCallback {
	void onSubmitSuccess();

	void onSubmitFailed();
}
