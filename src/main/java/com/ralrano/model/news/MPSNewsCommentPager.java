/*
 * Shows the comments of one news item and lets the user add one. Every fetch goes through
 * loadComments, which fills the shared mDatas list behind the adapter. Each response sets
 * mNextUrl, and the last-item listener uses that url to fetch the next page. mIsLoading is set
 * while a request is in flight; it keeps pull refresh and paging from overlapping, and onPause
 * clears it. onPause also cancels the request and remembers its url in mLoadingUrl, so onResume
 * can restart the same page. submitComment posts the text, asks the news list to refresh, and then
 * reloads the first page. The page registers itself in the static proxy so that
 * onEncampmentChanged can update the write bar.
 */
package com.ralrano.model.news;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.RequestErrorListener;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments of one news item (extra news_id), newest first, with paging and pull refresh, and
 * a bar to write one. Each load hands the total to the open news detail.
 */
public class MPSNewsCommentPager extends BaseActivity implements View.OnClickListener, OnEncampmentChangedListener {

    private static final String TAG = MPSNewsCommentPager.class.getSimpleName();

    /**
     * Shared by every instance: each page adds itself in onCreate and removes itself in onDestroy,
     * so onEncampmentChanged is dispatched to the comment pages that are currently open.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnEncampmentChangedListener.class);

    /**
     * This is 0 when the intent has no news_id extra, and the value goes straight into the request
     * query strings.
     */
    private int mNewsId;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageView mBackBtn;
    private LinearLayout mWriteBar;
    private PullToRefreshListView mPullRefreshView;
    private View mFooterView;
    private TextView mEmptyView;
    /**
     * The adapter is backed by this same list, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<JSONObject> mDatas = new ArrayList<JSONObject>();
    private CommentAdapter mAdapter;
    /**
     * Holds the "next" url from the last response. An empty string or the text "null" (what
     * optString gives for a JSON null) means there are no more pages.
     */
    private String mNextUrl;
    /**
     * True from loadComments until its success or error callback runs, or until onPause. It blocks
     * a second load from starting while one is running.
     */
    private boolean mIsLoading;
    /**
     * The url of the request in flight, or null when the first page is loading; onResume repeats
     * this same request.
     */
    private String mLoadingUrl;
    /**
     * Set only when onPause cancels a load that had not finished yet.
     */
    private boolean mReloadOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_news_comment_pager);
        mNewsId = getIntent().getIntExtra("news_id", 0);
        listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The wait dialog can be cancelled, and cancelling it aborts the pending requests of this
        // page's helper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mWriteBar = (LinearLayout) findViewById(R.id.news_comment_write_layout);
        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.news_comment_listview);
        mBackBtn.setOnClickListener(this);
        mWriteBar.setOnClickListener(this);

        ListView listView = mPullRefreshView.getRefreshableView();
        // The footer is inflated hidden and is shown only while a next page is loading.
        mFooterView = getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        listView.addFooterView(mFooterView);
        mEmptyView = (TextView) findViewById(R.id.news_comment_empty);
        // The empty view's text is set after each load finishes: the "no comments" message on
        // success, or the network error message on failure.
        listView.setEmptyView(mEmptyView);
        mAdapter = new CommentAdapter(this, mDatas);
        listView.setAdapter(mAdapter);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load is already running, a pull just ends the spinner, so two responses
                // never write into mDatas at once.
                if (mIsLoading) {
                    mPullRefreshView.onRefreshComplete();
                } else {
                    loadComments(null, false);
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the end with no next url only hides the footer. If a load is already
                // running, the next page is not requested again.
                if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else if (!mIsLoading) {
                    mFooterView.setVisibility(View.VISIBLE);
                    loadComments(mNextUrl, false);
                }
            }
        });
        // Only on this package is the write bar's visibility decided from preferences at start.
        // Elsewhere it keeps its layout setting.
        if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            onEncampmentChanged();
        }
        // The first page is loaded with the blocking dialog; later refreshes and pages load
        // without it.
        loadComments(null, true);
    }

    /** A null url loads the first page and replaces the list; a next-page url appends. */
    private void loadComments(final String url, boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        // The flag and url are set before the request is sent, so the guards and onPause see the
        // load as pending.
        mIsLoading = true;
        mLoadingUrl = url;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                mFooterView.setVisibility(View.GONE);
                mEmptyView.setText(R.string.news_comment_empty);
                // The UI state is reset before this null check, so even an empty response ends the
                // spinner, hides the footer and dismisses the dialog.
                if (response == null) {
                    return;
                }
                // The list is cleared only once a first-page response arrives, so a failed refresh
                // keeps the old comments on screen.
                if (url == null) {
                    mDatas.clear();
                    // the detail below shows the same total as this list
                    if (MPSNewsDetailPager.mContext instanceof MPSNewsDetailPager) {
                        ((MPSNewsDetailPager) MPSNewsDetailPager.mContext).refreshCommentCount(response.optInt("count"));
                    }
                }
                // Replaced on every page. A missing "next" key gives "", which the last-item
                // listener treats as the end of the list.
                mNextUrl = response.optString("next");
                JSONArray results = response.optJSONArray("results");
                // A missing "results" array adds nothing, but the adapter is still notified.
                for (int i = 0; results != null && i < results.length(); i++) {
                    mDatas.add(results.optJSONObject(i));
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                mFooterView.setVisibility(View.GONE);
                mEmptyView.setText(ralrano.core.R.string.load_network_error);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    // A 401 or 403 status shows the token-expired alert; any other error only
                    // shows the network message in the empty view.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsCommentPager.this);
                    }
                }
            }
        };
        // For example, news 42 gives host + "news/comment/?news=42&count=15". Later pages use the
        // server's next url exactly as given.
        String httpUrl = url != null ? url : AppConfig.getHost() + "news/comment/?news=" + mNewsId + "&count=15";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    private void submitComment(String text) {
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("comment", text);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response == null) {
                    return;
                }
                // A response code of 40201 shows the input-error alert and skips both refreshes.
                if ("40201".equals(response.optString("code"))) {
                    AlertHelper.show1BAlert(MPSNewsCommentPager.this, ralrano.core.R.string.send_question_input_error, null, null,
                            ralrano.core.R.string.dialog_general_title);
                    return;
                }
                // The news list is refreshed so its comment count follows. The first-page reload
                // then also passes the new total to the open detail.
                OnNewsRefreshListener listener = (OnNewsRefreshListener) MPSNewsFragment.listeners.getListener();
                if (listener != null) {
                    listener.onNewsRefresh();
                }
                loadComments(null, false);
            }
        };
        Response.ErrorListener error = new RequestErrorListener(this, mDialog, ralrano.core.R.string.act_notice_midh_comment_failed);
        // The post uses a fixed 10 second timeout instead of the default, and the error listener
        // dismisses mDialog.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "news/comment/?news=" + mNewsId, params,
                10 * 1000, true, success, error);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mWriteBar) {
            // Closing the dialog just dismisses it. Done dismisses it and submits the text exactly
            // as entered.
            new ActNoticeWriteDialog(this, new ActNoticeWriteDialog.OnCloseListener() {
                @Override
                public void close(Dialog dialog) {
                    dialog.dismiss();
                }
            }, new ActNoticeWriteDialog.OnDoneListener() {
                @Override
                public void done(Dialog dialog, String inputText) {
                    dialog.dismiss();
                    submitComment(inputText);
                }
            }, ralrano.core.R.string.act_notice_comment_title, ralrano.core.R.string.act_notice_write_comment_hint).show();
        }
    }

    /** As on the news detail: only a leader, or a member inside their own org, may write. */
    @Override
    public void onEncampmentChanged() {
        String role = Preferences.getString("role_name", null);
        String orgId = Preferences.getString("org_id", null);
        String orgCheckedId = Preferences.getString("org_checked_id", null);
        // Example: if org_id is "7" and org_checked_id is "7", the bar shows; if org_checked_id is
        // "8", it hides unless the role matches. A null org_id hides the bar unless the role
        // matches.
        boolean canWrite = "领导".equals(role) || (orgId != null && orgId.equals(orgCheckedId));
        mWriteBar.setVisibility(canWrite ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is marked for reloading only if a request was cut off. An idle page stays as it
        // is on resume.
        if (mIsLoading) {
            mReloadOnResume = true;
        }
        // Cancelling and resetting the flags here keeps a late response from updating a paused
        // page, and keeps the spinner, dialog and footer from staying visible.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mDialog.dismiss();
        mPullRefreshView.onRefreshComplete();
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReloadOnResume) {
            mReloadOnResume = false;
            // A next-page reload shows the footer just as the last-item path does. A first-page
            // reload (null url) shows no dialog.
            if (mLoadingUrl != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            loadComments(mLoadingUrl, false);
        }
    }

    @Override
    protected void onDestroy() {
        listeners.removeListener(this);
        super.onDestroy();
    }

    /**
     * The adapter is static, so it reaches the activity only through the context passed in.
     */
    private static class CommentAdapter extends ArrayAdapter<JSONObject> {

        private Context mContext;

        CommentAdapter(Context context, List<JSONObject> list) {
            super(context, 0, list);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, but the views are looked up again on every call because there is no
            // holder.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.v4_news_comment_item, null);
            }
            JSONObject comment = getItem(position);
            JSONObject user = comment.optJSONObject("user_info");
            String name = user == null ? "" : user.optString("real_name");
            // The display name falls back from real_name to account_name when real_name is empty
            // or the text "null". With no user_info, the name is "".
            if (GeneralTools.isEmpty(name) || "null".equals(name)) {
                name = user == null ? "" : user.optString("account_name");
            }
            String icon = user == null ? null : user.optString("icon");
            RoundedImageView photo = (RoundedImageView) convertView.findViewById(R.id.comment_owner_img);
            TextView headDefault = (TextView) convertView.findViewById(R.id.comment_owner_img_default);
            // With no usable icon url, the photo is hidden and a default header is drawn from the
            // name instead.
            if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
                photo.setVisibility(View.GONE);
                headDefault.setVisibility(View.VISIBLE);
                GeneralTools.showDefaultHeader(headDefault, name, true);
            } else {
                photo.setVisibility(View.VISIBLE);
                headDefault.setVisibility(View.GONE);
                MPSImageLoader.showHttpImageNotAnim(icon, photo);
            }
            ((TextView) convertView.findViewById(R.id.comment_owner_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.comment_time))
                    .setText(GKUtils.getFormatDate(mContext, comment.optString("create_time")));
            ((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.optString("comment"));
            return convertView;
        }
    }
}
