/*
 * Shows the learner's ongoing tasks as a pull-to-refresh expandable list that a category picker in
 * the title bar can filter. Unless the build is one particular package, start-up first fills the
 * list from a per-user cache and then reloads page one from the server. Scrolling to the end
 * appends the page named by the server's next URL. A category pick, a pull, an encampment change
 * or a task-refresh event reloads page one. Clicking a task row first checks its dependencies,
 * then either expands it or confirms the task with the server and opens a detail screen. Progress
 * reported back through the static listener proxy is sent to the server in onResume, and the rows
 * are cached again in onDestroy.
 */
package com.ralrano.model.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.history.MPSHistoryPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.utils.Log;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the listener for its own title buttons, list scrolling, group clicks and
 * pull-to-refresh, and it is also registered with the static proxy for task and count events.
 */
@SuppressLint("NewApi")
public class MPSTaskFragment extends Fragment
        implements View.OnClickListener, OnTaskRefreshListener, OnCountChangeListener, OnSingleTaskChangedListener, AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, OnEncampmentChangedListener {
    /**
     * Passed to AppConfig.getRequestHelper when initViews creates mRequestHelper.
     */
    public static final String TAG = MPSTaskFragment.class.getSimpleName();
    /**
     * Prefix of the cache key. The current "ue_id" preference is appended at each use, so each
     * user id gets its own cache entry.
     */
    private static final String CACHE_KEY = "gk_task_cache_";


    /**
     * Static, so every instance shares it. It is built for the four listener interfaces this class
     * implements; initViews registers this fragment with it and onDestroy calls removeAllListeners
     * on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class,
            OnCountChangeListener.class, OnSingleTaskChangedListener.class, OnEncampmentChangedListener.class);

    /**
     * Holds the id of the task whose single refresh is in flight, and null when none is.
     * singleTaskRefresh clears it on success, on error, and at once when the id is not in the
     * list. Because it is static and public, other classes can read it without a reference to the
     * fragment.
     */
    public static String mRefreshingTaskId = null;
    private ACache mCache = null;
    /**
     * The empty string selects the synthetic "all" entry built in initViews. The value goes into
     * the cat_id query of page-one loads, and loadMoreDatas compares against it to detect a
     * category switch.
     */
    public String currentCategoryId = "";
    /**
     * Passed to TaskCategoryView when it is constructed. getCategoryDatas appends to this list and
     * then calls notifyDataSetChanged on the view, and onEncampmentChanged empties it.
     */
    private List<JSONObject> mCategoryDatas;
    /**
     * One JSON object per group row. The adapter is built with this list, so it is changed in
     * place: cleared and refilled by getTaskDatas, appended by loadMoreDatas, and replaced or
     * removed per row by singleTaskRefresh. Each change is followed by invalidateList.
     */
    private List<JSONObject> mTaskDatas = new ArrayList<JSONObject>();
    /**
     * Entries are only ever added, by saveRemovedSectionIds. onGroupClick skips any dependency
     * whose id appears here.
     */
    private List<String> mDeleteTaskIds = new ArrayList<String>(); //需要删除課程的id

    private BadgeView mBadgeView;
    private VolleyRequestHelper mRequestHelper;

    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;
    private TaskCategoryView mCategoryView;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    /**
     * A list footer that is visible only while loadMoreDatas is fetching.
     */
    private View mMoreView;
    private MPSWaitDialog mDialog;
    private MPSTaskExpandableListAdapter mListAdapter;

    private RelativeLayout mTitleLeftBtn;
    private ImageView mTitleBackBtn;
    private ImageView mTitleRightBtn;
    private TextView mTitleDropDownBtn;
    private LinearLayout mContain_layout;

    /**
     * True while the category dropdown is open. onClick toggles it, and item selection and
     * getCategoryViewMiss reset it to false.
     */
    private boolean mIsShow;
    /**
     * Set at the end of onActivityCreated; getCategoryViewShow does nothing until then.
     */
    private boolean mHasStart;
    private boolean mFromHomeAll;
    /**
     * The "next" URL from the last page response. Empty or the literal text "null" means there are
     * no more pages.
     */
    private String mNextUrl;
    /**
     * Written by onScroll and read by onScrollStateChanged when scrolling stops.
     */
    private boolean mLastItemVisible;
    /**
     * Prevents list loads from overlapping. getTaskDatas sets it, and so does onScrollStateChanged
     * just before loadMoreDatas. Callbacks and onPause clear it.
     */
    private boolean mIsLoading;
    /**
     * Id of the row last accepted by onGroupClick. It is used for the server check URL, for the
     * extras of the opened screen, and for the refresh in onResume.
     */
    private String mClickedTaskGroupId;
    /**
     * Reset on each group click, set by onSingleTaskConfigChanged, and read in onResume.
     */
    private boolean mIsExam;

    /**
     * Together with mSubmitRatio and mSubmitId, this describes a progress submit for onResume. The
     * three come from onSingleTaskConfigChanged and are reset on every group click.
     */
    private boolean mShouldSubmit;
    private int mSubmitRatio;
    private String mSubmitId;

    /**
     * True when the clicked task's plan_type is 10. onResume acts only when it is set.
     */
    private boolean mIsFireTask;

    /**
     * Stays -1 until the first plain group click. It lets a newly expanded group collapse the one
     * expanded before it.
     */
    private int mLastClickGroupPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, but cacheTaskDatas and getCacheTaskDatas fetch it again if it is still
        // null.
        mCache = ACache.get(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            // initViews reads this flag to show either the back button or the menu button.
            mFromHomeAll = args.getBoolean("from_home_all", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_task_content_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Has to run before the cache block below, because it creates mRequestHelper, mDialog and
        // mExpandableList, which that block uses.
        initViews();

        // For the package excluded here, neither the cache nor the first page is loaded at start.
        // The list then fills only from later triggers such as a category pick, a pull, or a
        // listener event.
        if (!(AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE))) {
            JSONArray jsonArr = getCacheTaskDatas();
            // With cached rows the adapter is set at once and the reload runs without the wait
            // dialog. With no cache entry the reload shows the dialog.
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    mTaskDatas.add(jsonArr.optJSONObject(i));
                }
                mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                mExpandableList.setAdapter(mListAdapter);
                getTaskDatas(currentCategoryId, false);
            } else {
                getTaskDatas(currentCategoryId, true);
            }
        }

        // From this point on, getCategoryViewShow is allowed to open the dropdown.
        mHasStart = true;
    }

    protected void initViews() {
        // Registers this fragment so proxied task, count, single-task and encampment events reach
        // it.
        listeners.addListener(this);

        mBadgeView = new BadgeView(getActivity());
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the pending requests of mRequestHelper.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.task_title_left_btn);
        mTitleBackBtn = (ImageView) getView().findViewById(R.id.task_title_left_back_btn);
        mTitleRightBtn = (ImageView) getView().findViewById(R.id.task_title_right_btn);
        mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);
        mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);

        // Seeds the badge from the hosting main activity; after that, onCountChanged keeps it
        // current.
        if (getActivity() != null && getActivity() instanceof MPSMainPager) {
            int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
            setCountLabel(totalCount);
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);

        // When opened from the home "all" entry, a back button replaces the menu button.
        if (mFromHomeAll) {
            mTitleLeftBtn.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        } else {
            mTitleLeftBtn.setVisibility(View.VISIBLE);
            mTitleBackBtn.setVisibility(View.GONE);
        }


        // The first entry is a synthetic category with id "", which matches the initial
        // currentCategoryId. Its name is the localized "all" string.
        mCategoryDatas = new ArrayList<JSONObject>();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));

            // The title text depends on the build package. Each literal label replaces the default
            // task_title string for one package.
            if (AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
                mTitleDropDownBtn.setText("课程");
            } else if (AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE)) {
                mTitleDropDownBtn.setText("待读消息");
            } else if (AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)) {
                mTitleDropDownBtn.setText("我的");
            } else if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                mTitleDropDownBtn.setText("目录");
            } else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
                mTitleDropDownBtn.setText("趣学习");
            } else {
                mTitleDropDownBtn.setText(getString(ralrano.core.R.string.task_title));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Two packages leave out the synthetic entry, so their picker lists only the categories
        // returned by the server.
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE) && !AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            mCategoryDatas.add(jsonObj);
        }

        // The selection callback runs later, when the user picks an item. By then
        // mRefreshExpandListView and mExpandableList have been assigned further down in this
        // method.
        mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=plan&count=1000",
                mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String categoryId, String categoryName) {
                // One package keeps its fixed title instead of showing the picked category name.
                if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                    mTitleDropDownBtn.setText(categoryName);
                }

                // Restores the list from the dimmed alpha of 0.03 to full over 200 ms and flips
                // the arrow down, which closes the dropdown state.
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).
                        setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
                // Groups are collapsed before the reload, because afterwards the same positions
                // will belong to different tasks.
                for (int i = 0; i < mTaskDatas.size(); i++) {
                    if (mExpandableList.isGroupExpanded(i)) {
                        mExpandableList.collapseGroup(i);
                    }
                }
                // The new id is stored before loading, so that later refreshes, and the
                // stale-response check in loadMoreDatas, use it.
                currentCategoryId = categoryId;
                getTaskDatas(categoryId, true);
            }
        });

        mContain_layout.addView(mCategoryView);

        // The picker starts with only the synthetic entry; server categories are appended when
        // this request returns.
        getCategoryDatas();

        // The empty view's icon and text are swapped by setSuccessEmptyView and setFailedEmptyView
        // depending on how the last load ended.
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();

        // In the package excluded here the empty view is never attached, so an empty list shows
        // nothing.
        if (!AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
            mExpandableList.setEmptyView(mEmptyRootView);
        }
        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);

        // The footer is added as not selectable and stays hidden until a load-more begins.
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        mExpandableList.addFooterView(mMoreView, null, false);
    }

    /**
     * Loads page one, six tasks per page, for the category and replaces mTaskDatas. Both callbacks
     * end the pull spinner and clear mIsLoading.
     */
    private void getTaskDatas(String categoryId, boolean showDialog) {
        // A dialog still open from an earlier load is closed first. This way, with showDialog
        // false, no wait dialog stays up during this load.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (showDialog) {
            mDialog.show();
        }

        // While this is true, onRefresh, onTaskRefresh and scroll load-more will not start another
        // load.
        mIsLoading = true;

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);

                mRefreshExpandListView.onRefreshComplete();

                // A null result from the converter is handled like a failure: paging ends and the
                // failed empty view is prepared.
                if (jsonObj != null) {
                    mNextUrl = jsonObj.optString("next");

                    if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                        mMoreView.setVisibility(View.GONE);
                    }

                    // Rows are cleared only when there is a converted result. A failed load keeps
                    // the previous rows, and the empty view shows only if there are none.
                    mTaskDatas.clear();

                    int count = jsonObj.optInt("count");

                    // For count 0 the empty view gets the success text. For a nonzero count, every
                    // entry of "results" is appended.
                    if (count == 0) {
                        setSuccessEmptyView();
                    } else {
                        JSONArray jsonArr = jsonObj.optJSONArray("results");
                        if (jsonArr != null) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                mTaskDatas.add(jsonArr.optJSONObject(i));
                            }
                        }
                    }
                } else {
                    mNextUrl = "";
                    mMoreView.setVisibility(View.GONE);
                    setFailedEmptyView();
                }
                // The adapter is created on the first response when there was no cache to build it
                // from at start.
                if (mListAdapter == null) {
                    mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                    mExpandableList.setAdapter(mListAdapter);
                } else {
                    mListAdapter.invalidateList();
                }

                mIsLoading = false;

                mDialog.dismiss();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mIsLoading = false;
                mRefreshExpandListView.onRefreshComplete();
                setFailedEmptyView();

                if (mListAdapter == null) {
                    mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                    mExpandableList.setAdapter(mListAdapter);
                } else {
                    mListAdapter.invalidateList();
                }

                // A 401 or 403 status triggers the token-expired alert. Other errors only leave
                // the failed empty view in place.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String url = "";

        // categoryId is appended as given, so the synthetic "all" entry sends an empty cat_id.
        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            url = AppConfig.getCustomHost() + "notification/shunfeng/learner/usertask/ongoing-plan/?count=6&cat_id=" + categoryId;
        } else {
            url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=6&cat_id=" + categoryId;
        }

        mRequestHelper.getJSONObject4Get(url, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Appends the page at mNextUrl. The caller sets mIsLoading and shows the footer; every outcome
     * here hides the footer and, unless another category was picked meanwhile, clears the flag.
     */
    private void loadMoreDatas() {
        // A response for a category that is no longer current is dropped without touching the
        // list, since mTaskDatas by then holds the other category's rows.
        final String requestCategoryId = currentCategoryId;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!requestCategoryId.equals(currentCategoryId)) {
                    mMoreView.setVisibility(View.GONE);
                    return;
                }
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);

                if (jsonObj != null) {
                    mNextUrl = jsonObj.optString("next");

                    if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                        mMoreView.setVisibility(View.GONE);
                    }

                    // Rows are appended after the existing ones. The adapter is refreshed only
                    // when a results array came back.
                    JSONArray jsonArr = jsonObj.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mTaskDatas.add(jsonArr.optJSONObject(i));
                        }

                        mListAdapter.invalidateList();
                    }
                } else {
                    // A null converter result ends paging, because an empty mNextUrl makes hasMore
                    // false in onScrollStateChanged.
                    mMoreView.setVisibility(View.GONE);
                    mNextUrl = "";
                }

                mIsLoading = false;

                mMoreView.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!requestCategoryId.equals(currentCategoryId)) {
                    mMoreView.setVisibility(View.GONE);
                    return;
                }
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };


        // The request goes to the server-supplied next URL as it is.
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Fetches the categories and appends them to mCategoryDatas. Each category that has a children
     * array gets a synthetic "all" child prepended, copying the parent's id, type, parent and
     * content_type, so that picking that child filters by the parent.
     */
    private void getCategoryDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.v("tbp", "category res:" + response);
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                JSONArray childrenArray = jsonObj.optJSONArray("children");
                                if (childrenArray != null) {
                                    JSONObject allJsonObject = new JSONObject();
                                    try {
                                        allJsonObject.put("id", jsonObj.optInt("id"));
                                        allJsonObject.put("type", jsonObj.optInt("type"));
                                        allJsonObject.put("parent", jsonObj.optInt("parent"));
                                        allJsonObject.put("content_type", jsonObj.optInt("content_type"));
                                        // Once the fragment is detached getActivity can be null,
                                        // so in that case the synthetic child gets no name.
                                        if (isAdded()) {
                                            allJsonObject.put("name", getActivity().getString(ralrano.core.R.string.task_all));
                                        }

                                        // For example, children [A, B] become [all, A, B], where
                                        // "all" carries the parent's id.
                                        JSONArray newChildrenArray = new JSONArray();
                                        newChildrenArray.put(allJsonObject);
                                        for (int j = 0; j < childrenArray.length(); j++) {
                                            newChildrenArray.put(childrenArray.get(j));
                                        }

                                        jsonObj.put("children", newChildrenArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Which categories go in depends on the package. One package skips two
                            // categories by their literal names. Another adds every category for
                            // the role_name matched here. For any other role, that package keeps
                            // only the category whose name equals the user's org_name and
                            // substitutes its children, including the synthetic "all" child, when
                            // there are any. All remaining packages add every category.
                            if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                                if ("全部".equals(jsonObj.optString("name")) || "其他".equals(jsonObj.optString("name"))) {
                                } else {
                                    mCategoryDatas.add(jsonObj);
                                }
                            } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
                                if ("领导".equals(Preferences.getString("role_name", null))) {
                                    mCategoryDatas.add(jsonObj);
                                } else {
                                    String myOrgName = Preferences.getString("org_name", "");
                                    String oneLevelOrgName = jsonObj.optString("name");

                                    if (myOrgName.equals(oneLevelOrgName)) {
                                        JSONArray childrens = jsonObj.optJSONArray("children");
                                        if (childrens != null && childrens.length() > 0) {
                                            for (int j = 0; j < childrens.length(); j++) {
                                                mCategoryDatas.add(childrens.optJSONObject(j));
                                            }
                                        } else {
                                            mCategoryDatas.add(jsonObj);
                                        }
                                    }
                                }
                            } else {
                                mCategoryDatas.add(jsonObj);
                            }

                        }


                        // Only reached when a results array was present. The picker is refreshed,
                        // and for two packages performClick then opens the dropdown automatically.
                        mCategoryView.notifyDataSetChanged();
                        performClick();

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
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String url = "";

        if (AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE)) {
            // For one package the category request goes to a custom host. Both variants use a
            // 10000 ms timeout.
            url = AppConfig.getCustomHost() + "course/shunfeng/plan/category/?content_type=plan&count=100000000";
        } else {
            url = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";

        }

        mRequestHelper.getJSONObject4Get(url, 10000, true, success, error);
    }

    /**
     * Shown through the list's empty view after a load that returned count 0.
     */
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            mEmptyViewDes.setText("太棒了，你没有任何未读的消息哦。");
        } else {
            mEmptyViewDes.setText(ralrano.core.R.string.task_empty);
        }
    }

    /**
     * Set whenever a page-one load fails or cannot be converted.
     */
    private void setFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }

    /**
     * A next page is requested only when scrolling comes to rest with the last row visible, not on
     * every scroll frame.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (mLastItemVisible) {
                    // mNextUrl is checked as text because the value can come back as the string
                    // "null".
                    boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);

                    // Setting the flag before the request means a second idle event cannot start a
                    // duplicate fetch. When nothing more is available, the footer is just hidden.
                    if (hasMore && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else if (!mIsLoading) {
                        mMoreView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // totalItemCount includes the footer row. For example, first 4, visible 6 and total 10
        // give 10 >= 10, which is true. With total 0 the flag stays false.
        mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
        try {
            // The submit settings are reset so that values left over from an earlier task are not
            // sent in onResume for this one.
            mIsExam = false;
            mShouldSubmit = false;
            mSubmitRatio = 0;
            mSubmitId = null;
            Log.v("tbp", "lightapp shareable:" + mTaskDatas.get(groupPosition));

            // An invalid task only shows an alert and is not opened.
            boolean invalid = mTaskDatas.get(groupPosition).optBoolean("invalid");
            if (invalid) {
                showAlertDialog(ralrano.core.R.string.task_has_invalid);
            } else {
                JSONArray depends = mTaskDatas.get(groupPosition).optJSONArray("depends");

                // Each dependency is checked in order. It is skipped if it was removed locally or
                // has status 3. Status 4 shows an alert. Otherwise the dependency row is looked up
                // among the other rows: if it is missing, an alert follows; if its ratio is below
                // 100, the user is offered a jump to it. Any alert or offer stops the click.
                if (depends != null && depends.length() > 0) {
                    String title = mTaskDatas.get(groupPosition).optString("title");
                    for (int i = 0; i < depends.length(); i++) {
                        JSONObject depend = depends.optJSONObject(i);
                        String dependId = depend.optString("root_usertask_id");
                        String type = depend.optString("type");
                        String name = depend.optString("name");
                        int status = depend.optInt("status");

                        if (mDeleteTaskIds.contains(dependId)) {
                            continue;
                        }

                        if (status == 3) {
                            continue;
                        } else {
                            if (status == 4) {//4 = 过期
                                showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title1), title, getTipType(type), name));
                                return true;
                            } else {
                                // Declared final so the confirm callback can expand this row.
                                final int position = getPositionFromSectionId(dependId, groupPosition);
                                if (position != -1) {
                                    int currentRatio = getTaskRatioFromSectionId(dependId);
                                    if (currentRatio < 100) {
                                        String message = String.format(getString(ralrano.core.R.string.task_do_depend_title2), title, getTipType(type), name);
                                        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                                        builder.setMessage(message);

                                        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                                            @Override
                                            public void onPositiveClick(Dialog dialog) {
                                                dialog.dismiss();
                                                // Confirming collapses every group and then expands
                                                // the dependency. Above API 14 this is animated;
                                                // otherwise the row is also selected to bring it
                                                // into view.
                                                for (int i = 0; i < mTaskDatas.size(); i++) {
                                                    mExpandableList.collapseGroup(i);
                                                }
                                                if (Build.VERSION.SDK_INT > 14) {
                                                    mExpandableList.expandGroup(position, true);
                                                } else {
                                                    mExpandableList.expandGroup(position);
                                                    mExpandableList.setSelection(position);
                                                }
                                            }
                                        });

                                        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                                        builder.create().show();
                                        return true;
                                    }
                                } else {
                                    showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title3), title, getTipType(type), name));
                                    return true;
                                }
                            }
                        }
                    }

                }

                mClickedTaskGroupId = mTaskDatas.get(groupPosition).optString("id");
                mIsFireTask = mTaskDatas.get(groupPosition).optInt("plan_type") == 10;
                // The task type comes from the first content item. Mobile tasks and light apps
                // open a screen after a server check; every other type toggles its group in place.
                String taskType = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
                if ("mobiletask".equals(taskType)) {
                    handleGroupClick("mobiletask", groupPosition);
                } else if ("lightapp".equals(taskType)) {
                    handleGroupClick("lightapp", groupPosition);
                } else {
                    if (mExpandableList.isGroupExpanded(groupPosition)) {
                        mExpandableList.collapseGroup(groupPosition);
                    } else {
                        // Collapsing the group from the previous click keeps at most one group
                        // expanded through plain clicks.
                        if (mLastClickGroupPos != groupPosition) {
                            if (mExpandableList.isGroupExpanded(mLastClickGroupPos))
                                mExpandableList.collapseGroup(mLastClickGroupPos);
                        }
                        if (Build.VERSION.SDK_INT > 14) {
                            mExpandableList.expandGroup(groupPosition, true);
                        } else {
                            mExpandableList.expandGroup(groupPosition);
                            mExpandableList.setSelection(groupPosition);
                        }
                    }
                    mLastClickGroupPos = groupPosition;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a row without content, is swallowed, and the click still
            // counts as handled.
            e.printStackTrace();
        }
        // Returning true tells the list the click is handled, so expansion happens only through
        // the calls above.
        return true;
    }

    /**
     * Checks the task's current state before opening it. Status 4 reloads the list and shows the
     * expired toast. A network error other than 401 or 403 still opens the task. It depends on
     * mClickedTaskGroupId having been set by onGroupClick.
     */
    private void handleGroupClick(final String taskType, final int groupPosition) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null && response.optInt("status") == 4) {
                    onTaskRefresh();
                    GeneralTools.showToast(getActivity(), ralrano.core.R.string.test_task_expired);
                } else {
                    openGroupTask(taskType, groupPosition);
                }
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
                        return;
                    }
                }
                openGroupTask(taskType, groupPosition);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"
                + mClickedTaskGroupId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Mobile tasks pass the whole row, parsed with Gson into LearnRecordEntity.Results. Light apps
     * pass fields from content[0].content (name, url, share_able, id) plus content[0].id as the
     * chapter id. Any other type opens nothing.
     */
    private void openGroupTask(String taskType, final int groupPosition) {
        if ("mobiletask".equals(taskType)) {
            LearnRecordEntity.Results results = new Gson().fromJson(mTaskDatas.get(groupPosition).toString(), LearnRecordEntity.Results.class);
            Intent intent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
            intent.putExtra("mCanEdit", true);
            intent.putExtra("ratio_task_id", mClickedTaskGroupId);
            intent.putExtra("is_fire_task", mIsFireTask);
            intent.putExtra("results", results);
            startActivity(intent);
        } else if ("lightapp".equals(taskType)) {
            String name = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
            String url = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
            String userTaskId = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("id");
            boolean shareable = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
            String shareReportId = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
            Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
            intent.putExtra("html_fromlightapp", true);
            intent.putExtra("html_title", name);
            intent.putExtra("html_url", url);
            intent.putExtra("html_task_id", mClickedTaskGroupId);
            intent.putExtra("html_chapter_id", userTaskId);
            intent.putExtra("html_firetask", mIsFireTask);
            intent.putExtra("html_shareable", shareable);
            intent.putExtra("html_share_report_id", shareReportId);

            startActivity(intent);
        }
    }


    /**
     * Maps a dependency type to the label used in the alerts. Unknown types get the same course
     * label as "course".
     */
    private String getTipType(String type) {
        String rslt = "";
        if ("course".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        } else if ("exam".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_exams);
        } else if ("survey".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_surveys);
        } else if ("notice".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_title_bar_notices);
        } else if ("applysystem".equals(type)) {
            rslt = getString(ralrano.core.R.string.task_attend_bar_title);
        } else if ("livecourse".equals(type)) {
            rslt = getString(ralrano.core.R.string.course_video_bar_tilte);
        } else {
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        }

        return rslt;
    }

    /**
     * A one-button alert whose confirm button only closes it.
     */
    private void showAlertDialog(String msg) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msg);

        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);

        builder.create().show();
    }

    private void showAlertDialog(int msgId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msgId);

        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);

        builder.create().show();
    }

    /**
     * Runs after the user returns from a task screen, but only for a clicked task with plan_type
     * 10. Exam tasks are just refreshed. Other tasks PUT the submitted ratio first when a submit
     * was requested, otherwise they are refreshed directly.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mIsFireTask) {
            if (mIsExam) { // 考试任务执行刷新
                singleTaskRefresh(mClickedTaskGroupId, true);
            } else { // 非考试任务执行提交
                if (mShouldSubmit) {
                    // Any open dialog is closed before this one is shown. singleTaskRefresh closes
                    // it later on success.
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    mDialog.show();

                    Map<String, Object> params = new HashMap<String, Object>();
                    // The ratio is sent as a string under the key "ratio".
                    params.put("ratio", String.valueOf(mSubmitRatio));

                    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            singleTaskRefresh(mClickedTaskGroupId, true);

                            // A successful submit removes any ratio still pending in
                            // NetStateService for this id.
                            NetStateService.removePendingRatio(mSubmitId);
                        }
                    };

                    Response.ErrorListener error = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mDialog.dismiss();

                            // A failed submit hands the ratio to NetStateService as pending for
                            // this id.
                            NetStateService.putPendingRatio(mSubmitId, mSubmitRatio);
                        }
                    };

                    mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mSubmitId + "/",
                            params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
                } else {
                    singleTaskRefresh(mClickedTaskGroupId, true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Callbacks of cancelled requests may never run, so the flag and the pull spinner are
        // reset here. Without this, later loads would stay blocked.
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mRefreshExpandListView.onRefreshComplete();
    }

    @Override
    public void onDestroy() {
        listeners.removeAllListeners();

        // Rows are written before super.onDestroy, while the activity is still available to
        // ACache.get.
        cacheTaskDatas();

        super.onDestroy();
    }

    /**
     * An empty list writes nothing, so the previous cache entry for this user stays. The key is
     * the prefix plus the "ue_id" preference.
     */
    private void cacheTaskDatas() {
        if (mTaskDatas != null && mTaskDatas.size() > 0) {
            try {
                JSONArray jsonArr = new JSONArray();
                for (JSONObject jsonObj : mTaskDatas) {
                    jsonArr.put(jsonObj);
                }
                if (mCache == null) {
                    mCache = ACache.get(getActivity());
                }
                mCache.put(CACHE_KEY + Preferences.getString("ue_id", ""), jsonArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no entry or the read throws, and onActivityCreated then loads
     * with the wait dialog.
     */
    private JSONArray getCacheTaskDatas() {
        JSONArray rslt = null;
        try {
            if (mCache == null) {
                mCache = ACache.get(getActivity());
            }
            rslt = mCache.getAsJSONArray(CACHE_KEY + Preferences.getString("ue_id", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rslt;
    }

    @Override
    public void onClick(View v) {
        if (v == mTitleLeftBtn) {
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                ((MPSMainPager) getActivity()).showMenu();
            }
        } else if (v == mTitleBackBtn) {
            // Finishes the host activity with zoom-in and slide-right animations.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mTitleDropDownBtn) {
            // Opening dims the list to 0.03 alpha over 400 ms and points the arrow up; closing
            // restores full alpha over 200 ms. The category view is then toggled to match.
            if (!mIsShow) {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).
                        setDuration(400).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).
                        setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            mCategoryView.getViewShowOrMiss();
        } else if (v == mTitleRightBtn) {
            Intent intent = new Intent(getActivity(), MPSHistoryPager.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Public so the host can close the picker. It acts only while the picker is open.
     */
    public void getCategoryViewMiss() {
        if (mIsShow) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).
                    setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    /**
     * Public so the host can open the picker. It acts only while the picker is closed and after
     * onActivityCreated has finished.
     */
    public void getCategoryViewShow() {
        if (!mIsShow && mHasStart) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).
                    setDuration(400).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = true;
            mCategoryView.setListViewShow();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // The pull header shows the time of this refresh as an abbreviated date and time.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        for (int i = 0; i < mTaskDatas.size(); i++) {
            mExpandableList.collapseGroup(i);
        }

        // If a load is already running, the pull is ended at once instead of starting a second
        // request.
        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        } else {
            mRefreshExpandListView.onRefreshComplete();
        }

    }

    /**
     * Ignored while a load is running. The reload is silent, with no wait dialog.
     */
    @Override
    public void onTaskRefresh() {
        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        }
    }

    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }

    /**
     * Zero or a negative count hides the badge. Otherwise the badge is attached to the menu button
     * with the count.
     */
    private void setCountLabel(int totalCount) {
        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }

    /**
     * Returns the index of the first row whose "id" equals taskId, or -1 if there is none.
     */
    private int getPositionFromTaskId(String taskId) {
        int position = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                if (taskId.equals(id)) {
                    position = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Like getPositionFromTaskId, but it skips the clicked row, so a match on that row returns -1.
     */
    private int getPositionFromSectionId(String sectionId, int clickPosition) {
        int position = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                if (id.equals(sectionId) && i != clickPosition) {
                    position = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Scans every row's content items and matches content[j].content.id, not the row id. It
     * returns that item's ratio, or 0 when nothing matches, and onGroupClick treats 0 as
     * unfinished.
     */
    private int getTaskRatioFromSectionId(String sectionId) {
        int ratio = 0;
        try {

            for (int i = 0; i < mTaskDatas.size(); i++) {
                JSONArray jsonArr = mTaskDatas.get(i).optJSONArray("content");
                for (int j = 0; j < jsonArr.length(); j++) {
                    String id = jsonArr.optJSONObject(j).optJSONObject("content").optString("id");
                    if (sectionId.equals(id)) {
                        ratio = jsonArr.optJSONObject(j).optInt("ratio");
                        return ratio;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ratio;
    }

    /**
     * Fetches one task and updates its row. The response is wrapped in a one-item page shape
     * (count 1, next "null") so the same converter as list loads can process it. If the task id is
     * not in the list, nothing is requested, mRefreshingTaskId is cleared at once and the wait
     * dialog is closed.
     */
    private void singleTaskRefresh(String taskId, final boolean hasFireEffect) {
        // Set before the lookup, so the id is visible to other classes while the request runs.
        mRefreshingTaskId = taskId;

        final int position = getPositionFromTaskId(taskId);
        if (position == -1) {
            mRefreshingTaskId = null;
            mDialog.dismiss();
            return;
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();

                if (response != null) {
                    Trace.i("mzw", "single task refresh == " + response);

                    JSONObject tmpObj = new JSONObject();
                    try {
                        tmpObj.put("count", 1);
                        tmpObj.put("next", "null");
                        tmpObj.put("previous", "null");
                        JSONArray jsonArr = new JSONArray();
                        jsonArr.put(response);
                        tmpObj.put("results", jsonArr);

                        JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);

                        if (jsonObj != null) {
                            JSONObject newJsonObj = jsonObj.optJSONArray("results").optJSONObject(0);

                            // A missing ratio counts as 0, so only status 3 or 4 removes such a
                            // row.
                            int ratio = newJsonObj.optInt("ratio", 0);
                            int status = newJsonObj.optInt("status");
                            // finished or expired tasks are removed from the list
                            if (ratio == 100 || status == 3 || status == 4) {
                                for (int i = 0; i < mTaskDatas.size(); i++) {
                                    mExpandableList.collapseGroup(i);
                                }

                                // With the effect, invalidateList(position) is called on the row
                                // and the row is removed 3000 ms later. The removal finds the row
                                // by object reference, because positions may shift during the
                                // delay. If a reload replaced the list in the meantime, indexOf
                                // returns -1 and nothing is removed.
                                if (hasFireEffect) {
                                    mListAdapter.invalidateList(position);
                                    final JSONObject removedObj = mTaskDatas.get(position);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int index = mTaskDatas.indexOf(removedObj);
                                            if (index != -1) {
                                                saveRemovedSectionIds(index);
                                                mTaskDatas.remove(index);
                                                mListAdapter.invalidateList();
                                            }
                                        }
                                    }, 3000);
                                } else {
                                    // Without the effect, as for onSingleTaskChanged, the row is
                                    // removed at once.
                                    saveRemovedSectionIds(position);
                                    mTaskDatas.remove(position);
                                    mListAdapter.invalidateList();
                                }

                            } else {
                                // A task that is still open has its row replaced in place by the
                                // converted object, keeping its position.
                                mTaskDatas.remove(position);
                                mTaskDatas.add(position, newJsonObj);
                                mListAdapter.invalidateList();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mRefreshingTaskId = null;
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshingTaskId = null;

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"
                + taskId + "/", AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Records the row's id before it is removed, so dependency checks in onGroupClick skip it from
     * then on.
     */
    private void saveRemovedSectionIds(int position) {
        try {
            /** 删除的标记是元素的id */
            String taskId = mTaskDatas.get(position).optString("id");
            mDeleteTaskIds.add(taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proxy event path: the single refresh removes finished rows without the delayed effect.
     */
    @Override
    public void onSingleTaskChanged(String taskId) {
        singleTaskRefresh(taskId, false);
    }

    /**
     * Stores what onResume will send or refresh. A later group click resets everything except
     * mIsExam's new value.
     */
    @Override
    public void onSingleTaskConfigChanged(boolean isExam, boolean submit, int ratio, String submitId) {
        mIsExam = isExam;
        mShouldSubmit = submit;
        mSubmitRatio = ratio;
        mSubmitId = submitId;
    }

    /**
     * For two packages, the dropdown is opened as if its button had been tapped.
     */
    public void performClick() {
        if ((AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage()) //展开分类
                || AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) && mTitleDropDownBtn != null) {
            mTitleDropDownBtn.performClick();
        }
    }

    /**
     * Resets to the "all" category id and reloads page one without a dialog, even if a load is
     * running. The picker is then emptied, including the synthetic entry from initViews, and
     * refilled with server categories only.
     */
    @Override
    public void onEncampmentChanged() {
        currentCategoryId = "";
        mTitleDropDownBtn.setText(getString(ralrano.core.R.string.task_title));

        getTaskDatas(currentCategoryId, false);

        mCategoryDatas.clear();
        mCategoryView.notifyDataSetChanged();

        getCategoryDatas();
    }
}
