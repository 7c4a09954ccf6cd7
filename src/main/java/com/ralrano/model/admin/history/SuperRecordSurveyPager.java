/*
 * Survey record detail with submitted, unsubmitted, expired and unfetched tabs. Check details
 * builds its request from the survey and task ids in the opening intent, fetches the written
 * answers, and lists them in a dialog.
 */
package com.ralrano.model.admin.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;

import org.json.JSONArray;
import org.json.JSONObject;

/** Record detail of a survey record. */
public class SuperRecordSurveyPager extends SuperRecordBasePager {

	@Override
	protected int getModel() {
		return HistoryUtils.Model.SURVEY;
	}

	@Override
	protected int[] getFeatures() {
		return new int[] { HistoryUtils.Feature.SUBMIT, HistoryUtils.Feature.UNSUBMIT, HistoryUtils.Feature.EXPIRE, HistoryUtils.Feature.UNFETCH };
	}

	@Override
	protected SuperHistoryHeadView.TypeConfig getHeadType() {
		return SuperHistoryHeadView.TypeConfig.SURVEY;
	}

	@Override
	protected boolean hasCheckDetail() {
		return true;
	}

	/** The written answers of the survey; one opens in the answer detail screen. */
	@Override
	public void doCheckDetail() {
		// Both paths dismiss the dialog: the response handler does it directly, and errors go to
		// the base ErrorListener.
		mDialog.show();
		String url = AppConfig.getHost() + "survey/result/open-answers/?survey="
				+ getIntent().getStringExtra(HistoryUtils.SURVEY_ID) + "&task="
				+ getIntent().getStringExtra(HistoryUtils.SURVEY_TASKID);
		mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A null response, or one with no "results" or an empty array, shows the no-answer
				// toast instead of a dialog.
				final JSONArray results = response == null ? null : response.optJSONArray("results");
				if (results == null || results.length() == 0) {
					GeneralTools.showToast(SuperRecordSurveyPager.this, R.string.admin_survey_no_answer);
					return;
				}
				String[] items = new String[results.length()];
				for (int i = 0; i < items.length; i++) {
					JSONObject item = results.optJSONObject(i);
					// Each row reads "member name: answer".
					items[i] = GeneralTools.getMemberName(item) + ": " + item.optString("answer");
				}
				new AlertDialog.Builder(SuperRecordSurveyPager.this).setTitle(ralrano.core.R.string.survey_see_detail)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(SuperRecordSurveyPager.this, MPSSurveyAnswerDetailPager.class);
								// Sends the tapped answer's JSON to the answer detail screen as
								// "data"; results is final so this handler can read it.
								intent.putExtra("data", results.optJSONObject(which).toString());
								startActivity(intent);
							}
						}).show();
			}
		}, new ErrorListener());
	}
}
