/*
 * Draws a vertical bar and turns touch positions into progress values. The white part is
 * mProgress/mMax of the height, measured up from the bottom. Each touch goes through trackTouch,
 * which maps the y coordinate to a value and stores it with setProgress. It notifies the listener
 * only when the value changed. Calls to setProgress and setMax from code just clamp the value and
 * redraw, with no callback. Start and stop callbacks surround each drag: start on down, stop on up
 * or cancel.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical volume bar: the filled part grows from the bottom. Dragging sets the progress and
 * tells the listener; key presses set it through setProgress and then HandleAfterKeyEvent.
 */
public class SeekBarnew extends View {

    public interface OnVolumeSeekBarChangeListener {
        void onStartTrackingTouch(SeekBarnew seekBar);

        void onStopTrackingTouch(SeekBarnew seekBar);

        void onProgressChanged(SeekBarnew seekBar, int progress, boolean fromUser);
    }

    /**
     * setMax keeps this at 1 or more, so the divisions in onDraw and trackTouch never divide by
     * zero.
     */
    private int mMax = 100;
    private int mProgress;
    private OnVolumeSeekBarChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SeekBarnew(Context context) {
        super(context);
    }

    public SeekBarnew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        mMax = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Clamps to 0..mMax and only redraws. The listener is not called here, so changes made
        // from code, such as by keys, send no onProgressChanged.
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    /** Redraws the bar after a volume key changed the progress. */
    public void HandleAfterKeyEvent() {
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnVolumeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float cx = w / 2f;
        mPaint.setStrokeWidth(Math.max(4, w / 6f));
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(cx, 0, cx, h, mPaint);
        mPaint.setColor(Color.WHITE);
        // The filled part rises from the bottom edge by h*progress/max. For example, h=200 with
        // progress 25 of 100 draws from y=200 up to y=150.
        canvas.drawLine(cx, h, cx, h - h * mProgress / (float) mMax, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onStartTrackingTouch(this);
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before onStopTrackingTouch, so the listener sees
                // the settled value when the drag ends.
                trackTouch(event.getY());
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(float y) {
        int h = Math.max(1, getHeight());
        // Clamps y to 0..h and inverts it, so the bottom maps to 0 and the top to mMax. For
        // example, h=200, y=50, max 100 gives (200-50)*100/200 = 75. Touches above or below the
        // bar pin to max or 0.
        int progress = Math.round((h - Math.max(0, Math.min(h, y))) * mMax / h);
        // A move that lands on the same value skips the callback, so the listener only hears
        // actual changes.
        if (progress != mProgress) {
            setProgress(progress);
            if (mListener != null) mListener.onProgressChanged(this, mProgress, true);
        }
    }
}
