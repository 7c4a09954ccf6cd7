/*
 * Single callback that hands a JSONObject to onChanged.
 */
package com.ralrano.listeners;

import org.json.JSONObject;

public interface OnDashBoradDataChangeListener {
	void onChanged(JSONObject data);
}
