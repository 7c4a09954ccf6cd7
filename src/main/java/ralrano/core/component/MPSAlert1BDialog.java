package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

import ralrano.core.R;

/** Alert with a title, a message and one button. */
public class MPSAlert1BDialog extends Dialog {

    MPSAlert1BDialog(Context context) {
        super(context, R.style.MPSDialogTheme);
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

        public Builder setTitle(String title) {
            mParams.title = title;
            return this;
        }

        public Builder setMessage(int messageRes) {
            mParams.message = mParams.context.getText(messageRes);
            return this;
        }

        public Builder setMessage(String message) {
            mParams.message = message;
            return this;
        }

        /** A null listener makes the button dismiss the dialog. */
        public Builder setOnPositiveClickListener(int textRes, MPSAlertInterface.PositiveClickListener listener) {
            mParams.positiveText = mParams.context.getText(textRes);
            mParams.positiveListener = listener;
            return this;
        }

        public Builder setOnPositiveClickListener(String text, MPSAlertInterface.PositiveClickListener listener) {
            mParams.positiveText = text;
            mParams.positiveListener = listener;
            return this;
        }

        public MPSAlert1BDialog create() {
            MPSAlert1BDialog dialog = new MPSAlert1BDialog(mParams.context);
            mParams.apply(dialog, false);
            return dialog;
        }
    }
}
