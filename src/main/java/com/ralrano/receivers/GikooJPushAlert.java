/*
 * Hosts a two-button confirmation dialog for a push notification that was opened while the app was
 * in the foreground. It reads the "jpush_info" JSON payload and the "running_name" extra, and
 * finishes at once when the payload is empty, does not parse, or has no "type". Otherwise
 * buildJPushAlertWindow makes the dialog; confirming passes the payload and running name to
 * LogicUtils.doJPushAlert, cancelling may set login flags, and both close the activity.
 * onNewIntent swaps in a fresh dialog when another push arrives while the activity is alive.
 */
package com.ralrano.receivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushAlert extends Activity {
	
	/**
	 * The dialog now on screen, kept so onNewIntent can dismiss it before showing a new one.
	 */
	private MPSAlert2BDialog mJPushAlertWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the window fill the screen so the dialog sits over a full-size host.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");
		
		if(GeneralTools.isEmpty(jpushInfo)) {
			finish();
			return;
		}
		
		JSONObject jsonObj = null;
		
		try {
			jsonObj = new JSONObject(jpushInfo.trim());
		} catch (JSONException e) {
			finish();
			return;
		}
		
		String type = jsonObj.optString("type");
		
		if(GeneralTools.isEmpty(type)) {
			finish();
			return;
		}
		
		mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
		mJPushAlertWindow.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so the getIntent calls below read the new extras.
		setIntent(intent);
		
		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");
		
		// Unlike onCreate, an empty or invalid payload here leaves the current dialog and the
		// activity open.
		if(!GeneralTools.isEmpty(jpushInfo)) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jpushInfo.trim());
			} catch (JSONException e) {
				return;
			}
			
			String type = jsonObj.optString("type");
			
			if(!GeneralTools.isEmpty(type)) {
				if(mJPushAlertWindow != null) {
					mJPushAlertWindow.dismiss();
				}
				mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
				mJPushAlertWindow.show();
			}
		}
	}

	private MPSAlert2BDialog buildJPushAlertWindow(final JSONObject jpushInfo, final String runningName) {
		final String type = jpushInfo.optString("type");
		
		// The message text is chosen from the payload's "type" alone.
		String message = LogicUtils.getInstance().buildJPushAlertMessage(this, type);
		
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(message);

        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                LogicUtils.getInstance().doJPushAlert(GikooJPushAlert.this, jpushInfo, runningName);
                finish();
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
                // Declining a "user" push sets the token-expired and first-login flags in
                // Preferences.
                if("user".equals(type)) {
                	Preferences.putBoolean("do_token_expired", true);
                	Preferences.putBoolean("is_first_login", true);
                }
                finish();
            }
        });

        return builder.create();
	}
}
