/*
 * Searches courses, notices and questions by keyword and lists the results in one ListView through
 * HomeSearchListAdapter, which shares the mDatas list and the request helper. A search starts from
 * the button or the keyboard's search key and loads the first page with count=15; scrolling to the
 * bottom loads the page named by the response's next field. mSearchSeq numbers each new search so
 * answers to an older search are dropped, and mIsLoading keeps scrolling and refreshes from
 * starting another load while one is pending. The activity is registered with the static listeners
 * proxy from onCreate to onDestroy, and a task refresh repeats the current search without the wait
 * dialog.
 */
package com.ralrano.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ralrano.core.component.MPSWaitDialog;

/**
 * Search from the home page: courses (with their chapters and progress, and the outline button),
 * notices and questions matching the typed words, paged by "next". Progress changes elsewhere
 * (OnTaskRefreshListener) search again, so chapter progress stays current.
 */
public class MPSHomeSearchPager extends BaseActivity implements View.OnClickListener, OnTaskRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final String TAG = MPSHomeSearchPager.class.getSimpleName();

    /**
     * Static, so a progress change elsewhere can reach the open search page without holding it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private EditText mSearchEdit;
    private ListView mListView;
    private TextView mEmptyView;
    private HomeSearchListAdapter mAdapter;
    private final List<JSONObject> mDatas = new ArrayList<JSONObject>();
    /**
     * Trimmed keyword of the last search; refreshes reuse it, and it stays null until a non-blank
     * search is made.
     */
    private String mKeyword;
    /**
     * URL of the next page as the server gave it; cleared as soon as that page starts loading so
     * it is requested only once.
     */
    private String mNextUrl;
    private boolean mIsLoading;
    /**
     * Raised by every first-page search; each request keeps the value it started with and ignores
     * its answer once a newer search has begun.
     */
    private int mSearchSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_home_search_pager);
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelable; cancelling the dialog cancels the helper's pending requests.
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        findViewById(R.id.task_bar_back).setOnClickListener(this);
        findViewById(R.id.home_search_btn).setOnClickListener(this);
        mSearchEdit = (EditText) findViewById(R.id.home_search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key starts a search; returning false leaves other editor actions
                // to their usual handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        mEmptyView = (TextView) findViewById(R.id.home_search_empty);
        mListView = (ListView) findViewById(R.id.home_search_list);
        mAdapter = new HomeSearchListAdapter(this, mDatas, mRequestHelper);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_bar_back) {
            finish();
        } else if (v.getId() == R.id.home_search_btn) {
            startSearch();
        }
    }

    private void startSearch() {
        String keyword = mSearchEdit.getText().toString().trim();
        // Blank or whitespace-only input is ignored, leaving the previous keyword and results in
        // place.
        if (keyword.length() == 0) {
            return;
        }
        mKeyword = keyword;
        search(true);
    }

    /** Loads the first page for mKeyword. */
    private void search(boolean showDialog) {
        String url;
        try {
            // The keyword is URL-encoded as UTF-8, so "java basics" becomes "java+basics" and
            // non-ASCII letters become %-escapes; Java always supports UTF-8, so the catch only
            // guards the checked exception.
            url = AppConfig.getHostV2() + "notification/learner/search/?count=15&keyword=" + URLEncoder.encode(mKeyword, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return;
        }
        if (showDialog) {
            mDialog.show();
        }
        mIsLoading = true;
        // Bumped before load captures it, so the new request carries the new number and answers to
        // earlier searches are ignored.
        mSearchSeq++;
        load(url, true);
    }

    private void load(String url, final boolean firstPage) {
        // Captured now and compared in both callbacks; a page load started by scrolling is also
        // dropped if a new search starts meanwhile.
        final int seq = mSearchSeq;
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A stale answer returns before touching the dialog or mIsLoading, which now
                // belong to the newer search.
                if (seq != mSearchSeq) {
                    return;
                }
                mDialog.dismiss();
                mIsLoading = false;
                // A null body ends loading but keeps the current list.
                if (response == null) {
                    return;
                }
                if (firstPage) {
                    // Only a first page replaces the list; later pages append to it.
                    mDatas.clear();
                }
                // optString gives "" when next is missing and the text "null" for a JSON null;
                // onScroll treats both as no further page.
                mNextUrl = response.optString("next");
                JSONArray results = response.optJSONArray("results");
                // A missing results array adds nothing, since the loop checks for null on each
                // pass.
                for (int i = 0; results != null && i < results.length(); i++) {
                    mDatas.add(results.optJSONObject(i));
                }
                mAdapter.notifyDataSetChanged();
                // The empty text and the list swap visibility, so zero results show only the empty
                // text.
                mEmptyView.setVisibility(mDatas.isEmpty() ? View.VISIBLE : View.GONE);
                mListView.setVisibility(mDatas.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (seq != mSearchSeq) {
                    return;
                }
                mDialog.dismiss();
                mIsLoading = false;
                // 401 or 403 means the token is no longer accepted and leads to the sign-in alert;
                // any other failure only shows a toast.
                if (error != null && error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                } else {
                    GeneralTools.showToast(MPSHomeSearchPager.this, R.string.common_get_data_failed);
                }
            }
        });
    }

    @Override
    public void onTaskRefresh() {
        // Skipped before any search or while a load is pending; otherwise page one is reloaded
        // without the dialog, replacing any appended pages, so chapter progress is current.
        if (!GeneralTools.isEmpty(mKeyword) && !mIsLoading) {
            search(false);
        }
    }

    /** A question opens its answers; a notice opens read only. Course rows act through their own views. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = mDatas.get(position);
        String type = item.optString("type");
        // Rows typed plane open MPSZhiLiaoDetailPager with their id read as an int; other types
        // except notice do nothing here.
        if ("plane".equals(type)) {
            Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
            intent.putExtra("dataid", item.optInt("id"));
            startActivity(intent);
        } else if ("notice".equals(type)) {
            final String noticeId = item.optString("id");
            // A notice is fetched in full first; only a non-null answer opens the notice page,
            // with editing turned off.
            mDialog.show();
            mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "survey/notice/" + noticeId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mDialog.dismiss();
                            if (response != null) {
                                Intent intent = new Intent(MPSHomeSearchPager.this, ActionNoticePager.class);
                                intent.putExtra("notice_entity", response.toString());
                                intent.putExtra("notice_id", noticeId);
                                intent.putExtra("notice_editable", false);
                                startActivity(intent);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mDialog.dismiss();
                            GeneralTools.showToast(MPSHomeSearchPager.this, R.string.common_get_data_failed);
                        }
                    });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 15 rows with the first visible at 8 and 7 visible gives 8 + 7 >= 15, the end;
        // an empty list never counts as the end.
        boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // An empty next URL or the text "null" means no further page exists.
        if (atEnd && !mIsLoading && !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
            mIsLoading = true;
            String next = mNextUrl;
            // Cleared before loading so the scroll events that keep firing cannot request the same
            // page again; the answer then stores the following next URL.
            mNextUrl = null;
            load(next, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling keep refreshes and late answers away from a finished
        // activity.
        listeners.removeListener(this);
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
