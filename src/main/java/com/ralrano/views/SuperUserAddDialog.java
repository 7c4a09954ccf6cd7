/*
 * Shows a dialog with no title and three buttons, and dismisses it on any button tap. The contact
 * button calls addFromContact, the other button calls addOther, and cancel calls neither.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.gikoomlp.phone.fornet.R;

/**
 * Asks how to add a member: from the phone's contacts or by hand.
 */
public class SuperUserAddDialog extends Dialog implements View.OnClickListener {

    public interface OnItemSelectedListener {
        void addFromContact();

        void addOther();
    }

    private OnItemSelectedListener mListener;

    public SuperUserAddDialog(Context context, OnItemSelectedListener listener) {
        super(context);
        mListener = listener;
        // The no-title feature is requested before setContentView, as the window requires. Content
        // is set in the constructor so the buttons can be wired at once.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_super_user_add_dialog);
        findViewById(R.id.member_add_contact_btn).setOnClickListener(this);
        findViewById(R.id.member_add_other_btn).setOnClickListener(this);
        findViewById(R.id.member_add_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so any screen a callback opens appears after this dialog starts
        // closing. With a null listener the tap only closes the dialog.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.member_add_contact_btn) {
            mListener.addFromContact();
        } else if (v.getId() == R.id.member_add_other_btn) {
            mListener.addOther();
        }
    }
}
