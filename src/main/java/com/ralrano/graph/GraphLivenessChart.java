/*
 * Draws three vertical bars side by side, each rising from the bottom edge to its percentage of
 * the view height. setUserLivenessValue stores the values and invalidates the view, and onDraw
 * repaints all three bars from them.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Member liveness chart on the admin home page: three bars for the high, middle and low liveness
 * shares (percent).
 */
public class GraphLivenessChart extends View {

	private static final int[] COLORS = { Color.parseColor("#e70834"), Color.parseColor("#f5a623"),
			Color.parseColor("#9b9b9b") };

	private final int[] mValues = new int[3];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphLivenessChart(Context context) {
		this(context, null);
	}

	public GraphLivenessChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUserLivenessValue(int high, int middle, int low) {
		mValues[0] = high;
		mValues[1] = middle;
		mValues[2] = low;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each bar is half the width of its third; for a width of 300, slot 100 and bar 50, so bar
		// 1 spans 125..175.
		float slot = getWidth() / 3f;
		float barWidth = slot / 2;
		for (int i = 0; i < mValues.length; i++) {
			// Values are clamped to 0..100, so 150 fills the full height and -5 draws no bar.
			float height = getHeight() * Math.max(0, Math.min(100, mValues[i])) / 100f;
			float left = slot * i + (slot - barWidth) / 2;
			mPaint.setColor(COLORS[i]);
			canvas.drawRect(left, getHeight() - height, left + barWidth, getHeight(), mPaint);
		}
	}
}
