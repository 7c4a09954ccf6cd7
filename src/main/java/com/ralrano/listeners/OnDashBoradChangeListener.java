/*
 * Two callbacks, onChanged and onPageChanged, each handed a DashBoardEntity.
 */
package com.ralrano.listeners;

import com.ralrano.modules.DashBoardEntity;

public interface OnDashBoradChangeListener {
	void onChanged(DashBoardEntity entity);

	void onPageChanged(DashBoardEntity entity);
}
