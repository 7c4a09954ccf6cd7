/*
 * Draws the upper half of a circle as a gauge. A faint track is cached in a bitmap, and over it go
 * a white arc from the left end whose length is the score, a short amber mark at the second score,
 * and a white needle from the centre. setScore clamps both values to 0-100 and asks for a redraw
 * through postInvalidate, so the scores are volatile. One percent is 1.8 degrees, so 100 sweeps
 * the full 180.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A half-circle dial from 0 to 100%: a needle points at the user's score and a mark at the
 * average's. setScore may be called from a worker thread. The dial face is drawn once into a
 * bitmap, which reyleBitmap frees.
 */
public class DashboardeMployeesView extends View {

    private volatile float mScore;
    private volatile float mOtherScore;
    private Bitmap mFace;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public DashboardeMployeesView(Context context) {
        super(context);
    }

    public DashboardeMployeesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Both in percent (0-100). */
    public void setScore(float score, float otherScore) {
        mScore = Math.max(0f, Math.min(100f, score));
        mOtherScore = Math.max(0f, Math.min(100f, otherScore));
        postInvalidate();
    }

    /** Frees the face bitmap (the view is going away). */
    public void reyleBitmap() {
        if (mFace != null && !mFace.isRecycled()) {
            mFace.recycle();
        }
        mFace = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // The radius fits both half the width and the full height, less 10%, and the centre sits
        // near the bottom so the half circle stands above it. Example: 400 by 180 gives radius
        // 162, centre (200, 171) and stroke 20.25.
        float radius = Math.min(w / 2f, h) * 0.9f;
        float cx = w / 2f, cy = h * 0.95f;
        float stroke = radius / 8f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The face is redrawn only for a new size or after reyleBitmap.
        if (mFace == null || mFace.getWidth() != w || mFace.getHeight() != h) {
            reyleBitmap();
            mFace = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mFace);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(0x33FFFFFF);
            c.drawArc(mRect, 180, 180, false, mPaint);
        }
        canvas.drawBitmap(mFace, 0, 0, null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.WHITE);
        canvas.drawArc(mRect, 180, mScore * 1.8f, false, mPaint);
        mPaint.setColor(0xFFFFC107);
        // A 2-degree arc centred on the second score. For example, 50 gives a start of 269, so the
        // mark spans 269 to 271, which is straight up.
        canvas.drawArc(mRect, 180 + mOtherScore * 1.8f - 1, 2, false, mPaint);
        // Angles from 180 to 360 run across the top, so cos and sin put the needle tip on the
        // upper half, at 80% of the radius.
        double a = Math.toRadians(180 + mScore * 1.8f);
        mPaint.setStrokeWidth(stroke / 3);
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(cx, cy, (float) (cx + Math.cos(a) * radius * 0.8), (float) (cy + Math.sin(a) * radius * 0.8), mPaint);
    }
}
