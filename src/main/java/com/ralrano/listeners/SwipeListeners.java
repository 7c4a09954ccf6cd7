package com.ralrano.listeners;

import android.view.View;

/** Listeners of the swipe-menu lists. */
public class SwipeListeners {

	public interface OnSwipeMenuClickListener {
		void onClick(View v, int position);
	}
}
