/*
 * Shows a paged, pull-to-refresh list of organization member accounts from the account search
 * endpoint, in either a browse mode (open a member's detail, add members through a chooser dialog)
 * or a selection mode (tick members or select all, then hand the choice back to the host
 * activity). First pages and refreshes go through getListDatas, further pages through
 * loadMoreDatas with the server's next link, and both feed dealWithHttpResponse, which replaces or
 * appends rows in mListDatas, the list the adapter displays. Filter state and the group exclusion
 * shape each first-page URL, and mIsLoading keeps scroll-triggered page loads from overlapping.
 * Arguments are read in onCreate, and onActivityCreated then builds the views and starts the first
 * load.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperUserMemberListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SuperUserAddDialog;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SuperUserMemberFragment
 * @Description: 超管帐号系统成员fragment
 */
public class SuperUserMemberFragment extends Fragment implements View.OnClickListener {
    /**
     * 选择好友界面
     */
    private static final int SELECTED_REQUEST = 1;
    /**
     * 删除成员
     */
    private static final int DELETE_MEMBER = 2;
    /**
     * 邀请成员
     */
    private static final int INVITE_MEMBER = 3;
    /**
     * 从通讯录中添加新成员
     */
    private static final int INVITE_MEMBER_FROM_CONTACTS = 4;
    /**
     * 过滤code
     */
    public static final int FILTER_CODE = 0;
    /**
     * TAG
     */
    public static final String TAG = SuperUserMemberFragment.class.getSimpleName();
    /**
     * 搜索
     */
    private LinearLayout mSearchBtn;
    /**
     * 过滤
     */
    private LinearLayout mFilterBtn;
    /**
     * 添加成员
     */
    private LinearLayout mAddBtn;
    /**
     * 刷新列表
     */
    private PullToRefreshListView mPullRefreshView;
    /**
     * 空列表提示
     */
    private TextView mEmptyTv;
    /**
     * 获取成员总数量 textView
     */
    private TextView mMemberCountText;
    /**
     * 列表适配器
     */
    private SuperUserMemberListAdapter mListAdapter;
    /**
     * data
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * volley 请求handler
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * 加载diaog
     */
    private MPSWaitDialog mDialog;
    /**
     * 是否正在加载数据
     */
    private boolean mIsLoading;
    /**
     * 加载更多视图
     */
    private LinearLayout mMoreView;
    /**
     * 下一页地址
     */
    private String mNextPageUrl;
    /**
     * 添加方式中转
     */
    private SuperUserAddDialog mUsersAddView;
    /**
     * 成员选择 add_member
     */
    private LinearLayout mCheckBtn;
    /**
     * 成员选择图片 add_member
     */
    private ImageView mCheckImg;
    /**
     * 文字 add_member
     */
    private TextView mCheckText;
    /**
     * 是否进入成员选择
     */
    private boolean mIsMemberSelect;
    /**
     * filterParam
     */
    private String mFilterParams = null;
    /**
     * 总成员数
     */
    private int mTotalMemberCount;

    /**
     * 是否全选状态
     */
    private boolean mIsSelectAllMode;
    /**
     * 完成选择
     */
    private Button mCheckCompleteBtn;
    /**
     * 底部
     */
    private RelativeLayout mCheckBottomLayout;
    /**
     * 成员选择数量
     */
    private TextView mCheckCountTv;
    /**
     * 选中的成员数
     */
    private int mSelectedMemberCount;
    /**
     * 选中的组数
     */
    private int mSelectedGroupCount;

    /**
     * filterString code
     */
    private String mFilterString = null;
    /**
     * 过滤groupid
     */
    private int mFilterGroupId;
    /**
     * group主动过滤
     */
    private boolean isGroupFilter = false;
    /**
     * shouldShowGroussize
     */
    private boolean isShowGroupSelectedSize = true;

    /**
     * http请求链接
     */
    private String mCurrentRequestUrl = null;

    /**
     * Holds the member count last passed to showSelectedCount, which in select-all mode is the
     * server's total rather than the number of ticked rows.
     */
    public int getSelectedMemberCount() {
        return mSelectedMemberCount;
    }

    /**
     * 设置选中成员组
     * @param count
     */
    public void setSelectGroupCount(int count) {
        // The group count is stored so later member-count updates (row taps, select all, search
        // results) can redisplay it unchanged; showSelectedCount itself only stores the member
        // count.
        mSelectedGroupCount = count;
        showSelectedCount(mSelectedMemberCount, mSelectedGroupCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragment 静态通讯
        Bundle args = getArguments();
        // Without arguments the fragment stays in browse mode with no group exclusion, because
        // every flag keeps its field default.
        if (args != null) {
            mIsMemberSelect = args.getBoolean("user_select_flag", false);
            mIsSelectAllMode = args.getBoolean("is_select_all_mode", false);
            // getInt yields 0 when the key is absent, so only a positive id switches on the group
            // exclusion below.
            mFilterGroupId = args.getInt("filter_group_id");
            // Passing false for edit_group_flag drops the group figure from the selection summary,
            // as showSelectedCount shows.
            isShowGroupSelectedSize = args.getBoolean("edit_group_flag", true);
            if (mFilterGroupId > 0) {
                // 确定为主动过滤某个掉群组
                isGroupFilter = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root does not take layout parameters
        // from the container.
        return inflater.inflate(R.layout.v4_super_user_member_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and the wait dialog must exist before the first request, because getListDatas
        // shows mDialog and the callbacks update the list views.
        initViews();
        // The first load shows the blocking dialog; the empty s= value means no filter, and when a
        // group exclusion is active getListDatas swaps this URL for one carrying exclude_group.
        getListDatas(true, AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=");
    }

    @Override
    public void onPause() {
        super.onPause();
        // request cancel
        mRequestHelper.cancelRequest();
        mIsLoading = false;
        mMoreView.setVisibility(View.GONE);
    }

    /**
     * initViews
     * @return void
     */
    private void initViews() {
        // request
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // dialog
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            // Cancelling the wait dialog also cancels the pending request, so no callback arrives
            // afterwards and the list keeps its current rows.
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        // getView() is only non-null after onCreateView, which is why these lookups run from
        // onActivityCreated.
        mSearchBtn = (LinearLayout) getView().findViewById(R.id.super_user_member_search_layout);
        mFilterBtn = (LinearLayout) getView().findViewById(R.id.super_user_member_filter_layout);
        mAddBtn = (LinearLayout) getView().findViewById(R.id.super_user_member_add_layout);
        mMemberCountText = (TextView) getView().findViewById(R.id.super_user_member_count_tv);
        mCheckBtn = (LinearLayout) getView().findViewById(R.id.super_user_member_select_layout);
        mCheckImg = (ImageView) getView().findViewById(R.id.member_select_check_img);
        mCheckText = (TextView) getView().findViewById(R.id.member_select_check_text);
        mCheckBottomLayout = (RelativeLayout) getView().findViewById(R.id.member_select_result_layout);
        mCheckCompleteBtn = (Button) getView().findViewById(R.id.member_select_complete_btn);
        mCheckCountTv = (TextView) getView().findViewById(R.id.member_select_count_tv);
        // 初始化
        if (mIsMemberSelect) {
            // Selection mode swaps the add button for the select-all toggle and shows the bottom
            // bar; the counter starts at 0 and 0 and may be replaced below from the host's
            // existing members.
            mAddBtn.setVisibility(View.GONE);
            mCheckBtn.setVisibility(View.VISIBLE);
            mCheckBottomLayout.setVisibility(View.VISIBLE);
            showSelectedCount(0, 0);
        } else {
            mAddBtn.setVisibility(View.VISIBLE);
            mCheckBtn.setVisibility(View.GONE);
            mCheckBottomLayout.setVisibility(View.GONE);
        }
        // add listener
        mSearchBtn.setOnClickListener(this);
        mFilterBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mCheckBtn.setOnClickListener(this);
        mCheckCompleteBtn.setOnClickListener(this);
        // footer view
        mMoreView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        // The footer starts invisible, keeping its space, and is switched to VISIBLE or GONE by
        // the paging and pause code.
        mMoreView.setVisibility(View.INVISIBLE);
        // list
        mEmptyTv = (TextView) getView().findViewById(R.id.empty_tv);
        mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.super_user_member_refresh_list);
        // The footer is added as not selectable, so a tap on it is not delivered as a row click.
        mPullRefreshView.getRefreshableView().addFooterView(mMoreView, null, false);
        // listadapter
        if (mIsSelectAllMode) {
            // In select-all mode the adapter gets the mode flag instead of a preselected member
            // list.
            mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, mIsSelectAllMode);
        } else {
            // When the host is SuperCreateAddMemberPager, its member list is handed to the adapter
            // so earlier choices show as ticked, and the counter is rebuilt from it: type 0
            // entries count as members, type 1 as groups. For example, three type 0 entries and
            // one type 1 entry display 3 and 1.
            if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                // 设置选择
                List<SuperMemberEntity> members = ((SuperCreateAddMemberPager) getActivity()).getMembers();
                mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, members);
                int memberCount = 0;
                int groupCount = 0;
                for (SuperMemberEntity superMemberEntity : members) {
                    if (superMemberEntity.getMemberType() == 0) {
                        memberCount++;
                    }
                    if (superMemberEntity.getMemberType() == 1) {
                        groupCount++;
                    }
                }
                showSelectedCount(memberCount, groupCount);
            } else {
                // Other hosts supply no preselected members.
                mListAdapter = new SuperUserMemberListAdapter(getActivity(), mListDatas, mIsMemberSelect, null);
            }
        }
        mPullRefreshView.setAdapter(mListAdapter);
        mPullRefreshView.setEmptyView(mEmptyTv);
        // setEmptyView would show the empty text at once while the list is still empty; hiding it
        // here keeps it hidden until setFailedEmptyView reveals it with a message.
        mEmptyTv.setVisibility(View.GONE);
        // listener
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // check loading status
                if (!mIsLoading) {
                    // The pull header's label is set to the current date and time in abbreviated
                    // form.
                    String refreshTime = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(refreshTime);
                    String httpUrl;
                    // The refresh URL keeps any active filter; a group exclusion is added later,
                    // inside getListDatas.
                    if (mFilterParams == null) {
                        httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=";
                    } else {
                        // 有过滤参数
                        httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams;
                    }
                    // No wait dialog on refresh, since the pull header already shows progress.
                    getListDatas(false, httpUrl);
                } else {
                    // While a page load is running the refresh is ended at once, so the header
                    // does not stay stuck in its refreshing state.
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging stops when the next link is empty or reads as the literal text null, the
                // form a JSON null link takes through optString.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mMoreView.setVisibility(View.GONE);
                } else {
                    if (!mIsLoading) {
                        // The flag is set before the request so repeated last-item callbacks
                        // during one scroll start only one page load; it is cleared by the
                        // loadMoreDatas callbacks or by onPause.
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }
            }
        });
        // add user
        mUsersAddView = new SuperUserAddDialog(getActivity(), new SuperUserAddDialog.OnItemSelectedListener() {
            @Override
            public void addFromContact() {
                // 通讯录添加
                Intent intent = new Intent(getActivity(), SuperNewSMSInvitePager.class);
                // The contact picker's result comes back as INVITE_MEMBER_FROM_CONTACTS and is
                // chained into the add-member page in onActivityResult.
                startActivityForResult(intent, INVITE_MEMBER_FROM_CONTACTS);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }

            @Override
            public void addOther() {
                // 手机添加
                Intent intent = new Intent(getActivity(), SuperUserNewAddMemberPager.class);
                // Returning RESULT_OK from the add-member page reloads the list with the last
                // request URL.
                startActivityForResult(intent, INVITE_MEMBER);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });

        // listener
        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                // 判断mode
                if (mIsMemberSelect) {
                    try {
                        // While the adapter is in select-all mode, taps on single rows change
                        // nothing.
                        boolean allMode = mListAdapter.getSelectAllMode();
                        // 判断当前模式
                        if (!allMode) {
                            String userId = jsonObj.optString("id");
                            // clickPosition toggles the row; the state read right after tells
                            // which way to sync the host: a selected row is added as a type 0
                            // entity carrying the row's full JSON, a deselected one is removed by
                            // type 0 and id.
                            mListAdapter.clickPosition(userId, jsonObj);
                            // 判断目前是否在选中状态
                            boolean isSelected = mListAdapter.isSelectedAtPosition(userId);
                            if (isSelected) {
                                // 只有选中的时候添加
                                SuperMemberEntity entity = new SuperMemberEntity();
                                entity.setMemberType(0);
                                entity.setMemberId(userId);
                                entity.setMemberJson(jsonObj.toString());
                                if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                                    ((SuperCreateAddMemberPager) getActivity()).addMember(entity);
                                }
                            } else {
                                // 移除
                                if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                                    ((SuperCreateAddMemberPager) getActivity()).removeMember(0, userId);
                                }
                            }
                            // The count comes from the adapter so it matches the ticks on screen,
                            // while the stored group count is kept.
                            int memberCount = mListAdapter.getSelectCount();
                            showSelectedCount(memberCount, mSelectedGroupCount);
                        }
                    } catch (Exception e) {
                        // Any exception is only printed, and the tap is otherwise dropped.
                        e.printStackTrace();
                    }
                } else {
                    // In browse mode the detail page opens only when the stored permission flag is
                    // set; a RESULT_OK from it, under DELETE_MEMBER, reloads the list.
                    if (Preferences.getBoolean("check_member_permisson", false)) {
                        // 详细详情
                        Intent intent = new Intent(getActivity(), SuperNewUserMemberDetailPager.class);
                        intent.putExtra("data", jsonObj.toString()); // 添加传递参数
                        startActivityForResult(intent, DELETE_MEMBER);
                        getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    } else {
                        Toast.makeText(getActivity(), ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * showSelectedCount
     * @param memberCount  memberCount
     * @param groupCount   groupCount
     * @return void
     */
    private void showSelectedCount(int memberCount, int groupCount) {
        // Only the member count is remembered here; the caller keeps the group count in
        // mSelectedGroupCount where needed.
        mSelectedMemberCount = memberCount;
        // 动态显示选择成员选择及组的数量
        if (isGroupFilter || !isShowGroupSelectedSize) { // 主动过滤成员
            mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_member_select_count, memberCount));
        } else {
            mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_select_double_count, memberCount, groupCount));
        }
    }

    /**
     * 获得初始化列表
     */
    private void getListDatas(boolean showDialog, String httpUrl) {
        // Any visible dialog is closed first, so a silent refresh never leaves an earlier dialog
        // open.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (showDialog) {
            mDialog.show();
        }
        // volley callback
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // The same method serves dialog loads and pull refreshes, so both callbacks end
                // the dialog and the pull header.
                mPullRefreshView.onRefreshComplete();
                dealWithHttpResponse(response, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                // A failure message is shown only when nothing is listed; rows already on screen
                // stay put on error.
                if (mListDatas.size() == 0) {
                    setFailedEmptyView(false);
                }
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 answer means the login is no longer accepted, and a shared
                    // alert is shown for it.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // A group exclusion replaces whatever URL was passed in. For example, with group 42 and no
        // filter the request becomes host +
        // user/account/search/?count=15&org=1&role=1&exclude_group=42, without an s parameter.
        if (isGroupFilter) { // 主动过滤
            if (mFilterParams == null) { // 无过滤条件
                httpUrl = AppConfig.getHost() + "user/account/search/?count=15&org=1&role=1" + "&exclude_group=" + mFilterGroupId;
            } else { // 有过滤条件
                httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams + "&exclude_group=" + mFilterGroupId;
            }
        }
        // Remembered so the detail and invite pages can trigger a reload with the same query when
        // they return RESULT_OK.
        mCurrentRequestUrl = httpUrl;
        // jsonobject request
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 加载更多list data
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The flag and footer are reset on both paths, which allows the next last-item
                // callback to fetch another page.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                // Passing true appends the page to the rows already listed.
                dealWithHttpResponse(response, true);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
        // The next link from the last response is used as given; onLastItemVisible has already
        // checked that it is not empty.
        mRequestHelper.getJSONObject4Get(mNextPageUrl, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 
     * @Title: dealWithHttpResponse
     * @Description: 处理结果
     * @param response
     * @param isMore
     * @return void
     */
    private void dealWithHttpResponse(JSONObject response, boolean isMore) {
        if (response != null) {
            // The next link is overwritten by every response, so after a refresh paging restarts
            // from that query's second page.
            mNextPageUrl = response.optString("next");
            // count is the total across all pages, not the rows in this page; for example 40
            // members arrive in pages of 15.
            mTotalMemberCount = response.optInt("count");
            // Only first pages and refreshes drop the old rows; load-more responses keep them.
            if (!isMore) {
                // remove old
                mListDatas.clear();
            }
            // 当前为全选状态
            if (mIsSelectAllMode) {
                mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                mCheckText.setText(getString(ralrano.core.R.string.super_user_select_revert));
                mCheckText.setTextColor(Color.parseColor("#e70834"));
                showSelectedCount(mTotalMemberCount, mSelectedGroupCount);
            }
            // Rows are pulled out of the response by the shared helper and appended to the list
            // the adapter reads.
            ArrayList<JSONObject> temp = GeneralTools.getResponseList(response, null);
            mListDatas.addAll(temp);
            // The empty message depends on the combined list, so an empty extra page leaves
            // earlier rows and hides no message.
            if (mListDatas.size() == 0) {
                setFailedEmptyView(true);
            }
        } else {
            // A null response counts as a failed load.
            setFailedEmptyView(false);
        }
        // 显示总数量
        mMemberCountText.setText(getString(ralrano.core.R.string.user_search_member_cout, mTotalMemberCount));
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * setFailedEmptyView
     * @param  isEmpty 是否为空
     * @return void
     */
    private void setFailedEmptyView(boolean isEmpty) {
        // With a filter active the filter-failed text wins. Without one, a group exclusion gets
        // its own text, and otherwise isEmpty chooses between the empty text and the load-failed
        // text.
        mEmptyTv.setVisibility(View.VISIBLE);
        if (mFilterParams == null) { // 无过滤
            if (isGroupFilter) {
                mEmptyTv.setText(ralrano.core.R.string.member_group_filter_failed);
            } else {
                if (isEmpty) {
                    mEmptyTv.setText(ralrano.core.R.string.member_load_empty);
                } else {
                    mEmptyTv.setText(ralrano.core.R.string.member_load_failed);
                }
            }
        } else {
            mEmptyTv.setText(ralrano.core.R.string.member_filter_failed);
        }
    }

    /**
     * 根据过滤参数重新获取列表，参数为空时去掉过滤
     */
    public void filterRefreshList(String filterParams) {
        // The raw filter string is kept for the completion result in select-all mode.
        mFilterString = filterParams;
        // A null argument clears the filter and reloads the unfiltered first page.
        if (filterParams == null) {
            // 过滤方式变更
            mFilterParams = null;
            String httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=";
            getListDatas(true, httpUrl);
        } else {
            // 过滤方式变更
            try {
                JSONObject json = new JSONObject(filterParams);
                // The JSON is parsed and re-serialized, then URL-encoded as UTF-8 so it can sit in
                // the s query parameter.
                mFilterParams = URLEncoder.encode(json.toString(), "UTF-8");
            } catch (Exception e) {
                // On a parse failure mFilterParams keeps its earlier value, which the URL below
                // then uses.
                e.printStackTrace();
            }
            String httpUrl = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + mFilterParams;
            getListDatas(true, httpUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECTED_REQUEST:
                // The search page returns the complete selection, which replaces the adapter's ids
                // and JSONs rather than merging with them.
                if (data != null) {
                    // 解析数据
                    ArrayList<String> hasSearch = data.getStringArrayListExtra("selected_ids");
                    ArrayList<String> hasSearchJsonList = data.getStringArrayListExtra("selected_jsons");
                    // 更新当前界面数据
                    mListAdapter.getmSelectedItems().clear();
                    mListAdapter.getmSelectedItems().addAll(hasSearch);

                    mListAdapter.getmSelectedJsons().clear();
                    ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
                    for (String string : hasSearchJsonList) {
                        try {
                            // Strings that fail to parse are skipped silently, so jsonList can
                            // hold fewer items than the id list.
                            jsonList.add(new JSONObject(string));
                        } catch (JSONException e) {
                        }
                    }
                    mListAdapter.getmSelectedJsons().addAll(jsonList);

                    // 更新设置listview
                    mListAdapter.notifyDataSetChanged();
                    // 重新设置当前选择显示
                    int selectCount = mListAdapter.getSelectCount();
                    showSelectedCount(selectCount, mSelectedGroupCount);
                    // 添加成员
                    ArrayList<SuperMemberEntity> temp = (ArrayList<SuperMemberEntity>) ((SuperCreateAddMemberPager) getActivity())
                            .getMembers();
                    // The host's member list is edited in place: every type 0 entry is removed and
                    // group entries stay, then one entry per returned id is added back.
                    ArrayList<SuperMemberEntity> removeTemp = new ArrayList<SuperMemberEntity>();
                    for (SuperMemberEntity superMemberEntity : temp) {
                        if (superMemberEntity.getMemberType() == 0) { // 成员
                            removeTemp.add(superMemberEntity);
                        }
                    }
                    temp.removeAll(removeTemp);// 删除选择的成员
                    // 添加新选择的成员
                    for (int i = 0; i < hasSearch.size(); i++) {
                        SuperMemberEntity entity = new SuperMemberEntity();
                        entity.setMemberType(0);
                        entity.setMemberId(hasSearch.get(i));
                        JSONObject json = mListAdapter.getmSelectedJsons().get(i);
                        entity.setMemberJson(json.toString());
                        if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                            ((SuperCreateAddMemberPager) getActivity()).addMember(entity);
                        }
                    }
                }
                break;
            case DELETE_MEMBER:
                if (resultCode == Activity.RESULT_OK) {
                    // 同步执行网络请求
                    getListDatas(false, mCurrentRequestUrl);
                }
                break;
            case INVITE_MEMBER:
                if (resultCode == Activity.RESULT_OK) {
                    // 同步执行网络请求
                    getListDatas(false, mCurrentRequestUrl);
                }
                break;
            case INVITE_MEMBER_FROM_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    // 通讯录选择
                    Intent intent = new Intent(getActivity(), SuperUserNewAddMemberPager.class);
                    // The chosen contact's phone and name are passed on to the add-member page
                    // under INVITE_MEMBER, so finishing that page reloads the list.
                    String phone = data.getStringExtra("phone");
                    String name = data.getStringExtra("name");
                    intent.putExtra("phone", phone);
                    intent.putExtra("name", name);
                    startActivityForResult(intent, INVITE_MEMBER);
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == mSearchBtn) {
            // 进入选择
            Intent intent = new Intent(getActivity(), SuperUserSearchPager.class);
            // The search page gets the mode, the current ids and their JSONs, and returns the
            // updated selection to SELECTED_REQUEST; the extra key selecte_mode has to match the
            // one its reader uses.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 是否为成员选择状态
            intent.putExtra("selecte_mode", mIsMemberSelect);
            // 传递成员选择数据id
            intent.putStringArrayListExtra("selected_ids", mListAdapter.getmSelectedItems());
            // 传递成员选择json值
            ArrayList<String> jsonList = new ArrayList<String>();
            for (int i = 0; i < mListAdapter.getmSelectedJsons().size(); i++) {
                jsonList.add(mListAdapter.getmSelectedJsons().get(i).toString());
            }
            intent.putStringArrayListExtra("selected_jsons", jsonList);
            // 传递过滤
            if (isGroupFilter) {
                // The group exclusion is forwarded so search results also leave out that group's
                // members.
                intent.putExtra("filter_group_id", mFilterGroupId);
            }
            startActivityForResult(intent, SELECTED_REQUEST);
            getActivity().overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mFilterBtn) {
            // 进入过滤
            if (getActivity() != null) {
                // Filtering is done on another tab: index 1 of the user fragment inside
                // MPSSuperPager, or of SuperCreateAddMemberPager itself.
                if (getActivity() instanceof MPSSuperPager) {
                    MPSSuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                    if (frg != null) {
                        frg.switchToFragment(1);
                    }
                } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                    ((SuperCreateAddMemberPager) getActivity()).switchToFragment(1);
                }
            }
        } else if (v == mAddBtn) {
            // 弹出添加方式
            mUsersAddView.show();
        } else if (v == mCheckBtn) {
            // The toggle needs at least one loaded row and shows a toast otherwise.
            if (mListDatas == null || mListDatas.size() == 0) {
                GeneralTools.showToast(getActivity(), "无成员信息");
            } else {
                // 选择全选或全不选
                boolean mode = mListAdapter.getSelectAllMode();
                // The adapter's mode is flipped first, and the branch follows the old value:
                // leaving select-all clears the count and removes all type 0 entries from the
                // host, while entering it leaves the host list alone.
                mListAdapter.setSelectAllMode(!mode);
                if (mode) { // 恢复反选
                    mIsSelectAllMode = false;
                    mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
                    mCheckText.setText(getString(ralrano.core.R.string.super_user_select_all));
                    mCheckText.setTextColor(Color.parseColor("#313131"));
                    showSelectedCount(0, mSelectedGroupCount);
                    if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                        ((SuperCreateAddMemberPager) getActivity()).removeAllMembers(0);
                    }
                } else {// 全选
                    mIsSelectAllMode = true;
                    mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
                    mCheckText.setText(getString(ralrano.core.R.string.super_user_select_revert));
                    mCheckText.setTextColor(Color.parseColor("#e70834"));
                    // Selecting all shows the server total, not just the loaded rows; with 40
                    // members and 15 loaded the summary reads 40.
                    showSelectedCount(mTotalMemberCount, mSelectedGroupCount);
                }
            }
        } else if (v == mCheckCompleteBtn) {
            List<SuperMemberEntity> members = null;
            // A result is set only when the host is SuperCreateAddMemberPager; the activity is
            // finished either way.
            if (getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
                members = ((SuperCreateAddMemberPager) getActivity()).getMembers();
            }
            if (members != null) {
                Intent intent = new Intent();
                // 确定成员选择成功
                if (mIsSelectAllMode) {
                    if (mFilterString != null) {
                        intent.putExtra("select_all_mode_filter", mFilterString);
                    }
                    intent.putExtra("is_select_all_mode", mIsSelectAllMode);
                    intent.putExtra("select_all_mode_count", mTotalMemberCount);
                }
                // 传递数据
                intent.putParcelableArrayListExtra("selected_members", (ArrayList<SuperMemberEntity>) members);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }
}
