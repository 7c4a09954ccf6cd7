/*
 * Shows a news list that loads more pages as the user scrolls. Tapping an item fetches its full
 * body and swaps the list for a title and a web view. mIsShow follows which of the two is visible,
 * and backTolist switches back to the list. mIsLoading keeps a scroll from starting a second page
 * load while one is running. onPause cancels the requests and clears that flag; nothing is
 * reloaded when the fragment resumes.
 */
package com.ralrano.model.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news page of the ZIZHU build (hosted by MPSNewsPager): the news list, and a tapped item's
 * body shown in place over it. mIsShow is true while a body shows; backTolist() returns to the list.
 */
public class MPSNewsZizhuFragment extends Fragment {

    public static final String TAG = MPSNewsZizhuFragment.class.getSimpleName();

    /**
     * Public so the host can read it; it is true only after a body has loaded and until backTolist
     * runs.
     */
    public boolean mIsShow;

    private VolleyRequestHelper mRequestHelper;
    private ListView mListView;
    private View mDetailLayout;
    private TextView mDetailTitle;
    private WebView mDetailWebView;
    private List<NewsEntity> mDatas = new ArrayList<NewsEntity>();
    private NewsListAdapter mAdapter;
    /**
     * Holds the "next" url from the last page. An empty string or the text "null" stops paging.
     */
    private String mNextUrl;
    /**
     * Set while a page request is in flight and cleared by either callback or by onPause. The
     * scroll listener checks it before loading.
     */
    private boolean mIsLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_news_zizhu_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        View self = getView();
        mListView = (ListView) self.findViewById(R.id.zizhu_news_list);
        mDetailLayout = self.findViewById(R.id.zizhu_detail_layout);
        mDetailTitle = (TextView) self.findViewById(R.id.zizhu_detail_title);
        mDetailWebView = (WebView) self.findViewById(R.id.zizhu_detail_webview);
        mAdapter = new NewsListAdapter(getActivity(), mDatas);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDatas directly, since the list has no header views.
                showDetail(mDatas.get(position));
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Example: with total 15, first 10 and visible 5, 10 + 5 >= 15, so the next page
                // loads. Further scroll events at the bottom are ignored while mIsLoading is set.
                if (total > 0 && first + visible >= total && !mIsLoading
                        && !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                    loadNews(mNextUrl);
                }
            }
        });
        // Starts with the list showing and the detail layout hidden until a body arrives.
        backTolist();
        // The first page holds 15 items, newest first.
        loadNews(AppConfig.getHost() + "news/mobile/?count=15&order=-create_time");
    }

    private void loadNews(String url) {
        mIsLoading = true;
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                if (response == null) {
                    return;
                }
                mNextUrl = response.optString("next");
                JSONArray results = response.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject obj = results.optJSONObject(i);
                    NewsEntity entity = new NewsEntity();
                    // Each result becomes a NewsEntity. A missing is_comment becomes false, and
                    // missing counts become 0.
                    entity.setId(obj.optInt("id"));
                    entity.setName(obj.optString("name"));
                    entity.setNewsAbstract(obj.optString("abstract"));
                    entity.setCategoryName(obj.optString("category_name"));
                    entity.setBigCover(obj.optString("big_cover"));
                    entity.setCreateTime(obj.optString("create_time"));
                    entity.setComment(obj.optBoolean("is_comment", false));
                    entity.setCommentCount(obj.optInt("comment_num", 0));
                    entity.setPraiseCount(obj.optInt("praise_num", 0));
                    mDatas.add(entity);
                }
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                showTokenAlert(error);
            }
        });
    }

    private void showDetail(NewsEntity entity) {
        // This uses a 5 second timeout. The screen does not change until a response arrives, so on
        // failure the list stays visible.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/" + entity.getId() + "/", 5 * 1000, true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Does nothing if the fragment has lost its activity by the time the
                        // response comes back.
                        if (response == null || getActivity() == null) {
                            return;
                        }
                        mDetailTitle.setText(response.optString("name"));
                        // The body is loaded as HTML with no base URL.
                        mDetailWebView.loadDataWithBaseURL(null, response.optString("content"), "text/html", "utf-8", null);
                        mListView.setVisibility(View.GONE);
                        mDetailLayout.setVisibility(View.VISIBLE);
                        mIsShow = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showTokenAlert(error);
                    }
                });
    }

    /**
     * Hides the body and shows the list again; the list's loaded pages and scroll position are
     * left as they were.
     */
    public void backTolist() {
        mDetailLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mIsShow = false;
    }

    /**
     * Only a 401 or 403 status shows the token-expired alert; other failures pass silently.
     */
    private void showTokenAlert(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            int code = error.networkResponse.statusCode;
            if (code == 401 || code == 403) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
        // Clearing the flag lets a later scroll request the cancelled page again.
        mIsLoading = false;
    }
}
