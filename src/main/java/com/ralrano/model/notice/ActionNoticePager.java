/*
 * Shows a task's notice from the JSON passed in the intent extras. When the notice can still be
 * submitted, it lets the user confirm it in two steps. First the content is PUT to the notice
 * result. Only if that succeeds is TaskProgress.submit called with 100. The inherited mDialog
 * stays open across both requests, and the page finishes once both succeed. showState decides
 * which of the feedback text, the edit field and the button are visible.
 */
package com.ralrano.model.notice;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.google.gson.Gson;
import com.ralrano.model.task.TaskItemPager;
import com.ralrano.model.task.TaskProgress;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.RequestErrorListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A notice of a task (notice_entity: the notice JSON as the server gave it). With
 * notice_editable and not yet submitted, the learner confirms it (with a written answer when the
 * notice asks for one): the answer goes to the notice result, then the item's progress is set to 100.
 */
public class ActionNoticePager extends TaskItemPager {

    public static final String TAG = ActionNoticePager.class.getSimpleName();

    private NoticeEntityNew mNotice;
    private EditText mFeedbackEdit;
    private Button mSubmitBtn;

    private boolean mEditable;
    private String mNoticeResult;
    private String mSubmitRatioId;
    private String mTaskRootId;
    private boolean mIsFireTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpPager(R.layout.v4_action_notice_pager, TAG, R.string.task_title_bar_notices);

        // With no extras, an empty Bundle makes every option take its default. The notice then
        // parses from "{}", so its fields come out null.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mEditable = extras.getBoolean("notice_editable", false);
        mNoticeResult = extras.getString("notice_result");
        mSubmitRatioId = extras.getString("notice_submit_ratio_id");
        mTaskRootId = extras.getString("task_root_id");
        mIsFireTask = extras.getBoolean("task_is_fire", false);
        mNotice = new Gson().fromJson(extras.getString("notice_entity", "{}"), NoticeEntityNew.class);

        ((TextView) findViewById(R.id.notice_name)).setText(mNotice.getName());
        // Example: creator "A" and time "T" give "A  T". A missing creator leaves only the time.
        String info = (mNotice.getCreator() == null ? "" : mNotice.getCreator() + "  ")
                + (mNotice.getCreate_time() == null ? "" : mNotice.getCreate_time());
        ((TextView) findViewById(R.id.notice_info)).setText(info);
        ((WebView) findViewById(R.id.notice_content)).loadDataWithBaseURL(null,
                mNotice.getContent() == null ? "" : mNotice.getContent(), "text/html", "utf-8", null);

        mFeedbackEdit = (EditText) findViewById(R.id.notice_feedback_edit);
        mSubmitBtn = (Button) findViewById(R.id.notice_submit_btn);
        mSubmitBtn.setOnClickListener(this);
        showState();
    }

    private void showState() {
        TextView myFeedback = (TextView) findViewById(R.id.notice_my_feedback);
        // Submitting is possible only when the page is editable and the notice has not been
        // submitted yet.
        boolean canSubmit = mEditable && !mNotice.isIs_submitted();
        // Earlier feedback is shown only when it is non-empty and the notice can no longer be
        // submitted.
        if (!GeneralTools.isEmpty(mNotice.getMy_feedback()) && !canSubmit) {
            myFeedback.setText(getString(R.string.notice_my_feedback, mNotice.getMy_feedback()));
            myFeedback.setVisibility(View.VISIBLE);
        }
        // The answer field appears only when the notice can be submitted and asks for feedback.
        mFeedbackEdit.setVisibility(canSubmit && mNotice.isFeedback() ? View.VISIBLE : View.GONE);
        // When the page is not editable, the button keeps its layout visibility. When it is
        // editable but the notice is already submitted, the button shows disabled with the
        // submitted text.
        if (mEditable) {
            mSubmitBtn.setVisibility(View.VISIBLE);
            mSubmitBtn.setEnabled(canSubmit);
            mSubmitBtn.setText(canSubmit ? R.string.notice_submit : R.string.notice_submitted);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            submit();
        } else {
            super.onClick(v);
        }
    }

    private void submit() {
        final String content = mFeedbackEdit.getText().toString().trim();
        // The trimmed text is required only when the notice asks for feedback; otherwise an empty
        // string is sent.
        if (mNotice.isFeedback() && content.length() == 0) {
            GeneralTools.showToast(this, R.string.notice_feedback_required);
            return;
        }
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("content", content);
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "survey/notice/result/" + mNoticeResult + "/", params,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any code other than 0 is a failure, and a missing code reads as -1. A
                        // code of 40201 gives the feedback-required toast; every other failure
                        // gives the generic one.
                        if (response == null || response.optInt("code", -1) != 0) {
                            mDialog.dismiss();
                            GeneralTools.showToast(ActionNoticePager.this, response != null && response.optInt("code") == 40201
                                    ? R.string.notice_feedback_required : R.string.notice_submit_failed);
                            return;
                        }
                        // Progress is submitted only after the answer is accepted. The Runnable
                        // dismisses the dialog and closes the page.
                        TaskProgress.submit(mRequestHelper, mSubmitRatioId, 100, mTaskRootId, mIsFireTask, new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                GeneralTools.showToast(ActionNoticePager.this, R.string.notice_submit_success);
                                finish();
                            }
                        });
                    }
                }, new RequestErrorListener(this, mDialog, R.string.notice_submit_failed));
    }
}
