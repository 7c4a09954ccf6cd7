/*
 * Shows the learner's finished tasks in a pull-to-refresh expandable list. The list can be
 * filtered by a category chosen from a drop-down TaskCategoryView, or switched to a favorites list
 * read from the local database. On start, initViews wires the title bar, the category panel and
 * the list, then shows a cached first page and refreshes it from the server. getHistoryDatas
 * replaces the rows in mHistoryDatas, and scrolling to the bottom makes loadMoreDatas append the
 * page at mNextUrl. The adapter is bound to that same list, so every change is made in place and
 * followed by a notify. Several steps branch on AppConfig.getPackage().
 */
package com.ralrano.model.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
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
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click, scroll, group-click and pull-to-refresh listener, and it
 * receives count, favorite and encampment events through the static proxy below.
 */
@SuppressLint("NewApi")
public class MPSHistoryFragment extends Fragment implements View.OnClickListener, OnCountChangeListener, AbsListView.OnScrollListener,
                                           ExpandableListView.OnGroupClickListener, OnFavoriteCountChangeListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, OnEncampmentChangedListener {
    public static final String TAG = MPSHistoryFragment.class.getSimpleName();

    /**
     * Shared by every instance; initViews adds this fragment to it, and onDestroy calls
     * removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class, OnFavoriteCountChangeListener.class, OnEncampmentChangedListener.class);

    private MPSWaitDialog mDialog;
    private ImageView mTitleLeftBtn;
    private RelativeLayout mTitleLeftLayout;
    private TextView mTitleRightBtn;
    private TextView mTitleDropDownBtn;
    private TextView mTitleLeftCount;
    private TaskCategoryView mCategoryView;
    private LinearLayout mContain_layout;
    /**
     * True while the category drop-down is open; onClick, the category selection callback,
     * getCategoryViewMiss and getCategoryViewShow keep it in step with the arrow icon and the list
     * fade.
     */
    private boolean mIsShow;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;
    private MPSHistoryExpandableListAdapter mListAdapter;
    /**
     * Full URL of the next page from the last response; an empty value or the literal text "null"
     * means there are no more pages, as checked in onScrollStateChanged.
     */
    private String mNextUrl;

    private View mMoreView;
    /**
     * Set before loadMoreDatas starts and cleared in both of its callbacks, so a second idle
     * scroll cannot start an overlapping page request.
     */
    private boolean mIsLoading;
    private boolean mLastItemVisible;
    
    /**
     * Set only at the end of onActivityCreated; getCategoryViewShow does nothing until then
     * because the views it animates are not bound yet.
     */
    private boolean mHasStart;
    
    private VolleyRequestHelper mRequestHelper;
    private ImageView mTitleBackBtn;
    /**
     * Group last expanded or collapsed by a click, so expanding a different group first collapses
     * this one; it starts at 0.
     */
    private int mLastClickGroupPos;
 
    /**
     * Prefix of the cache key. The "ue_id" stored at the moment of each use is appended to it.
     */
    private static final String CACHE_KEY = "gk_record_cache_";
    private ACache mCache = null;
    /**
     * Empty string means all categories: it becomes an empty cat_id in the request, and
     * cacheTaskDatas only writes the cache while it is empty.
     */
    private String mCurrentCategoryId = "";
    private List<JSONObject> mCategoryDatas;
    /**
     * This one list instance is handed to the adapter and is only cleared and refilled, never
     * reassigned, so the adapter always sees the current rows.
     */
    private List<JSONObject> mHistoryDatas = new ArrayList<JSONObject>();
    /**
     * True while favorites are shown; in that mode scrolling does not load more, pull-to-refresh
     * does not fetch, and onDestroy does not cache.
     */
    private boolean isMyFavorite = false;

    /**
     * Read from the "switch_from_task" argument; when true the title bar shows a back button
     * instead of the menu button and count badge.
     */
    private boolean mFromTaskSwitch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache must exist before onActivityCreated reads the stored first page.
        mCache = ACache.get(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            mFromTaskSwitch = args.getBoolean("switch_from_task", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews later finds every view through getView(), which returns this inflated layout.
        return inflater.inflate(R.layout.v4_history_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: invalidateListView needs mExpandableList and getHistoryDatas needs
        // mDialog and mRequestHelper.
        initViews();
        //该包不读取缓存，也不在此加载列表
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            // With a cached array the rows show at once and the refresh runs without the wait
            // dialog; with none, the dialog is shown while the first page loads.
            JSONArray jsonArr = getCacheTaskDatas();
            if (jsonArr != null) {
                for (int i=0; i<jsonArr.length(); i++) {
                    mHistoryDatas.add(jsonArr.optJSONObject(i));
                }
                invalidateListView();
                //有缓存，后台加载
                getHistoryDatas(mCurrentCategoryId, false);
            } else {
                //无缓存，显示框
                getHistoryDatas(mCurrentCategoryId, true);
            }
        }
        // Marks the views as ready for getCategoryViewShow.
        mHasStart = true;
    }

    private void initViews() {
        listeners.addListener(this);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the requests made through this fragment's helper,
        // which was obtained with TAG.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }

        });
        mTitleLeftLayout = (RelativeLayout) getView().findViewById(R.id.titlebar_left_layout);
        mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleBackBtn = (ImageView) getView().findViewById(R.id.titlebar_back_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.title_right_btn);
        mTitleLeftCount = (TextView) getView().findViewById(R.id.titlebar_left_count);
        mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);
        mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        
        // Opened from a task switch, the fragment shows only a back button; otherwise it shows the
        // menu button with the unread count.
        if (mFromTaskSwitch) {
            mTitleBackBtn.setVisibility(View.VISIBLE);
            mTitleLeftLayout.setVisibility(View.GONE);
        } else {
            mTitleBackBtn.setVisibility(View.GONE);
            mTitleLeftLayout.setVisibility(View.VISIBLE);
            int totalCount = 0;
            // The count comes from an MPSMainPager host; any other host leaves it at 0, which
            // setCountLabel hides.
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                totalCount = ((MPSMainPager)getActivity()).getTotalCount();
            }
            setCountLabel(totalCount);
        }
        
        mCategoryDatas = new ArrayList<JSONObject>();
        // Synthetic "all" category whose id is an empty string, so selecting it sends an empty
        // cat_id; the title text is set inside the same try block.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
            if (AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            	mTitleDropDownBtn.setText("图书馆");
            } else if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                mTitleDropDownBtn.setText("历史消息");
            } else if (AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                mTitleDropDownBtn.setText("目录");
            } else if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
                mTitleDropDownBtn.setText("学习档案");
            } else {
                mTitleDropDownBtn.setText(ralrano.core.R.string.menu_record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        //这两个包的学习档案不添加"全部"
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE) && !AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            mCategoryDatas.add(jsonObj);
        }

        // The category view shares mCategoryDatas, so getCategoryDatas fills it and only needs to
        // notify. Selecting an item closes the drop-down, leaves favorites mode, collapses the
        // groups and loads that category with the dialog.
        mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=plan&count=1000", mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String categoryId, String categoryName) {
            	if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
            		mTitleDropDownBtn.setText(categoryName);
            	}
                // Fades the list back from 0.03 to full alpha while the drop-down closes, matching
                // the closing branch of onClick.
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1.0f).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
                mTitleRightBtn.setText(ralrano.core.R.string.my_favorite);
                isMyFavorite = false;
                
                // Groups are collapsed by position before the rows are replaced, so an expanded
                // state does not carry over to whatever new row lands at the same position.
                for(int i=0;i<mHistoryDatas.size();i++){
                	if(mExpandableList.isGroupExpanded(i)){
                		mExpandableList.collapseGroup(i);
                	}
                }
                
                mCurrentCategoryId = categoryId;
                getHistoryDatas(categoryId, true);
            }
        });
        mContain_layout.addView(mCategoryView);
        // Called after the category view is added, because the success handler notifies
        // mCategoryView and may call performClick.
        getCategoryDatas();

        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();
        // QHTF_PACKAGE gets no empty view, so an empty list there shows nothing in its place.
        if (!AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
            mExpandableList.setEmptyView(mEmptyRootView);
        }
        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);
        // The load-more footer starts hidden and is added as a non-selectable footer before any
        // adapter is set, which ListView needs on older platform versions.
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        mExpandableList.addFooterView(mMoreView, null, false);
    }

    /**
     * Loads the first page (status 2, eight rows, newest update first) for a category and replaces
     * the rows. showDialog is false for background refreshes. Any open dialog is dismissed first
     * so that show is not stacked.
     */
    private void getHistoryDatas(String categoryId, final boolean showDialog) {
        if (mDialog.isShowing()) mDialog.dismiss();
        if (showDialog) mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result from the converter is handled like a failed load: the old rows
                // stay and only the empty-view text changes.
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                mRefreshExpandListView.onRefreshComplete();
                if (jsonObj != null) {
                    mNextUrl = jsonObj.optString("next");
                    // Rows are cleared only after a usable response. A count of 0 leaves the list
                    // empty, so the list's empty view appears with the "no history" text.
                    mHistoryDatas.clear();
                    if(jsonObj.optInt("count") == 0) {
                        setSuccessEmptyView();
                    } else {
                        JSONArray jsonArr = jsonObj.optJSONArray("results");
                        if (jsonArr != null) {
                            for (int i=0; i<jsonArr.length(); i++) {
                                mHistoryDatas.add(jsonArr.optJSONObject(i));
                            }
                        }
                    }
                } else {
                    setFailedEmptyView(false);
                }
                invalidateListView();
                mDialog.dismiss();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshExpandListView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // On 401 or 403 the token-expired alert is shown and the list and empty-view
                    // text are left as they were.
                    if (statusCode == 401 || statusCode == 403 ) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }

                setFailedEmptyView(false);
                invalidateListView();
            }
        };
        // With the "all" category the query ends in "cat_id=" with no value.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id=" + categoryId, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * The first call creates the adapter over mHistoryDatas and attaches it; every later call only
     * notifies it, which works because the list instance never changes.
     */
    private void invalidateListView() {
        if (mListAdapter == null) {
            mListAdapter = new MPSHistoryExpandableListAdapter(getActivity(), mHistoryDatas, mRequestHelper);
            mExpandableList.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the page at mNextUrl to the existing rows and notifies the adapter only when a
     * results array came back. Both callbacks clear mIsLoading and hide the footer so the next
     * idle scroll can try again.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                if (jsonObj != null) {
                    // The next URL is updated before the rows are added; once it comes back empty
                    // or "null", scrolling stops requesting pages.
                    mNextUrl = jsonObj.optString("next");
                    JSONArray jsonArr = jsonObj.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i=0; i<jsonArr.length(); i++) {
                            mHistoryDatas.add(jsonArr.optJSONObject(i));
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403 ) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Fetches every plan category and appends it to mCategoryDatas after the entries already
     * there. For each top-level category with children it puts a synthetic "all" child first,
     * carrying the parent's id, type, parent and content_type, so picking it filters by the
     * parent. Example: parent id 5 with children [A, B] becomes [{id 5, "all"}, A, B].
     */
    private void getCategoryDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                	Log.v("tbp", "history category res:" + response);
                    JSONArray jsonArr = response.optJSONArray("results");
                    try {
                        if (jsonArr != null) {
                            for (int i=0; i<jsonArr.length(); i++) {
                                JSONObject jsonObj = jsonArr.optJSONObject(i);
                                if (jsonObj != null) {
                                    JSONArray childrenArray = jsonObj.optJSONArray("children");
                                    if(childrenArray != null) {
                                        JSONObject allJsonObject = new JSONObject();
                                        try {
                                            allJsonObject.put("id",jsonObj.optInt("id"));
                                            allJsonObject.put("type",jsonObj.optInt("type"));
                                            allJsonObject.put("parent",jsonObj.optInt("parent"));
                                            allJsonObject.put("content_type",jsonObj.optInt("content_type"));
                                            allJsonObject.put("name", getString(ralrano.core.R.string.task_all));

                                            JSONArray newChildrenArray = new JSONArray();
                                            newChildrenArray.put(allJsonObject);
                                            for(int j=0;j<childrenArray.length();j++){
                                                newChildrenArray.put(childrenArray.get(j));
                                            }
                                            jsonObj.put("children", newChildrenArray);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            //该包学习档案不显示"全部"和"其他"
                                if(AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE)) {
                                    if(!"全部".equals(jsonObj.optString("name")) && !"其他".equals(jsonObj.optString("name"))) {
                                        mCategoryDatas.add(jsonObj);
                                    }
                                }else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
                                	// 领导角色 学习档案展示所有一级学习档案分类；学员角色只展示本部门的学习档案分类
                                	if ("领导".equals(Preferences.getString("role_name", null))) {
                                		mCategoryDatas.add(jsonObj);
                                	} else {
										String myOrgName = Preferences.getString("org_name", "");
										String oneLevelOrgName = jsonObj.optString("name");
										if (myOrgName.equals(oneLevelOrgName)) {
											JSONArray childrens = jsonObj.optJSONArray("children");
											if (childrens != null && childrens.length() > 0) {
												// 将本部门二级分类全部显示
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
                            // Runs once after the whole array is processed; performClick then
                            // opens the drop-down automatically for the packages it checks.
                            mCategoryView.notifyDataSetChanged();
                            performClick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403 ) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/category/?content_type=plan&count=1000", AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Only the icon and text change; the list shows the empty view by itself whenever the adapter
     * has no rows.
     */
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            mEmptyViewDes.setText("你还没有已读的消息呦，去任务列表看看吧。");
        } else {
            mEmptyViewDes.setText(ralrano.core.R.string.history_task_empty);
        }
    }

    /**
     * isFavorite picks the "no favorites" text; false gives the network-error text used after
     * failed loads.
     */
    private void setFailedEmptyView(boolean isFavorite) {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        if (isFavorite) {
            mEmptyViewDes.setText(ralrano.core.R.string.history_favorite_empty);
        } else {
            mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
        }
    }

    /**
     * Acts only when scrolling stops with the last item visible and favorites are not shown. If a
     * next page exists and none is loading, the footer is shown and loadMoreDatas starts; with no
     * next page the footer is hidden.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 滚动
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (mLastItemVisible && !isMyFavorite) {
                    boolean hasMore = (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl));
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 5, 4 visible, 9 total gives 5 + 4 >= 9, so the end is reached; an
        // empty list (total 0) never counts as the end.
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    /**
     * Always returns true, so the list's own expand handling never runs and every click is handled
     * here. Invalid rows show an alert. Other rows branch on the type of the first content entry.
     * An exception, such as from a row without a content array, is caught and the click is still
     * consumed.
     */
    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
        try {
            boolean invalid = mHistoryDatas.get(groupPosition).optBoolean("invalid");
            if(invalid){
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.task_has_invalid);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                builder.create().show();
            }else{
                String taskType = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
                JSONObject json = mHistoryDatas.get(groupPosition);
                // A "depends" value of the text "null" is replaced by an empty array in the stored
                // row itself before Gson parses it into LearnRecordEntity.Results.
                String depends = json.optString("depends");
                if(depends.equals("null")){
                    json.put("depends", new JSONArray());
                }
                LearnRecordEntity.Results results = new Gson().fromJson(json.toString(), LearnRecordEntity.Results.class);
                // Mobile tasks open the detail page read-only, with the parsed results passed as
                // an extra.
                if ("mobiletask".equals(taskType)) {
                    Intent intent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
                    intent.putExtra("mCanEdit", false);
                    intent.putExtra("results", results);
                    startActivity(intent);
                } else if ("lightapp".equals(taskType)) {
                    String name = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
                    String htmlUrl = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
                    boolean shareable = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
                    String shareReportId = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
                    Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
                    intent.putExtra("html_title", name);
                    intent.putExtra("html_url", htmlUrl);
                    intent.putExtra("html_shareable", shareable);
                    intent.putExtra("html_share_report_id", shareReportId);
                    startActivity(intent);
                } else {
                    // Other types work as an accordion: a click collapses an open group, or
                    // collapses the previously clicked group before expanding this one.
                    boolean selfGroupExpanded = mExpandableList.isGroupExpanded(groupPosition);
                    if(selfGroupExpanded){
                        mExpandableList.collapseGroup(groupPosition);
                    }else{
                        if(mLastClickGroupPos != groupPosition){
                            boolean otherGroupExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
                            if(otherGroupExpanded){
                                mExpandableList.collapseGroup(mLastClickGroupPos);
                            }
                        }

                        // The animated two-argument expandGroup is used only above API 14;
                        // otherwise the group is expanded without animation and scrolled to with
                        // setSelection.
                        if(Build.VERSION.SDK_INT > 14 ){
                            mExpandableList.expandGroup(groupPosition, true);
                        }else{
                            mExpandableList.expandGroup(groupPosition);
                            mExpandableList.setSelection(groupPosition);
                        }
                    }

                    // Recorded after both collapse and expand, so the next click compares against
                    // this group.
                    mLastClickGroupPos = groupPosition;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the stored title bar views.
        if (v == mTitleLeftBtn) {
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                MPSMainPager mmp = (MPSMainPager) getActivity();
                mmp.showMenu();
            }
        } else if (v == mTitleBackBtn) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (v == mTitleDropDownBtn) {
            // Opening fades the list to 0.03 alpha over 400 ms with an up arrow; closing fades it
            // back over 200 ms with a down arrow. The category panel is then toggled to match.
            if (!mIsShow) {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1.0f, 0.03f).setDuration(400).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1.0f).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            mCategoryView.getViewShowOrMiss();
        } else if (v == mTitleRightBtn) {
            if (!isMyFavorite) {
                mHistoryDatas.clear();
                List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
                mHistoryDatas.addAll(list);
                if(list==null || list.size() == 0){
                    setFailedEmptyView(true);
                }
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                if (!AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
                	mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
                }
            } else {
            	if (!AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
            		mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
            	}
            	mCurrentCategoryId = "";
                JSONArray jsonArr = getCacheTaskDatas();
                if (jsonArr != null) {
                    mHistoryDatas.clear();
                    for (int i=0; i<jsonArr.length(); i++) {
                        mHistoryDatas.add(jsonArr.optJSONObject(i));
                    }
                    invalidateListView();
                    //有缓存，后台加载
                    getHistoryDatas(mCurrentCategoryId, false);
                } else {
                    //无缓存，显示框
                    getHistoryDatas(mCurrentCategoryId, true);
                }
            }
            // The label is set from the value before the flip: leaving favorites shows the
            // favorites label again, and entering shows the "all" label as the way back.
            mTitleRightBtn.setText(isMyFavorite ? ralrano.core.R.string.my_favorite : ralrano.core.R.string.title_bar_all);
            isMyFavorite = !isMyFavorite;
        }
    }

    @Override
    public void onDestroy() {
        // The rows are cached before super.onDestroy, while mHistoryDatas still holds them.
        listeners.removeAllListeners();
        cacheTaskDatas();
        super.onDestroy();
    }
    
    /**
     * Writes only a non-empty, unfiltered, non-favorites list, including any pages appended by
     * loadMoreDatas. The key is CACHE_KEY plus the stored ue_id, so each user reads back only
     * their own rows.
     */
    private void cacheTaskDatas() {
        if (mHistoryDatas != null && mHistoryDatas.size() > 0 && !isMyFavorite && "".equals(mCurrentCategoryId)) {
            JSONArray jsonArr = new JSONArray();
            for (JSONObject jsonObj : mHistoryDatas) {
                jsonArr.put(jsonObj);
            }
            mCache.put(CACHE_KEY + Preferences.getString("ue_id", ""), jsonArr);
        }
    }
    
    /**
     * Uses the same per-user key as cacheTaskDatas; callers treat null as no cached list.
     */
    private JSONArray getCacheTaskDatas() {
        return mCache.getAsJSONArray(CACHE_KEY + Preferences.getString("ue_id", ""));
    }
    
    /**
     * Stamps the pull header with the current date and time and collapses every group. Outside
     * favorites it reloads the current category without the dialog, and its callbacks end the
     * refresh; in favorites mode the refresh ends at once.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        for(int i=0;i<mHistoryDatas.size();i++){
            mExpandableList.collapseGroup(i);
        }
        if (!isMyFavorite) {
            getHistoryDatas(mCurrentCategoryId, false);
        } else {
            mRefreshExpandListView.onRefreshComplete();
        }
    }
    
    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }
    
    /**
     * Zero or negative hides the badge; for example 3 shows "3".
     */
    private void setCountLabel(int totalCount) {
        if (totalCount <= 0) {
            mTitleLeftCount.setVisibility(View.GONE);
        } else {
            mTitleLeftCount.setText("" + totalCount);
            mTitleLeftCount.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reloads the whole favorites list from the database, but only while favorites are being
     * shown.
     */
    @Override
    public void onFavoriteCountChanged(int count) {
        if (isMyFavorite) {
            mHistoryDatas.clear();
            List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
            mHistoryDatas.addAll(list);
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Closes the drop-down and hides the category list; it does nothing when the drop-down is
     * already closed.
     */
    public void getCategoryViewMiss() {
        if (mIsShow) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1.0f).setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }
    
    /**
     * Opens the drop-down and shows the category list, only when it is closed and
     * onActivityCreated has finished.
     */
    public void getCategoryViewShow() {
        if (!mIsShow && mHasStart) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1.0f, 0.03f).setDuration(400).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = true;
            mCategoryView.setListViewShow();
        }
        
    }


    /**
     * Clicks the drop-down button for WIWJ_PACKAGE and YIXIN_PACKAGE to open the category list;
     * the null check covers calls made before initViews has bound the button.
     */
    public void performClick() {
        if (AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
            if (mTitleDropDownBtn != null) {
                mTitleDropDownBtn.performClick();
            }
        }
    }

    /**
     * Resets to the "all" category, renames the title, reloads the history silently and refetches
     * the categories. For packages that hold the synthetic "all" entry at index 0, only that entry
     * is kept; for example [all, A, B] becomes [all] through subList(1, 3).clear(). Otherwise the
     * list is emptied before the new categories are appended.
     */
    @Override
    public void onEncampmentChanged() {
        mCurrentCategoryId = "";
        mTitleDropDownBtn.setText(getString(ralrano.core.R.string.silder_history));
        getHistoryDatas(mCurrentCategoryId, false);
        if (!AppConfig.getPackage().equals(AppConfig.YIXIN_PACKAGE) && !AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage()) && !mCategoryDatas.isEmpty()) {
            mCategoryDatas.subList(1, mCategoryDatas.size()).clear();
        } else {
            mCategoryDatas.clear();
        }
        mCategoryView.notifyDataSetChanged();
        getCategoryDatas();
    }
}
