/*
 * setCustomBitmapWidth stores a new width and requests a layout only when the value changed.
 * onMeasure then uses that width for both sides and ignores the parent's specs.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A grid cell picture. With a custom bitmap width set, it is kept square at that width. */
public class ImageViewCustom extends ImageView {

	private int mCustomBitmapWidth;

	public ImageViewCustom(Context context) {
		super(context);
	}

	public ImageViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCustomBitmapWidth(int width) {
		if (mCustomBitmapWidth != width) {
			mCustomBitmapWidth = width;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCustomBitmapWidth > 0) {
			// One EXACTLY spec for both axes makes the view square: a width of 200 measures
			// 200x200 whatever the parent offered. A width of zero or less falls back to normal
			// measuring.
			int spec = MeasureSpec.makeMeasureSpec(mCustomBitmapWidth, MeasureSpec.EXACTLY);
			super.onMeasure(spec, spec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
