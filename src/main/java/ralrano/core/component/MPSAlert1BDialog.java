/*
 * Alert dialog whose Builder passes false for two buttons, so apply hides the negative button and
 * its gap; Builder.newDialog calls the package-private constructor.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

import ralrano.core.R;

/** Alert with a title, a message and one button. */
public class MPSAlert1BDialog extends Dialog {

    MPSAlert1BDialog(Context context) {
        super(context, R.style.MPSDialogTheme);
    }

    public static class Builder extends MPSAlertBuilder<Builder, MPSAlert1BDialog> {

        public Builder(Context context) {
            super(context, false);
        }

        @Override
        MPSAlert1BDialog newDialog(Context context) {
            return new MPSAlert1BDialog(context);
        }
    }
}
