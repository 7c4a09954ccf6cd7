package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

import ralrano.core.R;

/** Alert with a title, a message and two buttons. */
public class MPSAlert2BDialog extends Dialog {

    MPSAlert2BDialog(Context context) {
        super(context, R.style.MPSDialogTheme);
    }

    public static class Builder extends MPSAlertBuilder<Builder, MPSAlert2BDialog> {

        public Builder(Context context) {
            super(context, true);
        }

        @Override
        MPSAlert2BDialog newDialog(Context context) {
            return new MPSAlert2BDialog(context);
        }

        /** A null listener makes the button dismiss the dialog. */
        public Builder setOnNegativeClickListener(int textRes, MPSAlertInterface.NegativeClickListener listener) {
            return setNegative(textRes, listener);
        }
    }
}
