/*
 * Shows two server-backed lists of JSON items in a fragment, one for the user's own entries (Mine)
 * and one for a general listing (Find), switched by a pair of toggle buttons. Each list is filled
 * by a GET through a shared VolleyRequestHelper: a full fetch replaces the list's contents, and a
 * load-more fetch of the saved "next" URL appends to them. Each list keeps its own next URL and
 * loading flag, and these decide when paging may start. In admin mode (the "is_admin" argument),
 * only the Find list is built and shown, and the title bar is hidden. The fragment also listens
 * for count and encampment events through a static proxy, updating a badge and reloading the
 * lists.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.ZhiliaoFindListAdapter;
import com.ralrano.adapters.ZhiliaoMineListAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnEncampmentChangedListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setup must follow the view's creation, because initComponents looks views up through getView().
 * In non-admin mode the host activity must be an MPSMainPager, since the code casts to it for the
 * total count and the menu.
 */
public class MPSZhiliaoFragment extends Fragment implements View.OnClickListener, OnCountChangeListener, OnEncampmentChangedListener{
	
	public static final String TAG = MPSZhiliaoFragment.class.getSimpleName();
	/**
	 * Shared by all instances; a fragment registers itself in initComponents and the proxy is
	 * emptied in onDestroy.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class, OnEncampmentChangedListener.class);
	
	private static final int MINE = 0;
	private static final int FIND = 1;
	
	/**
	 * Holds MINE or FIND and is set whenever a toggle becomes checked.
	 */
	private int mCurrentLabel = 0;
	/**
	 * Read once in onCreate; it decides which lists, empty views and reload paths exist for the
	 * fragment's whole life.
	 */
	private boolean mIsAdmin;
	
	private BadgeView mBadgeView;
	
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	private RelativeLayout mTitle_bar;
	private RelativeLayout mTitleLeftBtn;
	private TextView mTitleRightBtn;
	
	private ToggleButton mMineSwitchBtn;
	private ToggleButton mFindSwitchBtn;
	private PullToRefreshListView mMineRefreshList;
	private PullToRefreshListView mFindRefreshList;
	
	private View mMineEmptyRootView;
	private ImageView mMineEmptyViewIcon;
	private TextView mMineEmptyViewDes;
	private View mFindEmptyRootView;
	private ImageView mFindEmptyViewIcon;
	private TextView mFindEmptyViewDes;
	
	private LinearLayout mMineFooterView;
	/**
	 * True only while a load-more request for the Mine list is in flight. It blocks another page
	 * request and makes pull-to-refresh end at once; the load-more callbacks and onPause clear it.
	 */
	private boolean mIsMineLoading;
	/**
	 * URL of the next page, taken from the last response's "next" field. Empty or the text "null"
	 * means there are no more pages.
	 */
	private String mMineNextUrl;
	private ListView mMineListView;
	/**
	 * Backing list shared with the adapter, so changes here appear after notifyDataSetChanged. It
	 * stays null in admin mode because initMineRefreshListeners is not run.
	 */
	private List<JSONObject> mMineListDatas;
	private ZhiliaoMineListAdapter mMineListAdapter;
	
	private LinearLayout mFindFooterView;
	private boolean mIsFindLoading;
	private String mFindNextUrl;
	private ListView mFindListView;
	private List<JSONObject> mFindListDatas;
	private ZhiliaoFindListAdapter mFindListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mIsAdmin keeps its default of false.
		Bundle args = getArguments();
		if (args != null) {
			mIsAdmin = args.getBoolean("is_admin", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so any layout params on the root of the layout file are not
		// applied.
		View rootView = inflater.inflate(R.layout.v4_zhiliao_fragment, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initComponents();
	}
	
	/**
	 * Runs once per onActivityCreated. In non-admin mode the Find list is hidden, so Mine is the
	 * list shown first; in admin mode Mine is hidden.
	 */
	private void initComponents() {
		// Paired with removeAllListeners in onDestroy; that call clears every listener on the
		// static proxy, not only this fragment.
		listeners.addListener(this);
		
		mBadgeView = new BadgeView(getActivity());
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the helper's requests, which stops the fetch that
		// opened it.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
		    public void onCancel() {
		        mRequestHelper.cancelRequest();
		    }
		});
		
		mTitle_bar = (RelativeLayout) getView().findViewById(R.id.title_bar);
		mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
		mMineSwitchBtn = (ToggleButton) getView().findViewById(R.id.mine_switch_btn);
		mFindSwitchBtn = (ToggleButton) getView().findViewById(R.id.find_switch_btn);
		mMineRefreshList = (PullToRefreshListView) getView().findViewById(R.id.mine_refresh_listview);
		mFindRefreshList = (PullToRefreshListView) getView().findViewById(R.id.find_refresh_listview);
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		
		if (mIsAdmin) {
			mTitle_bar.setVisibility(View.GONE);
			mMineRefreshList.setVisibility(View.GONE);
			mFindRefreshList.setBackgroundColor(Color.WHITE);
		} else {
			// Seeds the badge from the activity's current total; later changes arrive through
			// onCountChanged.
			int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
			setCountLabel(totalCount);
			
			mFindRefreshList.setVisibility(View.GONE);
			
			initMineRefreshListeners();
		}
		
		initFindRefreshListeners();
		
		// The two toggles act as radio buttons. Checking one unchecks the other, and trying to
		// uncheck the checked one re-checks it, so exactly one stays selected.
		mMineSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mCurrentLabel = MINE;

					// Unchecking the other toggle fires its listener with isChecked false. Because
					// this toggle is already checked there, it does not re-check itself, so the
					// calls do not loop.
					mFindSwitchBtn.setChecked(false);
					mMineSwitchBtn.setChecked(true);
					
					mMineRefreshList.setVisibility(View.VISIBLE);
					mFindRefreshList.setVisibility(View.GONE);
					
					// With data already shown, the list is refetched from the base URL with count
					// set to the current size. For 25 loaded items that is
					// ".../social/plane/relation/?count=25", and the result replaces the contents
					// without the dialog.
					if(mMineListDatas.size() == 0) {
						getMineDatas(true);
					} else {
						String url = new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/relation/?count=").append(mMineListDatas.size()).toString();
						getMineDatas(url, false);
					}
				} else {
					// The user tried to uncheck the selected tab while the other is also
					// unchecked, so the selection is restored.
					if (!mFindSwitchBtn.isChecked()) {
						mMineSwitchBtn.setChecked(true);
					}
				}
			}
		});
		
		mFindSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					mCurrentLabel = FIND;

					mFindSwitchBtn.setChecked(true);
					mMineSwitchBtn.setChecked(false);
					
					mMineRefreshList.setVisibility(View.GONE);
					mFindRefreshList.setVisibility(View.VISIBLE);
					
					if (mFindListDatas.size() == 0) {
						getFindDatas(true);
					} else {
						String url = new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/?count=").append(mFindListDatas.size()).toString();
						getFindDatas(url, false);
					}
				} else {
					if (!mMineSwitchBtn.isChecked()) {
						mFindSwitchBtn.setChecked(true);
					}
				}
			}
		});
		
		// The ask button's visibility is set here only when this check on the package names
		// passes. onEncampmentChanged sets it in every case.
		if (AppConfig.FUTURE_PACKAGE.endsWith(AppConfig.getPackage())) {
			setAskButtonVisibility();
		}
	}
	
	/**
	 * Builds the Mine list's footer, empty view and adapter, and wires refresh, paging and item
	 * clicks. The footer must be added before setAdapter for it to show on older ListView
	 * versions.
	 */
	private void initMineRefreshListeners() {
		mMineFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMineFooterView.setVisibility(View.GONE);
		
		mMineEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mMineEmptyViewIcon = (ImageView) mMineEmptyRootView.findViewById(R.id.emptyViewIcon);
		mMineEmptyViewDes = (TextView) mMineEmptyRootView.findViewById(R.id.emptyViewDes);
		
		mMineListDatas = new ArrayList<JSONObject>();
		mMineListAdapter = new ZhiliaoMineListAdapter(getActivity(), mMineListDatas);
		mMineListView = mMineRefreshList.getRefreshableView();
		mMineListView.addFooterView(mMineFooterView);
		mMineListView.setEmptyView(mMineEmptyRootView);
		mMineListView.setAdapter(mMineListAdapter);
		
		mMineRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh is ignored while a page load is in flight, so the two fetches do
				// not race over the same list. The gesture is still completed so the spinner
				// stops.
				if (mIsMineLoading) {
					mMineRefreshList.onRefreshComplete();
				} else {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mMineRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					getMineDatas(false);
				}
			}
		});
		mMineRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// org.json's optString gives the text "null" for a JSON null "next", so both that
				// and an empty value mean the last page was reached.
				if (GeneralTools.isEmpty(mMineNextUrl) || "null".equals(mMineNextUrl)) {
					mMineFooterView.setVisibility(View.GONE);
				} else {
					// Raising the flag before the request starts keeps repeated last-item events
					// from sending a second page request.
					if (!mIsMineLoading) {
						mIsMineLoading = true;
						mMineFooterView.setVisibility(View.VISIBLE);
						loadMoreMineDatas();
					}
				}
			}
		});
		mMineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A Mine item opens the detail screen with its "plane" field as the id. optInt
				// yields 0 when the field is missing.
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj != null) {
					Intent intent = new Intent(getActivity(), MPSZhiLiaoDetailPager.class);
					intent.putExtra("dataid", jsonObj.optInt("plane"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
	}
	
	/**
	 * Does the same wiring as initMineRefreshListeners for the Find list. In admin mode it uses a
	 * record-style empty view that has no icon, so mFindEmptyViewIcon stays null there.
	 */
	private void initFindRefreshListeners() {
		mFindFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mFindFooterView.setVisibility(View.GONE);
		
		if (mIsAdmin) {
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
			mFindEmptyViewDes = (TextView) mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		} else {
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
			mFindEmptyViewIcon = (ImageView) mFindEmptyRootView.findViewById(R.id.emptyViewIcon);
			mFindEmptyViewDes = (TextView) mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		}
		
		mFindListDatas = new ArrayList<JSONObject>();
		mFindListAdapter = new ZhiliaoFindListAdapter(getActivity(), mFindListDatas);
		mFindListView = mFindRefreshList.getRefreshableView();
		mFindListView.addFooterView(mFindFooterView);
		mFindListView.setEmptyView(mFindEmptyRootView);
		mFindListView.setAdapter(mFindListAdapter);
		
		mFindRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mIsFindLoading) {
					mFindRefreshList.onRefreshComplete();
				} else {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mFindRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					getFindDatas(false);
				}
			}
		});
		mFindRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (GeneralTools.isEmpty(mFindNextUrl) || "null".equals(mFindNextUrl)) {
					mFindFooterView.setVisibility(View.GONE);
				} else {
					if (!mIsFindLoading) {
						mIsFindLoading = true;
						mFindFooterView.setVisibility(View.VISIBLE);
						loadMoreFindDatas();
					}
				}
			}
		});
		mFindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
				if (jsonObj != null) {
					Intent intent = new Intent(getActivity(), MPSZhiLiaoDetailPager.class);
					// Find items use their own "id" field, unlike Mine items, which use "plane".
					intent.putExtra("dataid", jsonObj.optInt("id"));
					if (mIsAdmin) {
						intent.putExtra("isAdmin", true);
					}
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			}
		});
	}
	
	private void getMineDatas(boolean showDialog) {
		getMineDatas(null, showDialog);
	}
	
	/**
	 * A null or empty httpUrl means the first page at the base URL. Any showing dialog is
	 * dismissed before it may be shown again, so it never stays up from an earlier call.
	 */
	private void getMineDatas(String httpUrl, boolean showDialog) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {				
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				
				if (response != null) {
					// A count of 0 only switches the empty view to its "nothing here" text. The
					// list is rebuilt only when count is non-zero.
					int count = response.optInt("count");
					// The next URL is stored on every successful full fetch, which resets paging
					// from the new first page.
					mMineNextUrl = response.optString("next");
					if (count != 0) {
						JSONArray jsonArr;
						JSONObject jsonObj;
						
						// A full fetch replaces the list instead of appending, so a refresh never
						// duplicates items already shown.
						mMineListDatas.clear();
						jsonArr = response.optJSONArray("results");
						for (int i=0; i<jsonArr.length(); i++) {
							jsonObj = jsonArr.optJSONObject(i);
							mMineListDatas.add(jsonObj);
						}
						
						mMineListAdapter.notifyDataSetChanged();
					} else {
						setMineSuccessEmptyView();
					}
				} else {
					// A null body is treated like a network failure for the empty view.
					setMineFailedEmptyView();
				}
			}
		};
				
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				setMineFailedEmptyView();
				
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					// Status 401 or 403 is taken as an expired token and raises the shared alert;
					// any other error only updates the empty view.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		// Mine's base endpoint is the V2 host plus "social/plane/relation/", used with the default
		// timeout.
		String s = GeneralTools.isEmpty(httpUrl) ? new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/relation/").toString() : httpUrl;
		mRequestHelper.getJSONObject4Get(s, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	private void getFindDatas(boolean showDialog) {
		getFindDatas(null, showDialog);
	}
	
	/**
	 * Mirrors the Mine fetch above for the Find list, but the request uses the large timeout.
	 */
	private void getFindDatas(String httpUrl, boolean showDialog) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();
				
				if (response != null) {
					int count = response.optInt("count");
					mFindNextUrl = response.optString("next");
					if (count != 0) {
						JSONArray jsonArr;
						JSONObject jsonObj;
						
						mFindListDatas.clear();
						jsonArr = response.optJSONArray("results");
						for (int i=0; i<jsonArr.length(); i++) {
							jsonObj = jsonArr.optJSONObject(i);
							mFindListDatas.add(jsonObj);
						}
						
						mFindListAdapter.notifyDataSetChanged();
					} else {
						setFindSuccessEmptyView();
					}
				} else {
					setFindFailedEmptyView();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();
				setFindFailedEmptyView();
				
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		
		// Find's base endpoint is the V2 host plus "social/plane/".
		String s = GeneralTools.isEmpty(httpUrl) ? new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/").toString() : httpUrl;
		mRequestHelper.getJSONObject4Get(s, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Requests the saved mMineNextUrl and appends its results, replacing the next URL with the
	 * response's. The last-item listener has already raised mIsMineLoading; both callbacks lower
	 * it.
	 */
	private void loadMoreMineDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {					
				// The flag is cleared first, so the next last-item event can request the following
				// page, whatever the response holds.
				mIsMineLoading = false;

				if (response != null) {
					mMineNextUrl = response.optString("next");
										
					JSONArray jsonArr;
					JSONObject jsonObj;
					
					// Appending keeps existing rows in place. For 20 rows and a page of 20, the
					// list grows to 40 and the next URL moves on.
					jsonArr = response.optJSONArray("results");
					for (int i=0; i<jsonArr.length(); i++) {
						jsonObj = jsonArr.optJSONObject(i);
						mMineListDatas.add(jsonObj);
					}
					
					mMineListAdapter.notifyDataSetChanged();
				}
			}
		};
		// A failed page leaves the list and mMineNextUrl unchanged, so reaching the end again
		// retries the same URL.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsMineLoading = false;

				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mMineNextUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Find's version of loadMoreMineDatas, driven by mFindNextUrl and mIsFindLoading.
	 */
	private void loadMoreFindDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {					
				mIsFindLoading = false;

				if (response != null) {
					mFindNextUrl = response.optString("next");
										
					JSONArray jsonArr;
					JSONObject jsonObj;
					
					jsonArr = response.optJSONArray("results");
					for (int i=0; i<jsonArr.length(); i++) {
						jsonObj = jsonArr.optJSONObject(i);
						mFindListDatas.add(jsonObj);
					}
					
					mFindListAdapter.notifyDataSetChanged();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsFindLoading = false;

				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mFindNextUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Changes only the empty view's content; the ListView shows it by itself when the adapter has
	 * no items.
	 */
	private void setMineSuccessEmptyView() {
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
		mMineEmptyViewDes.setText(ralrano.core.R.string.zhiliao_mine_empty);
	}
	
	private void setMineFailedEmptyView() {
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mMineEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}
	
	/**
	 * In admin mode the empty view has no icon, so only the text is set.
	 */
	private void setFindSuccessEmptyView() {
		if (mIsAdmin) {
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_success_empty);
		} else {
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_empty);
		}
	}
	
	private void setFindFailedEmptyView() {
		if (mIsAdmin) {
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		} else {
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}
	}
	
	/**
	 * Cancels pending requests and resets both loading flags. Cancelled callbacks would never
	 * clear the flags, and paging would stay blocked after return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		mRequestHelper.cancelRequest();
		mIsMineLoading = false;
		mIsFindLoading = false;
	}
	
	/**
	 * Each time the fragment resumes, the visible lists are refetched with the dialog. A list that
	 * already has data is requested with count set to its size, so it keeps roughly its length.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Mine is skipped in admin mode, where its list and views were never created.
		if (!mIsAdmin) {
			if (mMineListDatas == null || mMineListDatas.size() == 0) {
				getMineDatas(true);
			} else {
				String url = new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/relation/?count=").append(mMineListDatas.size()).toString();
				getMineDatas(url, true);
			}
		}
		
		if (mFindListDatas == null || mFindListDatas.size() == 0) {
			getFindDatas(true);
		} else {
			String url = new StringBuilder(String.valueOf(AppConfig.getHostV2())).append("social/plane/?count=").append(mFindListDatas.size()).toString();
			getFindDatas(url, true);
		}
	}

	@Override
	public void onDestroy() {
		listeners.removeAllListeners();
		super.onDestroy();
	}

	/**
	 * The left title button opens the host activity's menu, and the right one opens the search
	 * screen with the same transition used for detail screens.
	 */
	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn) {
			if (getActivity() != null) {
				((MPSMainPager) getActivity()).showMenu();
			}
		} else if (v == mTitleRightBtn) {
			Intent intent = new Intent(getActivity(), MPSZhiLiaoSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} 
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}
	
	/**
	 * Zero or a negative count hides the badge. A positive count such as 5 is shown on the left
	 * title button as red text on a white background.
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
	 * After an encampment change, both lists (only the Find list in admin mode) reload from their
	 * base URLs without the dialog, and the ask button is re-evaluated.
	 */
	@Override
	public void onEncampmentChanged() {
		setAskButtonVisibility();
		if (!mIsAdmin) {
			getMineDatas(false);
		}
		getFindDatas(false);
	}
	
	/**
	 * The ask button is shown for one stored role name. Otherwise it is shown only when the stored
	 * "org_id" and "org_checked_id" are both present and equal; for example "12" and "15" hide it,
	 * as does either being missing.
	 */
	private void setAskButtonVisibility() {
		String role = Preferences.getString("role_name", null);
		if ("领导".equals(role)) {
			mTitleRightBtn.setVisibility(View.VISIBLE);
		} else {
			String encampmentBelongTo = Preferences.getString("org_id", null);
			String encampmentEntered = Preferences.getString("org_checked_id", null);
			if (encampmentBelongTo != null && encampmentEntered != null && encampmentBelongTo.equals(encampmentEntered)) {
				mTitleRightBtn.setVisibility(View.VISIBLE);
			} else {
				mTitleRightBtn.setVisibility(View.GONE);
			}
		}
	}
}
