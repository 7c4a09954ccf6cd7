/*
 * Draws two concentric rings. Each has a faint full-circle track, cached in a bitmap the size of
 * the view. Over the tracks go a white arc for the first angle and an amber arc for the second,
 * both starting at the top and running clockwise. setAngle caps both angles at 360 and asks for a
 * redraw through postInvalidate, which is why the angles are volatile. ring places both rings
 * inside the largest centred square.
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
 * Two rings: the outer arc sweeps the user's angle, the inner one the average's (degrees,
 * 360 = 100%). setAngle may be called from a worker thread. The ring track is drawn once into a
 * bitmap, which reyleBitmap frees.
 */
public class DashboardeArcView extends View {

    private volatile float mAngle;
    private volatile float mOtherAngle;
    private Bitmap mTrack;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public DashboardeArcView(Context context) {
        super(context);
    }

    public DashboardeArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(float angle, float otherAngle) {
        // Only the upper bound is applied here.
        mAngle = Math.min(360f, angle);
        mOtherAngle = Math.min(360f, otherAngle);
        postInvalidate();
    }

    /** Frees the track bitmap (the view is going away). */
    public void reyleBitmap() {
        if (mTrack != null && !mTrack.isRecycled()) {
            mTrack.recycle();
        }
        mTrack = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        // Example: a 240 by 300 view gives a stroke of 20.
        float stroke = Math.min(w, h) / 12f;
        // The track is rebuilt only after a size change or a reyleBitmap call, so drawing after
        // reyleBitmap still works.
        if (mTrack == null || mTrack.getWidth() != w || mTrack.getHeight() != h) {
            reyleBitmap();
            mTrack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mTrack);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(0x33FFFFFF);
            ring(0, stroke);
            c.drawArc(mRect, 0, 360, false, mPaint);
            ring(1, stroke);
            c.drawArc(mRect, 0, 360, false, mPaint);
        }
        canvas.drawBitmap(mTrack, 0, 0, null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.WHITE);
        ring(0, stroke);
        // -90 starts the arc at the top, since angle 0 on a canvas points to the right.
        canvas.drawArc(mRect, -90, mAngle, false, mPaint);
        mPaint.setColor(0xFFFFC107);
        ring(1, stroke);
        canvas.drawArc(mRect, -90, mOtherAngle, false, mPaint);
    }

    /** Sets mRect to ring i (0 outer, 1 inner). */
    private void ring(int i, float stroke) {
        float size = Math.min(getWidth(), getHeight());
        // Half a stroke keeps the outer ring inside the square. The inner ring sits a further 1.6
        // strokes in, leaving a gap of 0.6 strokes. With stroke 20, the insets are 10 and 42.
        float inset = stroke / 2 + i * stroke * 1.6f;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        mRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }
}
