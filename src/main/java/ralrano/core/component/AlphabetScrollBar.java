/*
 * Draws 27 index entries (A to Z, then #) in equal slices of the view's height and maps a finger's
 * vertical position to one of them. A touch or drag highlights that entry, shows it in the
 * optional TextView and notifies the optional listener once each time the entry changes; lifting
 * or cancelling clears the highlight and hides the TextView. onDraw and onTouchEvent share
 * mChoose, the highlighted index.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** Vertical A-Z bar beside a list: touching a letter shows it in the given TextView and reports it. */
public class AlphabetScrollBar extends View {

    public interface OnTouchBarListener {
        void onTouch(String letter);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextView;
    private OnTouchBarListener mListener;
    /**
     * -1 means no entry is highlighted.
     */
    private int mChoose = -1;

    public AlphabetScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchBarListener(OnTouchBarListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? Color.parseColor("#1e88e5") : Color.GRAY);
            // The baseline sits at the slice centre plus a third of the text size to centre the
            // glyphs: a height of 540 gives 20px slices, so entry 0 draws at 10 + size/3.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 + mPaint.getTextSize() / 3, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Y as a fraction of the height, scaled to 27 slices: y 100 of 540 gives 5, "F". Clamping
        // keeps drags above or below the view on the first or last entry.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != mChoose) {
                    mChoose = index;
                    if (mTextView != null) {
                        mTextView.setText(LETTERS[index]);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                    if (mListener != null) {
                        mListener.onTouch(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mTextView != null) {
                    mTextView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
