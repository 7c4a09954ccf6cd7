/*
 * Base for history screens that gives HistoryStatusIf default answers: no detail id, never
 * expired, and count callbacks that do nothing, so subclasses override only what they use.
 * exportReport asks the server to email a report for a task id. It shows mDialog while the request
 * runs and an alert with the result. Subclasses must assign mDialog and mRequestHelper before
 * calling it, because it uses both without checking them.
 */
package com.ralrano.model.admin.history;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

public abstract class SuperHistoryBaseActivity extends BaseActivity implements HistoryStatusIf {

	/**
	 * Must be non-null before exportReport is called.
	 */
	protected MPSWaitDialog mDialog;
	protected VolleyRequestHelper mRequestHelper;

	/**
	 * Abstract hook that every subclass must implement; this class never calls it itself.
	 */
	public abstract void initHttpRequestHelper();

	@Override
	public String getDetailId() {
		return null;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	/**
	 * The count callbacks below all do nothing by default.
	 */
	@Override
	public void finishCountCallback(int count) {
	}

	@Override
	public void unFinishCountCallback(int count) {
	}

	@Override
	public void unFetchCountCallback(int count) {
	}

	@Override
	public void expireCountCallback(int count) {
	}

	@Override
	public void onGoingCountCallback(int count) {
	}

	@Override
	public void unStartCountCallback(int count) {
	}

	@Override
	public void hasReadCountCallback(int count) {
	}

	@Override
	public void unReadCountCallback(int count) {
	}

	@Override
	public void submitCountCallback(int count) {
	}

	@Override
	public void unSubmitCountCallback(int count) {
	}

	@Override
	public void passedCountCallback(int count) {
	}

	@Override
	public void unPassCountCallback(int count) {
	}
	
	private void showExportReportAlert(int msgId) {
		AlertHelper.show1BAlert(this, msgId, null, R.string.dialog_btn_confirm, R.string.dialog_general_title);
	}

	protected void exportReport(String detailId) {

		String email = Preferences.getString("email", null);
		// With no stored email, the user is asked to set one and no request is sent.
		if (GeneralTools.isEmpty(email)) {
			showExportReportAlert(R.string.super_record_set_email);
		} else {
			// A dialog left showing is dismissed before it is shown again.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					// Success requires code 0; optInt returns 0 when "code" is absent, so a
					// response without that field also counts as success.
					if(response != null && response.optInt("code") == 0) {
						showExportReportAlert(R.string.export_report);
					} else {
						showExportReportAlert(R.string.export_report_failed);
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if(error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// A 401 or 403 goes to the token-expired alert and skips the failure
						// alert; any other error, or one with no network response, shows the
						// failure message.
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(SuperHistoryBaseActivity.this);
							return;
						}
					} 
					showExportReportAlert(R.string.export_report_failed);
				}
			};

			// The email is encoded with Uri.encode because it can contain reserved characters;
			// detailId is appended as it is.
			String url = new StringBuilder(String.valueOf(AppConfig.getHostV3()))
					.append("notification/task/process/export/").append("?task_id=").append(detailId).append("&email_list=").append(Uri.encode(email)).toString();
			mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);

		}

	}

}
