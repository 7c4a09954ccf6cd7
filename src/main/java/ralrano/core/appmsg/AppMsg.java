/*
 * Builds a white, centred text bar across the top of an activity's content and removes it once the
 * style's duration has passed. Each call to show() adds a new bar and posts that bar's removal on
 * the bar itself, so the caller never has to hide it.
 */
package ralrano.core.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A message bar shown for a while at the top of an activity's content, coloured by its style. */
public class AppMsg {

    /** How long a message stays (ms) and its background colour. */
    public static class Style {
        final int duration;
        final int background;

        Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }

    /**
     * Five seconds on a red background; the Style constructor is package-private, so other
     * packages can only use the constants declared here.
     */
    public static final Style STYLE_ALERT = new Style(5000, Color.parseColor("#ffd3321b"));

    private final Activity mActivity;
    private final CharSequence mText;
    private final Style mStyle;

    AppMsg(Activity activity, CharSequence text, Style style) {
        mActivity = activity;
        mText = text;
        mStyle = style;
    }

    public void show() {
        final TextView bar = new TextView(mActivity);
        bar.setText(mText);
        bar.setTextColor(Color.WHITE);
        bar.setGravity(Gravity.CENTER);
        // 10dp in pixels: at density 2.0 the padding is 20px.
        int pad = (int) (10 * mActivity.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackgroundColor(mStyle.background);
        mActivity.addContentView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The bar is removed only if it still has a parent; a bar that is already detached
                // is left alone.
                if (bar.getParent() != null) {
                    ((ViewGroup) bar.getParent()).removeView(bar);
                }
            }
        }, mStyle.duration);
    }
}
