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

    public static class Builder extends MPSDialogBuilder<Builder, MPSCustom2BDialog> {

        public Builder(Context context) {
            super(context, true);
        }

        @Override
        MPSCustom2BDialog newDialog(Context context) {
            return new MPSCustom2BDialog(context);
        }

        public Builder setCustomView(View view) {
            mParams.customView = view;
            return this;
        }

        /** A null listener makes the button dismiss the dialog. */
        public Builder setOnNegativeClickListener(int textRes, MPSAlertInterface.NegativeClickListener listener) {
            return setNegative(textRes, listener);
        }
    }
}
