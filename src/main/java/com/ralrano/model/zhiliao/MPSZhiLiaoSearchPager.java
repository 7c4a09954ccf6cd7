/*
 * Lets the user search the questions by keywords and open one, or go ask a new one. search sends a
 * GET for up to 50 matches and fills mDatas, the list the adapter draws. When the list is empty,
 * its empty view shows text set by the outcome of the last search. mSearching marks a request in
 * flight: pausing cancels the request, and onResume runs search again if the flag is still set. A
 * RESULT_OK from the ask form finishes this page too.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.ZhiliaoFindListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the questions by keywords; a result opens its detail. The ask button starts a new
 * question with the typed keywords as its title.
 */
public class MPSZhiLiaoSearchPager extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MPSZhiLiaoSearchPager.class.getSimpleName();
    /**
     * Request code for the ask form; only this code together with RESULT_OK finishes the page.
     */
    private static final int REQUEST_ASK = 1;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private EditText mSearchEdit;
    private TextView mSearchBtn;
    private TextView mAskBtn;
    private TextView mEmptyView;
    private List<JSONObject> mDatas = new ArrayList<JSONObject>();
    private ZhiliaoFindListAdapter mAdapter;
    /**
     * True from the moment a search request is sent until its success or error callback runs or
     * the dialog is cancelled; onResume uses it to repeat a search that onPause cut off.
     */
    private boolean mSearching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_search_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Clears mSearching before cancelling, so a search cancelled from the dialog is not
        // restarted on resume.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mSearching = false;
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mSearchEdit = (EditText) findViewById(R.id.zhiliao_search_edit);
        mSearchBtn = (TextView) findViewById(R.id.zhiliao_search_btn);
        mAskBtn = (TextView) findViewById(R.id.zhiliao_search_ask_btn);
        mEmptyView = (TextView) findViewById(R.id.zhiliao_search_empty);
        ListView listView = (ListView) findViewById(R.id.zhiliao_search_listview);
        mAdapter = new ZhiliaoFindListAdapter(this, mDatas);
        listView.setAdapter(mAdapter);
        // Shown whenever mDatas is empty; the callbacks switch its text between the empty-result
        // and network-error strings.
        listView.setEmptyView(mEmptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MPSZhiLiaoSearchPager.this, MPSZhiLiaoDetailPager.class);
                // The list has no header, so position indexes mDatas directly; optInt gives 0 when
                // the row has no id.
                intent.putExtra("dataid", mDatas.get(position).optInt("id"));
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; other actions return false so
                // their default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mBackBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
        mAskBtn.setOnClickListener(this);
    }

    /**
     * Does nothing for blank or whitespace-only input. Keywords are URL-encoded as UTF-8, so "a b"
     * is sent as a+b, together with count=50, to social/plane/search/.
     */
    private void search() {
        String keywords = mSearchEdit.getText().toString().trim();
        if (GeneralTools.isEmpty(keywords)) {
            return;
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mSearching = false;
                mDialog.dismiss();
                // Old results are cleared first, so a body with no results array leaves the list
                // empty and shows the empty view.
                mDatas.clear();
                JSONArray results = response == null ? null : response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    mDatas.add(results.optJSONObject(i));
                }
                mEmptyView.setText(R.string.zhiliao_search_empty);
                mAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSearching = false;
                mDialog.dismiss();
                mEmptyView.setText(ralrano.core.R.string.task_network_error);
                // A 401 or 403 status shows the token-expired alert on top of the network-error
                // text; other failures, or no network response at all, only change the text.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
                    }
                }
            }
        };
        String url;
        try {
            url = AppConfig.getHostV2() + "social/plane/search/?count=50&keywords=" + URLEncoder.encode(keywords, "UTF-8");
        } catch (Exception e) {
            return;
        }
        // Set only once the URL is built, right before sending.
        mSearching = true;
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mSearchBtn) {
            search();
        } else if (v == mAskBtn) {
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            // The trimmed keywords are passed even when empty.
            intent.putExtra("keywords", mSearchEdit.getText().toString().trim());
            startActivityForResult(intent, REQUEST_ASK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the question is asked: back to the Q&A lists, which show it under Mine
        if (requestCode == REQUEST_ASK && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reruns a search that onPause interrupted, using whatever the edit field holds now.
        if (mSearching) {
            search();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        // The dialog is dismissed only while a search is in flight; mSearching stays true so
        // onResume can restart it.
        if (mSearching) {
            mDialog.dismiss();
        }
    }
}
