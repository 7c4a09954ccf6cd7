/*
 * The views are inflated and wired in the constructor, so the picker exists before the dialog is
 * shown. Every click on either button ends in dismiss, after the listener, if there is one, gets
 * confirm or cancel.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.gikoomlp.phone.fornet.R;

/**
 * A date picker dialog: confirm reports the year, the month (1-12) and the day.
 */
public class DatePickDialog extends Dialog implements View.OnClickListener {

    public interface DatePickDialogListener {
        void confirm(int year, int month, int day);

        void cancel();
    }

    private DatePickDialogListener mListener;
    private DatePicker mDatePicker;

    public DatePickDialog(Context context, DatePickDialogListener listener) {
        super(context);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_date_pick_dialog);
        mDatePicker = (DatePicker) findViewById(R.id.date_pick_picker);
        findViewById(R.id.date_pick_confirm_btn).setOnClickListener(this);
        findViewById(R.id.date_pick_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.date_pick_confirm_btn) {
            if (mListener != null) {
                // DatePicker counts months from 0 to 11, hence the +1; March is read as 2 and
                // reported as 3.
                mListener.confirm(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth());
            }
        } else if (mListener != null) {
            // Any click other than on the confirm button is reported as a cancel.
            mListener.cancel();
        }
        dismiss();
    }
}
