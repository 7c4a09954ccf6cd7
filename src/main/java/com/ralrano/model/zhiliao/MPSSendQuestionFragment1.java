/*
 * First step of asking a question: the user types a title, can move on to add a description or
 * expert tags, and can submit. The host activity must implement SendQuestionCallback. Step
 * changes, cancel and completion go out through that interface, and the host sends description and
 * tag choices back through setDescriptionInfo and setMavenInfo, which submit later reads. The
 * title is kept under a weighted length limit as it is typed. Submitting POSTs the title, the
 * optional description and the tag ids. Success shows a confirmation dialog that then reports
 * completion, while failure offers a retry with the same parameters.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSendQuestionFragment1 extends Fragment implements View.OnClickListener {
    public static final String TAG = MPSSendQuestionFragment1.class.getSimpleName();
    /**
     * The limit is in weighted units from calculateLength, not in characters. ASCII text counts
     * half, so 100 ASCII characters or 50 other characters reach it.
     */
    private final int MAX_TITLE_COUNT = 50;
    private TextView mInputCountTips;
    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private TextView mAddDesBtn;
    private TextView mAddMavenBtn;
    private EditText mInputEdit;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private InputMethodManager mInputManager;

    /**
     * Tag objects chosen in the expert step. Only their "id" values are sent on submit.
     */
    private List<JSONObject> mMavens = new ArrayList<JSONObject>();
    private String mDescription;
    private String mKeyWords;

    /**
     * Contract for the host activity, checked in onAttach. This fragment passes 1 to
     * onFragmentSwitch for the description step and 2 for the expert step.
     */
    public interface SendQuestionCallback {
        public void onFragmentSwitch(int id);
        public void onSendCanceled();
        public void onSendCompleted();
        public void onDescriptionChanged(String str);
        public void onMavenChanged(List<JSONObject> mavens);
    };
    private SendQuestionCallback mSendCallback;

    // 用来计算文字个数
    private TextWatcher TitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            // The cursor position is captured before trimming, so the text is cut just before the
            // cursor, where the latest input went.
            editStart = mInputEdit.getSelectionStart();
            editEnd = mInputEdit.getSelectionEnd();

            // The watcher is removed while deleting, because each delete would otherwise call
            // afterTextChanged again from inside itself.
            mInputEdit.removeTextChangedListener(TitleTextWatcher);
            // One character before the cursor is removed per pass until the weighted length is
            // back within the limit. Pasting 52 CJK characters at the end deletes the last 2.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {//当输入字符个数超过限制的大小时，进行截断操作
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            mInputEdit.setSelection(editStart);
            mInputEdit.addTextChangedListener(TitleTextWatcher);

            // The remaining count is refreshed after every edit, including ones that were trimmed.
            calculateLeftCount();
        }
    };

    /**
     * Weighs characters with codes 1 to 126 as half a unit and all others as one. The total is
     * then floored, so "abc" gives 1.5, which becomes 1.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }

        // Side effect: every call also enables the submit button only when the trimmed title is
        // not empty. This keeps the button state current on each edit and on the first count.
        String input = mInputEdit.getText().toString().trim();
        if(input != null && input.trim().length() > 0){
            mTitleRightBtn.setEnabled(true);
        }else{
            mTitleRightBtn.setEnabled(false);
        }

        // Flooring lets an odd ASCII character slip under the limit: 101 ASCII characters give
        // 50.5, which floors to 50 and is not trimmed.
        return (long) Math.floor(len);
    }
    private void calculateLeftCount() {
        // 当前剩余可输入的文字个数
        long leftCount = MAX_TITLE_COUNT - calculateInputCount();
        // The remaining weighted units are formatted into the counter tip string. This can read 0
        // but never goes negative after trimming.
        mInputCountTips.setText(String.format(getString(R.string.mps_qa_send_input), leftCount));
    }

    private long calculateInputCount() {
        return calculateLength(mInputEdit.getText().toString());
    }

    @Override
    public void onAttach(final Activity activity) {
        try {
            // The host activity is kept as the callback. A host that does not implement the
            // interface fails at attach time with a descriptive ClassCastException.
            mSendCallback = (SendQuestionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendQuestionCallback");
        }
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Optional "keywords" argument used to prefill the title. It may be null.
            mKeyWords = bundle.getString("keywords");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.gikoomlp.phone.fornet.R.layout.v4_send_question_frg1, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must exist before switchMavenVisibility runs, because its response handler shows
        // or hides mAddMavenBtn.
        initViews();
        switchMavenVisibility();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is forced open on every resume so the title field is ready for typing.
        showKeyboard();
    }
    private void showKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            mInputEdit.requestFocus();
            mInputManager
                    .showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
        }
    }
    private void hiddleKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(),
                    0);
        }
    }
    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mTitleLeftBtn = (ImageView) getView().findViewById(com.gikoomlp.phone.fornet.R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(com.gikoomlp.phone.fornet.R.id.titlebar_right_btn);
        mAddDesBtn = (TextView) getView().findViewById(com.gikoomlp.phone.fornet.R.id.add_description_btn);
        mAddMavenBtn = (TextView) getView().findViewById(com.gikoomlp.phone.fornet.R.id.add_maven_btn);
        mInputCountTips = (TextView) getView().findViewById(com.gikoomlp.phone.fornet.R.id.input_edit_count_tip);
        mInputEdit = (EditText) getView().findViewById(com.gikoomlp.phone.fornet.R.id.question_input_edit);
        // The prefill happens before the watcher is attached, so it is not trimmed here. It only
        // affects the count shown by calculateLeftCount below.
        mInputEdit.setText(mKeyWords);
        mInputEdit.setLongClickable(false);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mAddDesBtn.setOnClickListener(this);
        mAddMavenBtn.setOnClickListener(this);
        mInputEdit.addTextChangedListener(TitleTextWatcher);
        // Places the cursor after any prefilled text.
        mInputEdit.setSelection(mInputEdit.length());

        calculateLeftCount();
    }

    // 判断是否显示 专家
    private void switchMavenVisibility(){
        // Fetches up to 20 subjects and shows the add-expert button only when the results array is
        // non-empty. A null response leaves the button as it was.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        mAddMavenBtn.setVisibility(View.VISIBLE);
                    }else{
                        mAddMavenBtn.setVisibility(View.GONE);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        // On 401 or 403 the expired-login alert is shown. Other errors leave the
                        // button unchanged.
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String url = AppConfig.getHostV2() + "social/plane/subject/?count=20";

        mRequestHelper.getJSONObject4Get(url,
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }
    @Override
    public void onClick(View v) {
        // Cancel hides the keyboard and lets the host decide what to do. It does nothing while the
        // fragment is detached.
        if(v == mTitleLeftBtn){
            if(getActivity() != null){
                hiddleKeyboard();
                if (mSendCallback != null) {
                    mSendCallback.onSendCanceled();
                }
            }
        }else if(v == mTitleRightBtn){ //submit 提交
            hiddleKeyboard();

            // The title is trimmed before sending. "content" is added only when a description was
            // set, and "subjects" only when at least one tag was chosen.
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("title", mInputEdit.getText().toString().trim());
            if (!GeneralTools.isEmpty(mDescription)) {
                params.put("content", mDescription);
            }
            JSONArray mavens = new JSONArray();
            if(mMavens != null && mMavens.size() > 0) {
                for(JSONObject object : mMavens){
                    // optInt falls back to 0 for a tag object without an "id".
                    mavens.put(object.optInt("id"));
                }
            }
            if (mavens.length() > 0) {
                params.put("subjects", mavens);
            }
            submitQuestion(params);

        }else if(v == mAddDesBtn){ //设置 补充说明
            if (mSendCallback != null) {
                mSendCallback.onFragmentSwitch(1);
            }
        }else if(v == mAddMavenBtn){ //设置 专家 标签
            hiddleKeyboard();

            if(mSendCallback != null){
                mSendCallback.onFragmentSwitch(2);
            }
        }
    }

    /**
     * Must run after onActivityCreated, since it changes mAddDesBtn. A blank or null description
     * resets the button to its normal look and is left out of the submit.
     */
    public void setDescriptionInfo(String description) {
        mDescription = description;
        if (description != null && description.trim().length() > 0) {
            mAddDesBtn.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_send_question_des_finish);
        } else {
            mAddDesBtn.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_send_question_des_normal);
        }
    }
    /**
     * Copies the given tags into the fragment's own list, so later changes to the caller's list do
     * not affect it. Like setDescriptionInfo, this needs the views to exist already.
     */
    public void setMavenInfo(List<JSONObject> mavens) {
        if(mMavens == null){
            mMavens = new ArrayList<JSONObject>();
        }
        mMavens.clear();
        mMavens.addAll(mavens);

        if (mMavens==null || mMavens.size()==0) {
            mAddMavenBtn.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_send_question_maven_normal);
        } else {
            mAddMavenBtn.setBackgroundResource(com.gikoomlp.phone.fornet.R.drawable.ic_v4_send_question_maven_finish);
        }
    }

    /**
     * POSTs the parameters as a JSON body with the larger timeout, while the wait dialog blocks
     * input. Cancelling that dialog cancels the request.
     */
    private void submitQuestion(final Map<String, Object> params) {
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    String code = response.optString("code");
                    // A response whose "code" is "40201" shows an input-error dialog and stops
                    // here without reporting completion.
                    if ("40201".equals(code)) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_general_title);
                        builder.setMessage(R.string.send_question_input_error2);
                        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                        builder.create().show();

                        return;
                    }
                }
                // Any other response, including a null one, is treated as a success.
                showDialogWhenSubmitSuccessed();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        // Returning here skips the retry dialog, because on 401 or 403 the
                        // expired-login alert takes its place.
                        return;
                    }
                }

                // Every other failure, including a missing network response, offers a retry.
                showDialogWhenSubmitFailed(params);
            }
        };

        String url = AppConfig.getHostV2() + "social/plane/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
                AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }
    private void showDialogWhenSubmitSuccessed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.mps_send_question_success);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();
                // Completion is reported only after the user confirms the success dialog.
                if (mSendCallback != null) {
                    mSendCallback.onSendCompleted();
                }
            }
        });
        builder.create().show();
    }
    private void showDialogWhenSubmitFailed(final Map<String, Object> params) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.mps_send_question_failed);
        builder.setOnPositiveClickListener(R.string.mps_send_question_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // The retry resubmits the same parameter map, so the title, description and tags
                // captured at the first tap are sent again, even if the user has edited them
                // since.
                submitQuestion(params);
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }
}
