/*
 * Shows one question and its answers in a single list. onCreate reads the question id and the
 * admin flag, builds a header for the question and calls loadDetail. loadDetail's GET response
 * goes to showDetail, which fills both the header and the shared mReplies list that the adapter
 * draws. The same reload runs after submitAnswer posts an answer, after an answer page returns
 * RESULT_OK, and when the static listeners proxy calls onEncampmentChanged. One
 * VolleyRequestHelper and one wait dialog are shared by every request and are also handed to the
 * adapter; cancelling the dialog or pausing the page cancels the helper's request.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.RequestErrorListener;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A question (extra dataid) with its answers. An answer row opens MPSAnswerDetailPager; its thumb
 * approves it. The bottom bar writes an answer (not in admin mode, extra isAdmin).
 */
public class MPSZhiLiaoDetailPager extends BaseActivity implements View.OnClickListener, OnEncampmentChangedListener {

    public static String TAG = MPSZhiLiaoDetailPager.class.getSimpleName();

    /**
     * Static, so it outlives any one page. Each page adds itself in onCreate and removes itself in
     * onDestroy, and onEncampmentChanged below is the callback it registers for.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnEncampmentChangedListener.class);

    /**
     * Request code for the answer page; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_ANSWER_DETAIL = 1;

    /**
     * Question id from the dataid extra, 0 when the extra is absent; it is the path segment of the
     * GET and the plane field of the POST.
     */
    private int mDataId;
    /**
     * From the isAdmin extra; when true the answer bar is hidden at start and onEncampmentChanged
     * skips the visibility check.
     */
    private boolean mIsAdmin;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private View mAnswerBar;
    private ListView mListView;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mOwnerTv;
    private TextView mTimeTv;
    private TextView mCountTv;
    /**
     * Backing list shared with the adapter by reference: showDetail clears and refills this same
     * instance and then notifies the adapter, so the field must keep pointing at it.
     */
    private List<ReplyResults> mReplies = new ArrayList<ReplyResults>();
    private MPSZhiliaoDetailAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_detail_pager);
        mDataId = getIntent().getIntExtra("dataid", 0);
        mIsAdmin = getIntent().getBooleanExtra("isAdmin", false);
        // Paired with removeListener in onDestroy; from here on the proxy can call
        // onEncampmentChanged on this page.
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels whatever request the shared helper is running,
        // whether the question load or an answer post.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mAnswerBar = findViewById(R.id.zhiliao_answer_bar);
        mListView = (ListView) findViewById(R.id.zhiliao_detail_listview);
        // Header inflated with no parent; its question fields stay blank until showDetail fills
        // them.
        View header = getLayoutInflater().inflate(R.layout.v4_zhiliao_detail_header, null);
        mTitleTv = (TextView) header.findViewById(R.id.zhiliao_detail_title);
        mContentTv = (TextView) header.findViewById(R.id.zhiliao_detail_content);
        mOwnerTv = (TextView) header.findViewById(R.id.zhiliao_detail_owner);
        mTimeTv = (TextView) header.findViewById(R.id.zhiliao_detail_time);
        mCountTv = (TextView) header.findViewById(R.id.zhiliao_detail_count);
        // Added with null data and not selectable, so position 0 of the list is the header and
        // getItemAtPosition returns null for it; answers start at position 1.
        mListView.addHeaderView(header, null, false);
        // The adapter gets the same dialog and helper, so any request it makes runs through them
        // too.
        mAdapter = new MPSZhiliaoDetailAdapter(this, mReplies, mDialog, mRequestHelper);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReplyResults reply = (ReplyResults) parent.getItemAtPosition(position);
                // Skips the header (null item) and the placeholder row with id -2 that showDetail
                // adds when there are no answers.
                if (reply == null || reply.getId() == -2) {
                    return;
                }
                Intent intent = new Intent(MPSZhiLiaoDetailPager.this, MPSAnswerDetailPager.class);
                // The whole reply goes into the Intent, which works because ReplyResults is
                // Serializable.
                intent.putExtra("data", reply);
                startActivityForResult(intent, REQUEST_ANSWER_DETAIL);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        mBackBtn.setOnClickListener(this);
        mAnswerBar.setOnClickListener(this);
        // Admin mode always hides the bar. Outside admin mode, only the FUTURE_PACKAGE build
        // decides it from stored preferences; other builds keep the layout's own visibility.
        if (mIsAdmin) {
            mAnswerBar.setVisibility(View.GONE);
        } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            setAnswerBarVisibility();
        }
        // Only this first load shows the wait dialog; later reloads pass false.
        loadDetail(true);
    }

    /**
     * Issues GET {hostV2}social/plane/{id}/ and, on success, dismisses the dialog and passes a
     * non-null body to showDetail. Errors are handed to RequestErrorListener along with the dialog
     * and the error string.
     */
    private void loadDetail(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    showDetail(response);
                }
            }
        };
        Response.ErrorListener error = new RequestErrorListener(this, mDialog, ralrano.core.R.string.zhiliao_http_error);
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "social/plane/" + mDataId + "/",
                AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    private void showDetail(JSONObject response) {
        mTitleTv.setText(response.optString("title"));
        String content = response.optString("content");
        mContentTv.setText(content);
        // Hidden when empty or the literal text "null", which optString returns for a JSON null
        // value.
        mContentTv.setVisibility(GeneralTools.isEmpty(content) || "null".equals(content) ? View.GONE : View.VISIBLE);
        JSONObject user = response.optJSONObject("user_info");
        if (user != null) {
            String name = user.optString("real_name");
            // Falls back to account_name when real_name is empty or "null"; if user_info is
            // missing, the owner text keeps what it showed before.
            mOwnerTv.setText(GeneralTools.isEmpty(name) || "null".equals(name) ? user.optString("account_name") : name);
        }
        mTimeTv.setText(GKUtils.getFormatDate(this, response.optString("create_time")));
        // The count is taken from discuss_count in the response, not from the size of the answer
        // list.
        mCountTv.setText(getString(R.string.zhiliao_answer_count, response.optInt("discuss_count")));

        // The same body holds the answers under results, so it is parsed a second time into
        // ZhiliaoReplyEntity; a null entity or null results leaves the list empty.
        ZhiliaoReplyEntity entity = GeneralTools.convertJsonToObject(response.toString(), ZhiliaoReplyEntity.class);
        mReplies.clear();
        if (entity != null && entity.getResults() != null) {
            mReplies.addAll(entity.getResults());
        }
        // For example, a question with zero answers ends with mReplies holding exactly this one
        // row with id -2, which the item click ignores.
        if (mReplies.isEmpty()) {
            // the "no answer yet" row
            ReplyResults empty = new ReplyResults();
            empty.setId(-2);
            mReplies.add(empty);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts {plane: id, content: text} as JSON to {hostV2}social/plane/discuss/ with the larger
     * timeout. A body whose code is the string 40201 shows an input-error alert and stops there.
     * Any other success reloads the question without the dialog, which refreshes both the answers
     * and the count.
     */
    private void submitAnswer(String text) {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("plane", mDataId);
        params.put("content", text);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null && "40201".equals(response.optString("code"))) {
                    AlertHelper.show1BAlert(MPSZhiLiaoDetailPager.this, ralrano.core.R.string.send_question_input_error, null, null,
                            ralrano.core.R.string.dialog_general_title);
                    return;
                }
                loadDetail(false);
            }
        };
        Response.ErrorListener error = new RequestErrorListener(this, mDialog, ralrano.core.R.string.zhiliao_http_error);
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV2() + "social/plane/discuss/", params,
                AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mAnswerBar) {
            // Closing the write dialog only dismisses it, while done dismisses it and posts the
            // typed text through submitAnswer.
            new ActNoticeWriteDialog(this, new ActNoticeWriteDialog.OnCloseListener() {
                @Override
                public void close(Dialog dialog) {
                    dialog.dismiss();
                }
            }, new ActNoticeWriteDialog.OnDoneListener() {
                @Override
                public void done(Dialog dialog, String inputText) {
                    dialog.dismiss();
                    submitAnswer(inputText);
                }
            }, R.string.zhiliao_answer_write_title, R.string.zhiliao_answer_write_hint).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // an answer approved on its own page
        if (requestCode == REQUEST_ANSWER_DETAIL && resultCode == Activity.RESULT_OK) {
            loadDetail(false);
        }
    }

    /** As the ask button of the Q&A tab: a leader, or a member inside their own org, may answer. */
    private void setAnswerBarVisibility() {
        String role = Preferences.getString("role_name", null);
        String orgId = Preferences.getString("org_id", null);
        String orgCheckedId = Preferences.getString("org_checked_id", null);
        // Answering is allowed when role_name equals the stored literal, or when org_id is present
        // and equals org_checked_id. A null org_id never matches, so without the role match the
        // bar is hidden.
        boolean canAnswer = "领导".equals(role) || (orgId != null && orgId.equals(orgCheckedId));
        mAnswerBar.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEncampmentChanged() {
        // Applies the same rule as onCreate so the bar follows the changed preferences, then
        // reloads without the dialog.
        if (!mIsAdmin && AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            setAnswerBarVisibility();
        }
        loadDetail(false);
    }

    @Override
    public void onBackPressed() {
        // The back key and the back button finish with the same exit animation pair.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any pending load or post so its callback is not delivered while the page is in
        // the background; nothing here restarts it on resume.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the static proxy no longer holds this page.
        listeners.removeListener(this);
        super.onDestroy();
    }
}
