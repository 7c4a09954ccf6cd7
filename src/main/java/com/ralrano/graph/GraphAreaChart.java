/*
 * Plots a series as a filled area. setSeriesData copies values and labels from a JSON array into
 * arrays, and onDraw scales them to the view. Entries may be objects with a value and a date, or
 * plain numbers, which get an empty label. The axis line is always drawn; the area and labels are
 * drawn only when there is data and the caller did not flag it as empty.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GEI area chart on the admin home page: one point per entry of the dashboard's "gei" series
 * ({date, value}), filled down to the axis. An empty series draws only the axis.
 */
public class GraphAreaChart extends View {

	private float[] mValues = new float[0];
	private String[] mLabels = new String[0];
	private boolean mEmpty = true;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphAreaChart(Context context) {
		this(context, null);
	}

	public GraphAreaChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeriesData(JSONArray gei, boolean empty) {
		int n = gei == null ? 0 : gei.length();
		mValues = new float[n];
		mLabels = new String[n];
		for (int i = 0; i < n; i++) {
			JSONObject item = gei.optJSONObject(i);
			// A non-object entry is read as a number, with 0 as the default.
			mValues[i] = item == null ? (float) gei.optDouble(i, 0) : (float) item.optDouble("value", 0);
			mLabels[i] = item == null ? "" : item.optString("date");
		}
		mEmpty = empty || n == 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float bottom = getHeight() - 24;
		mPaint.setColor(Color.parseColor("#9b9b9b"));
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(0, bottom, getWidth(), bottom, mPaint);
		if (mEmpty) {
			return;
		}
		// Starting at 1 avoids dividing by zero. It also means that values all below 1 are drawn
		// against 1 instead of being stretched to the top.
		float max = 1;
		for (float v : mValues) {
			max = Math.max(max, v);
		}
		// Points are spread evenly across the full width. A single point sits at x 0, and the
		// closing line returns to x 0.
		float step = mValues.length > 1 ? getWidth() / (float) (mValues.length - 1) : getWidth();
		Path path = new Path();
		path.moveTo(0, bottom);
		for (int i = 0; i < mValues.length; i++) {
			// Example: with max 50 and bottom 200, a value of 25 is drawn at y 100.
			path.lineTo(step * i, bottom - bottom * mValues[i] / max);
		}
		path.lineTo(step * (mValues.length - 1), bottom);
		path.close();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#80e70834"));
		canvas.drawPath(path, mPaint);
		mPaint.setColor(Color.parseColor("#4a4a4a"));
		mPaint.setTextSize(20);
		for (int i = 0; i < mLabels.length; i++) {
			// Each label starts at its point's x, so the last label begins at the right edge.
			canvas.drawText(mLabels[i], step * i, getHeight() - 4, mPaint);
		}
	}
}
