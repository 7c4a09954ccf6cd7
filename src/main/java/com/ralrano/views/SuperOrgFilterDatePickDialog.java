package com.ralrano.views;

import android.content.Context;

/**
 * The date picker of the member filter and member form fields.
 */
public class SuperOrgFilterDatePickDialog extends DatePickDialog {

    public SuperOrgFilterDatePickDialog(Context context, DatePickDialog.DatePickDialogListener listener) {
        super(context, listener);
    }
}
