/*
 * Inflates the skin page layout into itself. A tap on the title's left button goes to the
 * registered listener as onBackClick; with no listener set, the tap does nothing.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.gikoomlp.phone.fornet.R;

/**
 * The skin page (this build uses the default skin); its back button returns to the settings page.
 */
public class SettingThemeView extends RelativeLayout implements View.OnClickListener {

	private View mTitleLeftBtn;

	private OnThemeComponentClickListener mListener;
	public void setOnThemeComponentClickListener(OnThemeComponentClickListener l) {
		mListener = l;
	}

	public SettingThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attachToRoot true makes this layout the parent of the inflated views, so
		// the findViewById below can find the button.
		LayoutInflater.from(context).inflate(R.layout.v4_setting_theme, this, true);
		mTitleLeftBtn = findViewById(R.id.setting_theme_title_leftbtn);
		mTitleLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn && mListener != null) {
			mListener.onBackClick();
		}
	}

	public interface OnThemeComponentClickListener {
		void onBackClick();
	}
}
