/*
 * Shows a news feed: a list of news items under an auto-scrolling pager of headliners, filterable
 * by category through a title drop-down, with pull-to-refresh, paging on scroll and a per-user
 * disk cache. On start it paints whatever the cache holds and then requests fresh data. For the
 * all view, initNewsDatas fetches headliners first and then the list; a chosen category drops the
 * headliner header and fetches only the list. Responses pass through refreshHeadView and
 * refreshListView, which rebuild mHeaderDatas and mListDatas and keep mHeadIds so headliners are
 * not repeated in the list. They also hold the latest unfiltered responses in memory until
 * onDestroy writes them to the cache. mIsLoading, the wait dialog and the pull-to-refresh state
 * mark loads in flight; onPause cancels them and onResume sends them again.
 */
package com.ralrano.model.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnNewsRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.NewsLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own title bar clicks, and through the two listener interfaces is told to reload news
 * or to update the unread badge.
 */
public class MPSNewsFragment extends Fragment implements View.OnClickListener,
        OnCountChangeListener, OnNewsRefreshListener {

    /**
     * Passed to AppConfig.getRequestHelper in initViews to obtain the helper that every request in
     * this class goes through.
     */
    public final static String TAG = MPSNewsFragment.class.getSimpleName();

    /**
     * Shared by every instance of this class: initViews adds the fragment as a listener and
     * onDestroy calls removeAllListeners on it, so news-refresh and count-change callbacks reach
     * the fragment between those two points.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnNewsRefreshListener.class, OnCountChangeListener.class);

    /**
     * These keys are built for each fragment instance, when it is created, from the ue_id stored
     * at that moment.
     */
    private final String CACHE_HEAD_KEY = "gk_news_head_cache_" + Preferences.getString("ue_id", "");
    private final String CACHE_LIST_KEY = "gk_news_list_cache_" + Preferences.getString("ue_id", "");
    private final String CACHE_CATEGORY_KEY = "gk_news_category_cache_" + Preferences.getString("ue_id", "");

    private RelativeLayout mTitleLeftBtn;
    private TextView mTitleDropDownBtn;
    private LinearLayout mContain_layout;
    private ACache mCache = null;

    private VolleyRequestHelper mRequestHelper;
    /**
     * URL of the next page, taken from the last list response's next field. Empty, or the text
     * null, means there is no further page, and onLastItemVisible then hides the footer instead of
     * loading.
     */
    private String mNextPageUrl;
    /**
     * True while a paging request is out; set by onLastItemVisible and onResume, cleared by both
     * loadMoreDatas callbacks and by onPause. Pull-to-refresh checks it so that no refresh starts
     * while a page is loading.
     */
    private boolean mIsLoading;
    /** Set by onPause when it cancels a load; onResume sends that load again. */
    private boolean mReloadOnResume;
    /**
     * Whether the cancelled load had the wait dialog up, so onResume shows it again for the resent
     * load.
     */
    private boolean mReloadWithDialog;
    /**
     * Set by onPause when a paging request was in flight; onResume then requests mNextPageUrl
     * again.
     */
    private boolean mLoadMoreOnResume;
    /**
     * Shown by initNewsDatas(true); cancelling it calls cancelRequest on the request helper. It is
     * dismissed when the list request answers, on a 401 or 403 from the headliner request, and in
     * onPause.
     */
    private MPSWaitDialog mDialog;

    /**
     * 新闻的分类列表
     */
    private TaskCategoryView mCategoryView;
    /**
     * Entries handed to mCategoryView; after resetCategoryDatas the first entry is the all entry
     * with an empty id. Filled from the cache in initViews, replaced by getCategoryDatas on a
     * response, and written back to the cache in onDestroy.
     */
    private List<JSONObject> mCategoryDatas = new ArrayList<JSONObject>();
    /**
     * 当前选中的分类id
     */
    private String mCurrentCategoryId = "";
    /**
     * Whether the category drop-down is open; flipped by the title button and set back to false
     * when a category is picked or getCategoryViewMiss runs.
     */
    private boolean mIsShow;
    // 未读消息
    private BadgeView mBadgeView;

    /**
     * header
     */
    private LinearLayout mHeaderView;
    private TextView mHeaderTitle;
    private ImageView mHeaderBrowseIcon;
    private ImageView mHeaderPraiseIcon;
    private TextView mHeaderBrowseCount;
    private TextView mHeaderPraiseCount;
    private TextView mHeaderLabel;
    private AutoScrollViewPager mAutoScrollPager;
    private List<NewsEntity> mHeaderDatas;
    private NewsHeaderAdapter mHeaderAdapter;
    private NewsLinePageIndicator mPagerIndicator;
    /**
     * Ids of the headliners now shown, used as a set (the value is always 1). refreshListView
     * skips list items whose id is here, so a headliner is not shown twice; cleared when a
     * category is chosen because no headliners are shown then.
     */
    private SparseArray<Integer> mHeadIds;
    /**
     * list
     */
    private JSONObject mHeadCacheObj;
    /**
     * Last list response for the all view, set by refreshListView when it replaces the list.
     * Together with mHeadCacheObj it is saved to the cache in onDestroy, so filtered results are
     * not written there.
     */
    private JSONObject mListCacheObj;
    private NewsListAdapter mListAdapter = null;
    /**
     * Backs mListAdapter. refreshListView clears it for a fresh load and appends to it for a page;
     * the adapter is built once around this same list object, so it is changed in place and never
     * replaced.
     */
    private List<NewsEntity> mListDatas = new ArrayList<NewsEntity>();
    private PullToRefreshListView mPullRefreshView;
    private ListView mListView;
    private LinearLayout mFooterView;
    /**
     * Set as the list's empty view; setEmptyView switches its text between no news, nothing in
     * this category and network error.
     */
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;

    /**
     * Header and footer are inflated here, before the fragment's layout exists, so initViews can
     * attach them to the list once it does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHeaderAndFooterView();
        // 缓存
        mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_news_frame, container, false);
    }

    /**
     * Runs after onCreateView, so getView in initViews returns the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // 读取缓存文件并显示
        JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
        JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
        /**
         * 如果当时没有缓存，第一次刷新就会显示对话框，在获取完数据的时候就会调用dismiss，所以这里就不要dismiss了，
         * 下面initNewsDatas会根据情况来show和dismiss对话框，所以这里就不需要了
         */
        if (headCache == null && listCache == null) {
            initNewsDatas(true);
        } else {
            // Cached data is painted first so the screen is not blank while the network load below
            // runs.
            refreshHeadView(headCache);
            refreshListView(listCache, false);
            /**
             * 当listCache缓存是null或者为0 ，需要显示等待圈圈，不然就显示emptyview
             */
            boolean showDialog = false;
            // Example: a cached list of {"results": []} shows the wait dialog, while a cached list
            // with 15 results is refreshed without it.
            if (listCache == null) {
                showDialog = true;
            } else {
                JSONArray results = listCache.optJSONArray("results");
                if (results == null || results.length() == 0) {
                    showDialog = true;
                }
            }
            initNewsDatas(showDialog);
        }
    }

    /**
     * Wires every view and listener once the layout exists; it relies on onCreate having built
     * mHeaderView and mFooterView, since both are attached to the list here.
     */
    private void initViews() {
        listeners.addListener(this);

        mBadgeView = new BadgeView(getActivity());
        mHeadIds = new SparseArray<Integer>();
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog calls cancelRequest on the same helper that carries the news and
        // category requests.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
                
            }
        });

        View self = getView();
        mTitleLeftBtn = (RelativeLayout) self
                .findViewById(R.id.titlebar_left_btn);
        mTitleDropDownBtn = (TextView) self
                .findViewById(R.id.news_title_dropdown_btn);
        mContain_layout = (LinearLayout) self.findViewById(R.id.contain_layout);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);

        // 首页总未读
        int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
        // Starts the badge from the main pager's current total; later totals arrive through
        // onCountChanged. The cast needs the host activity to be an MPSMainPager.
        setCountLabel(totalCount);

        /**
         * 分类列表
         */
        JSONArray categoryCacheArr = mCache.getAsJSONArray(CACHE_CATEGORY_KEY);
        // Cached categories let the drop-down show entries before getCategoryDatas answers.
        if (categoryCacheArr != null && categoryCacheArr.length() > 0) {
            for (int i = 0; i < categoryCacheArr.length(); i++) {
                JSONObject categoryObj = categoryCacheArr.optJSONObject(i);
                mCategoryDatas.add(categoryObj);
            }
        }
        // With no cached categories, the list holds only the all entry and the title shows the
        // generic news label.
        if(mCategoryDatas.size() == 0){
            resetCategoryDatas();
            mTitleDropDownBtn.setText(ralrano.core.R.string.menu_news);
        }
        // For this one package the title text is replaced, whatever the cached categories are.
        if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleDropDownBtn.setText("\u54c1\u724c\u52a8\u6001");
        }
        // The category view is given mCategoryDatas, which getCategoryDatas later refills before
        // calling notifyDataSetChanged on this view.
        mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=news&count=1000",
                mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String categoryId, String categoryName) {
                // Picking a category closes the drop-down: the list fades back from the dimmed
                // alpha set in onClick and the arrow points down again.
                ObjectAnimator
                        .ofFloat(mPullRefreshView, "alpha", 0.03f, 1.0f)
                        .setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mTitleDropDownBtn.setText(categoryName);
                mIsShow = false;

                // From here on the new id drives initNewsDatas, the URL in getListDatas and the
                // text in setEmptyView; an empty id means all.
                mCurrentCategoryId = categoryId;
                // 选中全部且没有网络时，先显示缓存
                if (GeneralTools.isEmpty(mCurrentCategoryId)
                        && !GeneralTools.isNetworkConnected()) {
                    // Offline with all selected, the cached all view is painted at once; the
                    // request below still runs, and on failure getListDatas falls back to the same
                    // cache.
                    JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                    JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
                    /**
                     * 如果没有缓存，第一次刷新就会显示对话框，在获取完数据的时候就会调用dismiss，所以这里就不要dismiss了，
                     * 下面initNewsDatas会根据情况来show和dismiss对话框，所以这里就不需要了
                     */
                    if (headCache == null && listCache == null) {
                        initNewsDatas(true);
                    } else {
                        refreshHeadView(headCache);
                        refreshListView(listCache, false);
                        /**
                         * 当listCache缓存是null或者为0,需要显示等待圈圈，不然就显示emptyview
                         */
                        boolean showDialog = false;
                        if (listCache == null) {
                            showDialog = true;
                        } else {
                            JSONArray results = listCache
                                    .optJSONArray("results");
                            if (results == null || results.length() == 0) {
                                showDialog = true;
                            }
                        }
                        initNewsDatas(showDialog);
                    }
                } else {
                    // Any chosen category, or all while online, shows the wait dialog and loads
                    // fresh data.
                    initNewsDatas(true);
                }
            }
        });
        mContain_layout.addView(mCategoryView);
        // Asks the server for categories after the cached ones are already in place.
        getCategoryDatas();

        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mPullRefreshView = (PullToRefreshListView) self
                .findViewById(R.id.pull_refresh_listview);
        mListView = mPullRefreshView.getRefreshableView();
        // The header and footer are added here, before refreshListView first calls setAdapter, as
        // older ListView versions require headers and footers to exist before the adapter is set.
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        mListView.setEmptyView(mEmptyRootView);
        mPullRefreshView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 防止加载中重复刷新
                        if (!mIsLoading) {
                            // Stamps the pull header with the current date and time.
                            String label = DateUtils.formatDateTime(
                                    getActivity(), System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            // update label
                            mPullRefreshView.getLoadingLayoutProxy()
                                    .setLastUpdatedLabel(label);
                            // A pull reloads the current category without the wait dialog; the
                            // getListDatas callbacks end the refresh state.
                            initNewsDatas(false);
                        } else {
                            // While a page is loading, the pull gesture is ended at once instead
                            // of starting a second load.
                            mPullRefreshView.onRefreshComplete();
                        }
                    }
                });
        mPullRefreshView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                        // 分页加载依赖mNextPageUrl，为空时不再加载
                        if (GeneralTools.isEmpty(mNextPageUrl)
                                || "null".equals(mNextPageUrl)) {
                            // 如果mNextPageUrl为空则将mFooterView设置为不可见
                            mFooterView.setVisibility(View.GONE);
                            return;
                        }
                        // 防止用户重复滚动造成重复请求
                        if (!mIsLoading) {
                            // Marked before the request so further scroll events at the bottom are
                            // ignored until a loadMoreDatas callback clears it.
                            mIsLoading = true;
                            mFooterView.setVisibility(View.VISIBLE);
                            loadMoreDatas();
                        }
                    }
                });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // getItemAtPosition counts the header row in position, so the item is looked up
                // through the adapter view rather than by indexing mListDatas.
                NewsEntity entity = (NewsEntity) parent
                        .getItemAtPosition(position);
                // header, footer and the blank row open nothing
                if (entity == null || entity.getId() == 0) {
                    return;
                }
                Intent intent = new Intent(getActivity(),
                        MPSNewsDetailPager.class);
                Bundle bundle = new Bundle();
                // The detail screen receives the news id and comment count as extras.
                bundle.putInt("news_id", entity.getId());
                bundle.putInt("news_comment_count", entity.getCommentCount());
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * 分类列表中加一条全部
     */
    private void resetCategoryDatas() {
        // Clearing first leaves the all entry as the only and first item; getCategoryDatas appends
        // server entries after it.
        mCategoryDatas.clear();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();

        }
        mCategoryDatas.add(jsonObj);
    }

    /**
     * Runs from onCreate, so it uses the activity's inflater. Both views start hidden;
     * refreshHeadView shows the header when headliners arrive and onLastItemVisible shows the
     * footer when a page is requested.
     */
    private void initHeaderAndFooterView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mFooterView = (LinearLayout) inflater.inflate(ralrano.core.R.layout.mps_list_footer, null);
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.v4_news_list_header, null);
        mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.header_title);
        mHeaderBrowseIcon = (ImageView) mHeaderView
                .findViewById(R.id.header_browse_icon);
        mHeaderPraiseIcon = (ImageView) mHeaderView
                .findViewById(R.id.header_praise_icon);
        mHeaderBrowseCount = (TextView) mHeaderView
                .findViewById(R.id.header_browse_count);
        mHeaderPraiseCount = (TextView) mHeaderView
                .findViewById(R.id.header_praise_count);
        mHeaderLabel = (TextView) mHeaderView
                .findViewById(R.id.header_label);
        mAutoScrollPager = (AutoScrollViewPager) mHeaderView
                .findViewById(R.id.header_view_pager);
        mPagerIndicator = (NewsLinePageIndicator) mHeaderView
                .findViewById(R.id.header_indicator);

        mHeaderDatas = new ArrayList<NewsEntity>();
        mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas);
        // The adapter holds mHeaderDatas, which refreshHeadView rewrites in place before calling
        // notifyDataSetChanged.
        mAutoScrollPager.setAdapter(mHeaderAdapter);

        mPagerIndicator.setViewPager(mAutoScrollPager);
        mAutoScrollPager
                .setInterval(5000L);
        mAutoScrollPager
                .setSlideBorderMode(2);
        // Registered on the indicator, which was bound to the pager above; on each page change the
        // title, counts and label under the pager follow the selected headliner.
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (getActivity() != null) {
                    // 第一页允许全屏滑出菜单，其余页只允许边缘滑出
                    switch (position) {
                    case 0:
                        ((MPSMainPager) getActivity()).getSlidingMenu()
                                .setTouchModeAbove(1);
                        break;
                    default:
                        ((MPSMainPager) getActivity()).getSlidingMenu()
                                .setTouchModeAbove(0);
                        break;
                    }
                    // Reads mHeaderDatas by pager position, so it relies on the pager having no
                    // more pages than that list has entries.
                    mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                    mHeaderBrowseCount.setText(""
                            + mHeaderDatas.get(position).getCommentCount());
                    mHeaderPraiseCount.setText(""
                            + mHeaderDatas.get(position).getPraiseCount());
                    mHeaderLabel.setText(mHeaderDatas.get(position).getCategoryName());

                    // Counts and their icons are shown only for headliners that allow comments;
                    // the browse count text holds the comment count.
                    if(mHeaderDatas.get(position).isComment()){
                        mHeaderBrowseIcon.setVisibility(View.VISIBLE);
                        mHeaderBrowseCount.setVisibility(View.VISIBLE);
                        mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                        mHeaderPraiseCount.setVisibility(View.VISIBLE);
                    } else {
                        mHeaderBrowseIcon.setVisibility(View.GONE);
                        mHeaderBrowseCount.setVisibility(View.GONE);
                        mHeaderPraiseIcon.setVisibility(View.GONE);
                        mHeaderPraiseCount.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mHeaderView.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
    }

    /**
     * Fetches news categories with count=1000. Failures leave the current category list untouched;
     * only 401 and 403 lead to the token-expired alert.
     */
    private void getCategoryDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                JSONArray jsonArr = response.optJSONArray("results");
                if (jsonArr == null) {
                    return;
                }
                // Reset only once the response holds a results array, so a reply without one keeps
                // the cached categories. Null entries in the array are skipped.
                resetCategoryDatas();
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.optJSONObject(i);
                    if (jsonObj != null) {
                        mCategoryDatas.add(jsonObj);
                    }
                }
                mCategoryView.notifyDataSetChanged();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors that carry no HTTP response are ignored.
                if (error == null || error.networkResponse == null) {
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                if (statusCode == 401 || statusCode == 403) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=news&count=1000", AppConfig.DEFAULT_HTTP_TIMEOUT, true, success,
                error);
    }

    /**
     * 获取新闻的数据
     *
     * @param isShowDialog
     *            是否显示等待对话框
     */
    private void initNewsDatas(boolean isShowDialog) {
        // 防止多次show dialog
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if(isShowDialog) {
            mDialog.show();
        }
        // An empty category id means all: headliners are fetched first and getHeadAndListDatas
        // then chains the list request.
        if (GeneralTools.isEmpty(mCurrentCategoryId)) {
            getHeadAndListDatas();
        } else {
            // 筛选分类时不需要头条数据
            mAutoScrollPager.stopAutoScroll();
            // The code treats a header count above one as meaning mHeaderView is attached;
            // refreshHeadView uses the same test before adding it back.
            if (mListView.getHeaderViewsCount() > 1) {
                // 移除head view
                mListView.removeHeaderView(mHeaderView);
            }
            // Cleared so that no item of the chosen category is skipped as a headliner.
            mHeadIds.clear();
            getListDatas();
        }
    }

    /**
     * 获取新闻头条的数据和列表数据
     */
    private void getHeadAndListDatas() {
        // Headliners are requested first and the list afterwards, so mHeadIds is filled before
        // refreshListView filters against it.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshHeadView(response);
                getListDatas();
            }
        };

        // A failed headliner request still loads the list, except on 401 or 403, where the dialog
        // and refresh state are ended here because no list callback will follow.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        mDialog.dismiss();
                        mPullRefreshView.onRefreshComplete();
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                getListDatas();
            }
        };
        // Only headliners are asked for, five at most, so the pager shows up to five pages.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/mobile/?is_headliner=1&count=5", AppConfig.DEFAULT_HTTP_TIMEOUT, true,
                success, error);
    }

    /**
     * 获取新闻列表的数据
     */
    private void getListDatas() {
        // Both callbacks end the dialog and the pull-to-refresh state, as the last step of every
        // initNewsDatas chain.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                // 加这句是为了快速筛选时,不会闪下emptyview
                setEmptyView(false);
                refreshListView(response, false);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                // With a category selected, a failure clears the list and shows the network error
                // empty view.
                if (!GeneralTools.isEmpty(mCurrentCategoryId)) {
                    mListDatas.clear();
                    setEmptyView(true);
                    refreshListView();
                } else {
                    // data cache
                    JSONObject headCache = mCache.getAsJSONObject(CACHE_HEAD_KEY);
                    JSONObject listCache = mCache.getAsJSONObject(CACHE_LIST_KEY);
                    // With all selected and nothing cached, the screen keeps whatever it showed
                    // before the failed request.
                    if (headCache == null && listCache == null) {
                        return;
                    }
                    refreshHeadView(headCache);
                    refreshListView(listCache, false);
                }
            }
        };
        // Example: category 7 gives news/mobile/?count=15&order=-create_time&category=7; with all
        // selected the category parameter is left empty.
        String url = AppConfig.getHost()
                + "news/mobile/?count=15&order=-create_time&category="
                + mCurrentCategoryId;
        mRequestHelper.getJSONObject4Get(url, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Requests mNextPageUrl as it stands and appends the result. onLastItemVisible checks that the
     * URL names a page before calling; onResume resends the same URL.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                refreshListView(response, true);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared first so paging can be tried again on the next scroll to the bottom,
                // whatever the error.
                mIsLoading = false;
                if (error == null || error.networkResponse == null) {
                    return;
                }
                int statusCode = error.networkResponse.statusCode;
                if (statusCode == 401 || statusCode == 403) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mNextPageUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Rebuilds the headliner pager from a news response. A null object changes nothing; an object
     * without results is still kept as mHeadCacheObj but leaves the pager as it was. Parse errors
     * are printed, and the pager keeps whatever was applied before the error.
     */
    private void refreshHeadView(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        try {
            /**
             * 新闻头条也要缓存
             */
            mHeadCacheObj = jsonObj;
            JSONArray jsonArr = jsonObj.optJSONArray("results");
            if (jsonArr == null) {
                return;
            }
            mHeaderDatas.clear();
            mHeadIds.clear();
            for (int i = 0; i < jsonArr.length(); i++) {
                // Each headliner id is also put in mHeadIds for the list to skip.
                JSONObject obj = jsonArr.optJSONObject(i);
                NewsEntity entity = new NewsEntity();
                entity.setId(obj.optInt("id"));
                entity.setCategory(obj.optInt("category"));
                entity.setCategoryName(obj.optString("category_name"));
                entity.setNewsAbstract(obj.optString("abstract"));
                entity.setName(obj.optString("name"));
                entity.setBigCover(obj.optString("big_cover"));
                entity.setCreateTime(obj.optString("create_time"));
                entity.setLastUpdateTime(obj.optString("last_update_time"));

                // 是否可评论
                boolean commentAble = obj.optBoolean("is_comment", false);
                entity.setComment(commentAble);

                entity.setCommentCount(obj.optInt("comment_num", 0));
                entity.setBrowseCount(obj.optInt("click_times", 0));
                entity.setPraiseCount(obj.optInt("praise_num", 0));
                entity.setShareAble(obj.optInt("share_able") == 1);
                mHeaderDatas.add(entity);
                mHeadIds.put(entity.getId(), 1);
            }
            /**
             * 头条没有数据时不展示头条
             */
            if (mHeaderDatas.size() == 0) {
                // With no headliners the header is detached, just as when a category is chosen.
                mAutoScrollPager.stopAutoScroll();
                if (mListView.getHeaderViewsCount() > 1) {
                    mListView.removeHeaderView(mHeaderView);
                }
            } else {
                mHeaderView.setVisibility(View.VISIBLE);
                // Re-attaches the header only when it is not already there, using the same count
                // test as initNewsDatas.
                if (mListView.getHeaderViewsCount() == 1) {
                    mListView.addHeaderView(mHeaderView);
                }
                // 头条指示器
                int screenWidth = GeneralTools.getScreenWidth(getActivity());
                int gapWidth = (int) GKUtils.convertDpToPixel(getActivity(),
                        36.0F);
                // Example: a 1080 px screen, 36 dp as 108 px at density 3, and 5 headliners give
                // (1080 - 108) / 5 = 194 px per indicator line; the division is on ints, so any
                // remainder is dropped before the result becomes a float.
                float lineWidth = (screenWidth - gapWidth) / mHeaderDatas.size();
                mPagerIndicator.setLineWidth(lineWidth);
                // The pager keeps its current item across a refresh, so the texts below follow
                // whichever page is showing now, or the last page if the list got shorter.
                int index = Math.min(mAutoScrollPager.getCurrentItem(), mHeaderDatas.size() - 1);
                mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                mHeaderBrowseCount.setText(""
                        + mHeaderDatas.get(index).getCommentCount());
                mHeaderPraiseCount.setText(""
                        + mHeaderDatas.get(index).getPraiseCount());
                mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());
                if(mHeaderDatas.get(index).isComment()){
                    mHeaderBrowseIcon.setVisibility(View.VISIBLE);
                    mHeaderBrowseCount.setVisibility(View.VISIBLE);
                    mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                    mHeaderPraiseCount.setVisibility(View.VISIBLE);
                } else {
                    mHeaderBrowseIcon.setVisibility(View.GONE);
                    mHeaderBrowseCount.setVisibility(View.GONE);
                    mHeaderPraiseIcon.setVisibility(View.GONE);
                    mHeaderPraiseCount.setVisibility(View.GONE);
                }
                // Auto-scroll restarts on each non-empty refresh; initNewsDatas and the empty case
                // above stop it.
                mAutoScrollPager.startAutoScroll();
            }
            mHeaderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a news list response into mListDatas: isMore false replaces the list, true appends a
     * page. mNextPageUrl is set from the response's next field, and a null response or empty
     * results only notify the adapter, which with a cleared list leaves the empty view showing.
     */
    private void refreshListView(JSONObject jsonObj, boolean isMore) {
        try {
            if (!isMore) {
                mListDatas.clear();
                if (GeneralTools.isEmpty(mCurrentCategoryId)) {
                    /**
                     * 新闻的全部分类缓存(不包含筛选)
                     */
                    mListCacheObj = jsonObj;

                }
            }
            // request error and list cache is null,notify adapter
            if (jsonObj == null) {
                refreshListView();
                return;
            }
            // optString gives the text null when next is a JSON null, which is why
            // onLastItemVisible also tests for that string.
            mNextPageUrl = jsonObj.optString("next");
            JSONArray jsonArr = jsonObj.optJSONArray("results");
            if (jsonArr == null || jsonArr.length() == 0) {
                refreshListView();
                return;
            }
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);
                NewsEntity entity = new NewsEntity();
                entity.setId(obj.optInt("id"));
                entity.setShareAble(obj.optBoolean("share_able"));
                entity.setCategory(obj.optInt("category"));
                entity.setCategoryName(obj.optString("category_name"));
                entity.setNewsAbstract(obj.optString("abstract"));
                entity.setName(obj.optString("name"));
                entity.setBigCover(obj.optString("big_cover"));
                entity.setCreateTime(obj.optString("create_time"));
                entity.setLastUpdateTime(obj.optString("last_update_time"));

                // 是否可评论
                boolean commentAble = obj.optBoolean("is_comment", false);
                entity.setComment(commentAble);

                entity.setCommentCount(obj.optInt("comment_num", 0));
                entity.setBrowseCount(obj.optInt("click_times", 0));
                entity.setPraiseCount(obj.optInt("praise_num", 0));
                int shareAble = obj.optInt("share_able");
                entity.setShareAble(shareAble == 1);
                // 已在头条中显示的新闻不再加入列表
                if (mHeadIds.indexOfKey(entity.getId()) < 0) {
                    mListDatas.add(entity);
                }
            }
            // A blank entity keeps the list non-empty when every result was a headliner, so the
            // empty view is not shown under the header; its id is 0, which the item click handler
            // ignores.
            if (mListDatas.size() == 0) {
                mListDatas.add(new NewsEntity());
            }
            refreshListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the adapter on first use and only notifies it afterwards; both paths show mListDatas
     * as it stands.
     */
    private void refreshListView() {
        if (mListAdapter == null) {
            mListAdapter = new NewsListAdapter(getActivity(), mListDatas);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置emptyview数据无数据可加载 网络无连接
     */
    private void setEmptyView(boolean isNoConnected) {
        // true is passed only when a list request fails with a category selected; the list success
        // callback passes false before refreshing, so the text matches a real empty result.
        if (isNoConnected) {
            mEmptyViewIcon.setVisibility(View.VISIBLE);
            mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
            mEmptyViewDes.setText(this.getString(ralrano.core.R.string.load_network_error));
        } else {
            mEmptyViewIcon.setVisibility(View.GONE);
            if (GeneralTools.isEmpty(mCurrentCategoryId)) {
                mEmptyViewDes.setText(this.getString(ralrano.core.R.string.news_data_empty));
            } else {
                mEmptyViewDes.setText(this.getString(ralrano.core.R.string.news_filter_empty));
            }
        }
    }

    @Override
    public void onNewsRefresh() {
        // Reloads without the wait dialog, as a pull does; the trigger comes through the static
        // listeners proxy.
        initNewsDatas(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled whenever the fragment pauses; an interrupted news load is
        // sent again on resume.
        mReloadWithDialog = mDialog.isShowing();
        // A load counts as interrupted if the wait dialog or the pull spinner is up; both are
        // ended below, so they are read first.
        mReloadOnResume = mReloadWithDialog || mPullRefreshView.isRefreshing();
        // Read before mIsLoading is cleared below.
        mLoadMoreOnResume = mIsLoading;
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mDialog.dismiss();
        mPullRefreshView.onRefreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: paused during a pull, mReloadOnResume is true and mReloadWithDialog false, so
        // the reload runs without the dialog.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            initNewsDatas(mReloadWithDialog);
        }
        if (mLoadMoreOnResume) {
            mLoadMoreOnResume = false;
            // Set again because onPause cleared it, so the scroll listener does not start a second
            // page load.
            mIsLoading = true;
            loadMoreDatas();
        }
    }

    @Override
    public void onDestroy() {
        listeners.removeAllListeners();
        // Only responses for the all view reach these fields, so the cache keeps the unfiltered
        // screen that onActivityCreated paints next time.
        if (mHeadCacheObj != null) {
            mCache.put(CACHE_HEAD_KEY, mHeadCacheObj);
        }
        if (mListCacheObj != null) {
            mCache.put(CACHE_LIST_KEY, mListCacheObj);
        }
        // put categortys
        if (mCategoryDatas != null && mCategoryDatas.size() > 0) {
            // The saved array includes the all entry, so a later load from this cache already has
            // it first.
            JSONArray categoryCacheArr = new JSONArray();
            for (int i = 0; i < mCategoryDatas.size(); i++) {
                JSONObject categoryObj = mCategoryDatas.get(i);
                categoryCacheArr.put(categoryObj);
            }
            mCache.put(CACHE_CATEGORY_KEY, categoryCacheArr);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The left button opens the main pager's menu if the fragment is still attached.
        if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
                ((MPSMainPager) getActivity()).showMenu();
            }
        } else if (v == mTitleDropDownBtn) {
            // Opening dims the list to near transparency over 400 ms while the category view is
            // toggled; closing restores it over 200 ms. mIsShow records which of the two happened
            // last.
            if (!mIsShow) {
                ObjectAnimator
                        .ofFloat(mPullRefreshView, "alpha", 1.0f, 0.03f)
                        .setDuration(400).start();
                Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mTitleDropDownBtn
                        .setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator
                        .ofFloat(mPullRefreshView, "alpha", 0.03f, 1.0f)
                        .setDuration(200).start();
                Drawable drawable = getResources().getDrawable(
                        R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mTitleDropDownBtn
                        .setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            mCategoryView.getViewShowOrMiss();
        }
    }

    /**
     * Keeps the badge in step with the count pushed through the listeners proxy.
     */
    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }

    /*
     * categotyView被miss了，listview恢复可见
     */
    public void getCategoryViewMiss() {
        // Does nothing unless the drop-down is open; otherwise closes it as a category pick does
        // and tells the category view to hide its list.
        if (mIsShow) {
            ObjectAnimator.ofFloat(mPullRefreshView, "alpha", 0.03f, 1.0f)
                    .setDuration(200).start();
            Drawable drawable = getResources().getDrawable(
                    R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    private void setCountLabel(int totalCount) {
        // 未读
        if (totalCount <= 0) {
            // Zero or negative totals hide the badge; a positive total, such as 3, shows 3 on the
            // left title button.
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }

}
