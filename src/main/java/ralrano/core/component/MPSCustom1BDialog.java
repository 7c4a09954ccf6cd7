/*
 * One-button dialog whose body is a caller-supplied view that apply puts in the custom area; this
 * builder has no message setter, so apply hides the message line.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import ralrano.core.R;

/** Dialog with a title, the caller's own view and one button. */
public class MPSCustom1BDialog extends Dialog {

    MPSCustom1BDialog(Context context) {
        super(context, R.style.MPSDialogTheme);
    }

    /** Fixes the height (px) of the custom view area. */
    public void setCustomViewHeight(int height) {
        // Looks up the custom area in the layout that create put on the dialog.
        MPSDialogParams.setCustomViewHeight(this, height);
    }

    public static class Builder extends MPSDialogBuilder<Builder, MPSCustom1BDialog> {

        public Builder(Context context) {
            super(context, false);
        }

        @Override
        MPSCustom1BDialog newDialog(Context context) {
            return new MPSCustom1BDialog(context);
        }

        public Builder setCustomView(View view) {
            // When the dialog is created, the view is taken out of any parent it already has.
            mParams.customView = view;
            return this;
        }

        public Builder setOnPositiveClickListener(String text, MPSAlertInterface.PositiveClickListener listener) {
            return setPositive(text, listener);
        }
    }
}
