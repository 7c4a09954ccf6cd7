/*
 * Draws a ring chart: a full background ring, then one coloured arc per share laid end to end
 * clockwise from twelve o'clock. setScales stores the four percentages and invalidates the view,
 * and onDraw redraws the whole ring from them on each pass.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Donut chart of the task progress on the admin home page: finished, in progress, not started and
 * expired shares (percent), drawn clockwise from the top.
 */
public class GraphDountChart extends View {

	/**
	 * Indexed in step with mScales, so slot i of the shares is drawn in COLORS[i].
	 */
	private static final int[] COLORS = { Color.parseColor("#e70834"), Color.parseColor("#f5a623"),
			Color.parseColor("#4a90e2"), Color.parseColor("#9b9b9b") };
	private static final int EMPTY_COLOR = Color.parseColor("#e5e5e5");

	private final float[] mScales = new float[4];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public GraphDountChart(Context context) {
		this(context, null);
	}

	public GraphDountChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stroke style draws each arc as a band along the oval rather than a filled wedge.
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setScales(float finished, float underway, float initial, float expired) {
		mScales[0] = finished;
		mScales[1] = underway;
		mScales[2] = initial;
		mScales[3] = expired;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring fits the smaller side and is centred; for a 200x100 view: size 100, stroke
		// 12.5, oval 56.25..143.75 by 6.25..93.75.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 8;
		mPaint.setStrokeWidth(stroke);
		// The stroke straddles the path, so the oval is inset by half the stroke to keep the band
		// inside the square.
		float left = (getWidth() - size) / 2 + stroke / 2;
		float top = (getHeight() - size) / 2 + stroke / 2;
		mOval.set(left, top, left + size - stroke, top + size - stroke);
		mPaint.setColor(EMPTY_COLOR);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		// drawArc measures 0 at three o'clock, so -90 starts at the top.
		float start = -90;
		for (int i = 0; i < mScales.length; i++) {
			// For example, a share of 25 gives a sweep of 90 degrees.
			float sweep = 360 * mScales[i] / 100;
			// Zero or negative shares draw nothing and leave the start angle where it is.
			if (sweep > 0) {
				mPaint.setColor(COLORS[i]);
				canvas.drawArc(mOval, start, sweep, false, mPaint);
				start += sweep;
			}
		}
	}
}
