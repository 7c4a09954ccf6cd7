package com.ralrano.model.admin.member;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

/**
 * Shared part of the member screens: the request helper with a wait dialog that cancels its
 * requests, requests cancelled on pause, and the expired-login alert on 401/403.
 */
public abstract class SuperMemberBasePager extends BaseActivity {

    protected VolleyRequestHelper mRequestHelper;
    protected MPSWaitDialog mDialog;

    protected void initHttpRequestHelper(String tag) {
        mRequestHelper = AppConfig.getRequestHelper(tag);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        mDialog.dismiss();
    }

    protected boolean tokenExpired(VolleyError error) {
        return tokenExpired(error, this);
    }

    /** 401/403 bring the expired-login alert on context; true for those. */
    static boolean tokenExpired(VolleyError error, Context context) {
        if (error != null && error.networkResponse != null
                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
            LogicUtils.getInstance().showAlertAfterTokenExpired(context);
            return true;
        }
        return false;
    }
}
