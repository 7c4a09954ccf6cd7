/*
 * Shows upload progress in a modal dialog: callers feed setMax and setProgress to the bar and
 * format the tip text themselves, e.g. max 100, progress 42 and tip "42%". A touch outside never
 * closes it; the back key closes it only when it is cancelable, and then the optional listener
 * runs.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/** Modal dialog with a horizontal progress bar and a tip text (e.g. "42%") for uploads. */
public class MPSProgressDialog extends Dialog {

    private final ProgressBar mProgressBar;
    private final TextView mTip;

    public MPSProgressDialog(Context context, boolean cancelable, final MPSWaitDialog.OnDialogCancelListener listener) {
        super(context, R.style.MPSDialogTheme);
        setContentView(R.layout.mps_progress_dialog);
        mProgressBar = (ProgressBar) findViewById(R.id.mps_progress_bar);
        mTip = (TextView) findViewById(R.id.mps_progress_tip);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        // Runs only when the dialog is cancelled, not on a plain dismiss().
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
    }

    public void setProgress(int progress) {
        // ProgressBar keeps the value within 0 to max.
        mProgressBar.setProgress(progress);
    }

    public void setProgressTip(String tip) {
        mTip.setText(tip);
    }
}
