package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/**
 * The pull header: a spinner, the state label and the last-updated label. Its height follows the
 * pull and stays at {@link #getContentSize()} while refreshing.
 */
public class LoadingLayout extends LinearLayout {

    private final ProgressBar mProgress;
    private final TextView mLabel;
    private final TextView mLastUpdated;
    private final int mContentSize;

    public LoadingLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        mContentSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(mProgress);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(mContentSize / 4, 0, 0, 0);
        mLabel = new TextView(context);
        mLastUpdated = new TextView(context);
        mLastUpdated.setVisibility(View.GONE);
        texts.addView(mLabel);
        texts.addView(mLastUpdated);
        addView(texts);
        reset();
    }

    /** The height at which a released pull starts a refresh, and the height while refreshing. */
    public int getContentSize() {
        return mContentSize;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdated.setText(label);
        mLastUpdated.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    void pulled(boolean farEnough) {
        mLabel.setText(farEnough ? R.string.ptr_release_label : R.string.ptr_pull_label);
    }

    void refreshing() {
        mProgress.setVisibility(View.VISIBLE);
        mLabel.setText(R.string.ptr_refreshing_label);
    }

    void reset() {
        mProgress.setVisibility(View.INVISIBLE);
        mLabel.setText(R.string.ptr_pull_label);
    }
}
