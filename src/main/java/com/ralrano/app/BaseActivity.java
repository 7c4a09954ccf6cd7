package com.ralrano.app;

import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** The app's screens: a support FragmentActivity; where isUseGestureView() is true, a swipe to the right closes it. */
public class BaseActivity extends FragmentActivity {

	private GestureDetector mGesture;
	private boolean mGestureViewEnable = true;

	public boolean isUseGestureView() {
		return false;
	}

	/** Turns the swipe-to-close gesture off for a while (e.g. while a pager's own swipe must win) or on again. */
	public void setIsGestureViewEnable(boolean enable) {
		mGestureViewEnable = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isUseGestureView() && mGestureViewEnable) {
			if (mGesture == null) {
				mGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
						if (e1 != null && e2.getX() - e1.getX() > 200 && Math.abs(vx) > Math.abs(vy) * 2) {
							finish();
							return true;
						}
						return false;
					}
				});
			}
			mGesture.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
