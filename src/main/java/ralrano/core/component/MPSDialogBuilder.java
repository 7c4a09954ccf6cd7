/*
 * Collects dialog settings in one MPSDialogParams and turns them into a dialog in create: the
 * subclass makes the empty dialog through newDialog, then the params lay it out with one or two
 * buttons, as fixed by the constructor.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

/** Builder steps shared by the MPS alert and custom dialogs; B is the concrete builder, D its dialog. */
abstract class MPSDialogBuilder<B extends MPSDialogBuilder<B, D>, D extends Dialog> {

    final MPSDialogParams mParams;
    private final boolean mTwoButtons;

    MPSDialogBuilder(Context context, boolean twoButtons) {
        mParams = new MPSDialogParams(context);
        mTwoButtons = twoButtons;
    }

    abstract D newDialog(Context context);

    @SuppressWarnings("unchecked")
    final B self() {
        // The cast holds because each subclass passes itself as B, which lets the shared setters
        // return the concrete builder type.
        return (B) this;
    }

    public B setTitle(int titleRes) {
        mParams.title = mParams.context.getText(titleRes);
        return self();
    }

    /** A null listener makes the button dismiss the dialog. */
    public B setOnPositiveClickListener(int textRes, MPSAlertInterface.PositiveClickListener listener) {
        return setPositive(mParams.context.getText(textRes), listener);
    }

    final B setPositive(CharSequence text, MPSAlertInterface.PositiveClickListener listener) {
        mParams.positiveText = text;
        mParams.positiveListener = listener;
        return self();
    }

    final B setNegative(int textRes, MPSAlertInterface.NegativeClickListener listener) {
        mParams.negativeText = mParams.context.getText(textRes);
        mParams.negativeListener = listener;
        return self();
    }

    public D create() {
        // Each call builds a new dialog from the same params; any custom view moves to the newest
        // dialog.
        D dialog = newDialog(mParams.context);
        mParams.apply(dialog, mTwoButtons);
        return dialog;
    }
}
