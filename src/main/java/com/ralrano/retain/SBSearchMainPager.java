/*
 * Runs a keyword search against the course list endpoint and shows the first page of results; each
 * result opens the course detail page with its JSON as the "data" extra. Both the search button
 * and the keyboard's search action call search(). A wait dialog covers the request, and cancelling
 * the dialog cancels this page's pending requests through the request helper.
 */
package com.ralrano.retain;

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
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SBCourseListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.RequestErrorListener;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the college courses by the typed words; a result opens SBCourseDetailPager.
 */
public class SBSearchMainPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SBSearchMainPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mSearchBtn;
    private EditText mInput;
    private TextView mEmptyView;
    private final List<JSONObject> mDatas = new ArrayList<JSONObject>();
    private SBCourseListAdapter mAdapter;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_search_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mSearchBtn = (TextView) findViewById(R.id.sb_search_btn);
        mInput = (EditText) findViewById(R.id.sb_search_input);
        mEmptyView = (TextView) findViewById(R.id.sb_search_empty);
        ListView listView = (ListView) findViewById(R.id.sb_search_list);
        mAdapter = new SBCourseListAdapter(this, mDatas);
        listView.setAdapter(mAdapter);
        // The empty view starts hidden so a fresh page does not claim there are no results before
        // any search; it is not set as the list's empty view but is toggled after each reply.
        mEmptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SBSearchMainPager.this, SBCourseDetailPager.class);
                // The result row's JSON is passed on unchanged, so any is_collect it carries sets
                // the detail page's favourite switch.
                intent.putExtra("data", mDatas.get(position).toString());
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action lets
                // the editor handle it normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mBackBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mSearchBtn) {
            search();
        }
    }

    /** GET custom course/starbucks/class/?search=<words>&page=1&count=20 */
    private void search() {
        String words = mInput.getText().toString().trim();
        // Blank or whitespace-only input shows the hint as a toast and sends no request.
        if (GeneralTools.isEmpty(words)) {
            GeneralTools.showToast(this, R.string.sb_search_hint);
            return;
        }
        mDialog.show();
        String url;
        // The words are URL-encoded as UTF-8, so "tea cup" is sent as search=tea+cup.
        try {
            url = AppConfig.getCustomHost() + "course/starbucks/class/?search=" + URLEncoder.encode(words, "UTF-8")
                    + "&page=1&count=20";
        } catch (Exception e) {
            return;
        }
        // Failures go to RequestErrorListener, which is given the wait dialog and the
        // network-error message.
        mRequestHelper.getJSONObject4Get(url, AppConfig.MIDDLE_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before the null check, so it does not stay up after a
                // null reply.
                mDialog.dismiss();
                if (response == null) {
                    return;
                }
                // Each search replaces the previous results, and only the first 20 are requested.
                mDatas.clear();
                JSONArray results = response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    mDatas.add(results.optJSONObject(i));
                }
                mAdapter.notifyDataSetChanged();
                // The empty view shows only after a reply with no results, including a reply that
                // has no "results" array.
                mEmptyView.setVisibility(mDatas.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new RequestErrorListener(this, mDialog, ralrano.core.R.string.task_network_error));
    }
}
