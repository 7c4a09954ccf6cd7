/*
 * Holds the texts, optional custom view and button listeners gathered by the builders, then writes
 * them onto the dialog's fixed layout in apply. Button texts start from the confirm and cancel
 * string resources, so a builder that never sets them still shows labels. The click handlers read
 * the listener fields when clicked, not when apply runs, so a listener set after create also
 * reaches dialogs already laid out.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ralrano.core.R;

/** What the builders of the MPS alert and custom dialogs collect, and how it is put on the dialog. */
final class MPSDialogParams {

    final Context context;
    CharSequence title;
    CharSequence message;
    View customView;
    CharSequence positiveText;
    CharSequence negativeText;
    MPSAlertInterface.PositiveClickListener positiveListener;
    MPSAlertInterface.NegativeClickListener negativeListener;

    MPSDialogParams(Context context) {
        this.context = context;
        this.positiveText = context.getText(R.string.dialog_btn_confirm);
        this.negativeText = context.getText(R.string.dialog_btn_cancel);
    }

    /** Lays out the dialog; a button without a listener just dismisses it. */
    void apply(final Dialog dialog, boolean twoButtons) {
        dialog.setContentView(R.layout.mps_alert_dialog);
        TextView titleView = (TextView) dialog.findViewById(R.id.mps_dialog_title);
        TextView messageView = (TextView) dialog.findViewById(R.id.mps_dialog_message);
        FrameLayout custom = (FrameLayout) dialog.findViewById(R.id.mps_dialog_custom);
        TextView positive = (TextView) dialog.findViewById(R.id.mps_dialog_positive);
        TextView negative = (TextView) dialog.findViewById(R.id.mps_dialog_negative);

        titleView.setText(title);
        // A null title or message hides its line instead of leaving an empty gap.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (customView != null) {
            // A view can have only one parent, so it is detached first, for instance from a dialog
            // made by an earlier create.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            custom.addView(customView);
            custom.setVisibility(View.VISIBLE);
        } else {
            custom.setVisibility(View.GONE);
        }

        positive.setText(positiveText);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the dialog stays open unless the listener dismisses it.
                if (positiveListener == null) {
                    dialog.dismiss();
                } else {
                    positiveListener.onPositiveClick(dialog);
                }
            }
        });
        if (twoButtons) {
            negative.setText(negativeText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener == null) {
                        dialog.dismiss();
                    } else {
                        negativeListener.onNegativeClick(dialog);
                    }
                }
            });
        } else {
            // One-button form: the negative button and the gap beside it are hidden, so the
            // negative text and listener go unused.
            negative.setVisibility(View.GONE);
            dialog.findViewById(R.id.mps_dialog_button_gap).setVisibility(View.GONE);
        }
    }

    /** Gives the custom view area a fixed height in pixels. */
    static void setCustomViewHeight(Dialog dialog, int height) {
        // Needs apply to have set the layout first, or the lookup finds nothing.
        View custom = dialog.findViewById(R.id.mps_dialog_custom);
        ViewGroup.LayoutParams lp = custom.getLayoutParams();
        // The height is in pixels: 200 stays 200px on any density.
        lp.height = height;
        custom.setLayoutParams(lp);
    }
}
