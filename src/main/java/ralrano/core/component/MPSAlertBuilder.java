/*
 * Adds String and resource overloads for the title, message and positive button to the shared
 * dialog builder; each one stores into the shared params and returns the concrete builder, so
 * calls chain.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

/** Builder steps shared by the MPS alert dialogs (title and message texts). */
public abstract class MPSAlertBuilder<B extends MPSAlertBuilder<B, D>, D extends Dialog> extends MPSDialogBuilder<B, D> {

    MPSAlertBuilder(Context context, boolean twoButtons) {
        super(context, twoButtons);
    }

    public B setTitle(String title) {
        mParams.title = title;
        return self();
    }

    public B setMessage(int messageRes) {
        // Resource text is resolved right away against the builder's context.
        mParams.message = mParams.context.getText(messageRes);
        return self();
    }

    public B setMessage(String message) {
        mParams.message = message;
        return self();
    }

    public B setOnPositiveClickListener(String text, MPSAlertInterface.PositiveClickListener listener) {
        return setPositive(text, listener);
    }
}
