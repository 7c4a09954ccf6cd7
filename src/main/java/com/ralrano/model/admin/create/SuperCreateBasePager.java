package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

/**
 * Shared part of the create hosts (course, notice, mobile task): one frame that shows one step
 * fragment at a time, and the give-up dialog.
 */
public abstract class SuperCreateBasePager extends BaseActivity {

    private Fragment[] mSteps;

    /** Shows the host layout with the given steps and opens step first. */
    protected void initSteps(int first, Fragment... steps) {
        setContentView(R.layout.v4_super_create_pager);
        mSteps = steps;
        switchToFragment(first);
    }

    /** Shows step index and hides the others; a step is added the first time it is shown. */
    public void switchToFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mSteps.length; i++) {
            if (i == index) {
                if (mSteps[i].isAdded()) {
                    ft.show(mSteps[i]);
                } else {
                    ft.add(R.id.super_create_frame, mSteps[i]);
                }
            } else if (mSteps[i].isAdded()) {
                ft.hide(mSteps[i]);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /** Asks before leaving; confirming closes the host and drops what was made. */
    public void showGiveupCreateDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title2);
        builder.setMessage(ralrano.core.R.string.push_giveup_tip);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        showGiveupCreateDialog();
    }
}
