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
        MPSDialogParams.setCustomViewHeight(this, height);
    }

    public static class Builder {

        private final MPSDialogParams mParams;

        public Builder(Context context) {
            mParams = new MPSDialogParams(context);
        }

        public Builder setTitle(int titleRes) {
            mParams.title = mParams.context.getText(titleRes);
            return this;
        }

        public Builder setCustomView(View view) {
            mParams.customView = view;
            return this;
        }

        /** A null listener makes the button dismiss the dialog. */
        public Builder setOnPositiveClickListener(int textRes, MPSAlertInterface.PositiveClickListener listener) {
            return setOnPositiveClickListener(mParams.context.getString(textRes), listener);
        }

        public Builder setOnPositiveClickListener(String text, MPSAlertInterface.PositiveClickListener listener) {
            mParams.positiveText = text;
            mParams.positiveListener = listener;
            return this;
        }

        public MPSCustom1BDialog create() {
            MPSCustom1BDialog dialog = new MPSCustom1BDialog(mParams.context);
            mParams.apply(dialog, false);
            return dialog;
        }
    }
}
