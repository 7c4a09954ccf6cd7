package ralrano.core.component;

import android.app.Dialog;

/** Button callbacks of the MPS alert and custom dialogs; each gets the dialog it belongs to. */
public interface MPSAlertInterface {

    interface PositiveClickListener {
        void onPositiveClick(Dialog dialog);
    }

    interface NegativeClickListener {
        void onNegativeClick(Dialog dialog);
    }
}
