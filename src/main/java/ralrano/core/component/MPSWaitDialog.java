/*
 * Shows a spinner and a message from a string resource in a modal dialog that a touch outside
 * never closes; its OnDialogCancelListener type is also taken by MPSProgressDialog.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ralrano.core.R;

/** Modal "please wait" dialog with a spinner and a message; cancelling it (back key) runs the cancel listener. */
public class MPSWaitDialog extends Dialog {

    public interface OnDialogCancelListener {
        void onCancel();
    }

    public MPSWaitDialog(Context context, int msgRes, boolean cancelable, final OnDialogCancelListener listener) {
        super(context, R.style.MPSDialogTheme);
        setContentView(R.layout.mps_wait_dialog);
        ((TextView) findViewById(R.id.mps_wait_msg)).setText(msgRes);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        // Fires on cancel, not on dismiss(), so closing the dialog from code once the work is done
        // does not run the listener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }
}
