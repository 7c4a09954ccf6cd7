/*
 * Base for task item screens: a subclass calls setUpPager from onCreate to set the layout, get a
 * request helper under its tag, build the wait dialog and hook up the bar's back button. That
 * helper is shared by the dialog's cancel and onDestroy.
 */
package com.ralrano.model.task;

import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

/**
 * A task item screen: the task bar (back, title), a request helper cancelled on destroy and a wait
 * dialog whose cancel stops its requests.
 */
public abstract class TaskItemPager extends BaseActivity implements View.OnClickListener {

    protected VolleyRequestHelper mRequestHelper;
    protected MPSWaitDialog mDialog;

    protected void setUpPager(int layoutResId, String tag, int titleResId) {
        setContentView(layoutResId);
        // The tag groups this screen's requests under one helper, which both cancel paths use.
        mRequestHelper = AppConfig.getRequestHelper(tag);
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        findViewById(R.id.task_bar_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.task_bar_title)).setText(titleResId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // mRequestHelper is set only in setUpPager, so every subclass has to call it before the
        // activity can be destroyed.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
