package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import ralrano.core.R;

/** Dialog with a title, the caller's own view and two buttons. */
public class MPSCustom2BDialog extends Dialog {

    MPSCustom2BDialog(Context context) {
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
            mParams.positiveText = mParams.context.getText(textRes);
            mParams.positiveListener = listener;
            return this;
        }

        /** A null listener makes the button dismiss the dialog. */
        public Builder setOnNegativeClickListener(int textRes, MPSAlertInterface.NegativeClickListener listener) {
            mParams.negativeText = mParams.context.getText(textRes);
            mParams.negativeListener = listener;
            return this;
        }

        public MPSCustom2BDialog create() {
            MPSCustom2BDialog dialog = new MPSCustom2BDialog(mParams.context);
            mParams.apply(dialog, true);
            return dialog;
        }
    }
}
