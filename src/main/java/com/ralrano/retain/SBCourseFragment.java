/*
 * Shows a pull-to-refresh list of courses fetched page by page from the server, seeded from a
 * per-user disk cache. onActivityCreated builds the views through initComponents, fills the list
 * from cached JSON when there is any, and then requests the first page, showing the wait dialog
 * only when nothing was cached. getListDatas replaces mListDatas with page 1, while loadMoreDatas
 * appends further pages by following the "next" URL once the last row becomes visible. Each
 * fragment registers on the static listeners proxy so that onTaskRefresh can reload page 1, and
 * onDestroy writes the current rows back to the cache.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SBCourseListAdapter;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCourseFragment extends Fragment implements OnTaskRefreshListener {
	
	public static final String TAG = SBCourseFragment.class.getSimpleName();
	
	/**
	 * Shared by every instance of this fragment; each one adds itself in initComponents so that
	 * onTaskRefresh calls reach it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);
	
	/**
	 * Read from the "mIsNews" argument: true orders page 1 by -create_time, false by -click_num,
	 * and the value is also appended to the cache key.
	 */
	private boolean mIsNews;
	//请求相关
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	
	//下拉刷新控件
	private PullToRefreshListView mRefreshList;
	private ListView mListView;
	/**
	 * Holds the "next" field of the latest page response; optString gives the text "null" for a
	 * JSON null, so onLastItemVisible treats both empty and "null" as no further pages.
	 */
	private String mNextUrl;
	/**
	 * Keeps only one load-more request in flight; it is set before loadMoreDatas and cleared by
	 * that request's callbacks or when the wait dialog is cancelled.
	 */
	private boolean mIsLoadingMore;
	
	//adapter实体data集合
	private List<JSONObject> mListDatas;

	//adapter
	private SBCourseListAdapter mAdapter;
			
	//底部加载更多
	private LinearLayout mFooterView;
	
	//空View相关
	private LinearLayout mEmptyView;
	private View mEmptyRootView;
	private ImageView mEmptyViewIcon;
	private TextView mEmptyViewDes;
	
	//cache相关
	private String CACHE_KEY = "gk_college_cache_" + Preferences.getString("ue_id", "");
	private ACache mCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle;
		if( (bundle = getArguments()) != null) {
			mIsNews = bundle.getBoolean("mIsNews");
			// Separates the two list kinds in the cache, e.g. user id 42 viewing the news list
			// uses the key gk_college_cache_42_true.
			CACHE_KEY += ("_"+mIsNews);
		}
		
		mCache = ACache.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_sb_course_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initComponents();
		
		// Cached rows are shown at once, so the refresh that follows runs without the dialog; with
		// no cache the dialog covers the first load.
		JSONArray jsonArr = getCacheTaskDatas();
		if(jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				mListDatas.add(jsonArr.optJSONObject(i));
			}
			mAdapter.notifyDataSetChanged();
			getListDatas(false);
		} else {
			getListDatas(true);
		}
	}

	/**
	 * 初始化界面元素
	 */
	private void initComponents() {
		listeners.addListener(this);
		
		mListDatas = new ArrayList<JSONObject>();
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the dialog cancels the helper's request and resets mIsLoadingMore, so a later
		// scroll to the end can start loading again.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
				mIsLoadingMore = false;
			}
		});
		
		// The ListView shows this view while the adapter is empty, and setFailedEmptyView swaps
		// its icon and text to the network-error state.
		mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mEmptyViewIcon = (ImageView)mEmptyRootView.findViewById(R.id.emptyViewIcon);
		mEmptyViewDes = (TextView)mEmptyRootView.findViewById(R.id.emptyViewDes);
		
		mFooterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sb_list_footer, null);
		
		// A separate empty layout inside the fragment, toggled by getListDatas according to
		// whether page 1 returned any results.
		mEmptyView = (LinearLayout) getView().findViewById(R.id.ll_empty);
		
		mFooterView.setVisibility(View.GONE);
		
		mRefreshList = (PullToRefreshListView) getView().findViewById(R.id.refresh_listview);
		mRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), 
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                // The pull header shows the abbreviated date and time of this pull before the
                // reload of page 1 starts.
                mRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getListDatas(false);
			}
			
		});
		mRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The footer is shown while more pages exist, but a new request starts only if
				// none is already in flight.
				if((!GeneralTools.isEmpty(mNextUrl)) && (!"null".equals(mNextUrl))) {
					mFooterView.setVisibility(View.VISIBLE);
					if(!mIsLoadingMore) {
						mIsLoadingMore = true;
						loadMoreDatas();
					}
				} else {
					mFooterView.setVisibility(View.GONE);
				}
			}
		});
		
		mListView = mRefreshList.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(pos); 
				// The list's header and the loading footer carry no course.
				if (jsonObject == null) {
					return;
				}
				
				Intent intent = new Intent(getActivity(), SBCourseDetailPager.class);
				// The detail screen receives the whole course as a JSON string under the "data"
				// extra.
				intent.putExtra("data", jsonObject.toString());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
		// The footer is added before setAdapter because older ListView versions only accept
		// footers added before an adapter is set.
		mListView.addFooterView(mFooterView);
		
		// For the QHTF_PACKAGE build no empty view is attached; the same condition gates
		// mEmptyView in getListDatas.
		if(!AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
			mListView.setEmptyView(mEmptyRootView);
		}
		
		mAdapter = new SBCourseListAdapter(getActivity(), mListDatas);
		mListView.setAdapter(mAdapter);
		
	}
	
	private void setFailedEmptyView() {
		mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}
	
	/**
	 * Always fetches page 1 (8 items) and replaces mListDatas on success; isShow decides whether
	 * the blocking dialog appears, and both callbacks end the pull-to-refresh state.
	 */
	private void getListDatas(boolean isShow) {
		if(isShow) {
			mDialog.show();
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            	Log.v("tbp", "sb res:" + response);
            	mDialog.dismiss();
            	mRefreshList.onRefreshComplete();
            	if (response != null) {
            		// Starts pagination over from this response's next link, so later scrolls
            		// follow on from page 1.
            		mNextUrl = response.optString("next");
                	mFooterView.setVisibility(View.GONE);
                	mListDatas.clear();
                	JSONArray jsonArr = response.optJSONArray("results");
                	if(jsonArr.length() != 0) {
                		mEmptyView.setVisibility(View.GONE);
                		for (int i = 0; i < jsonArr.length(); i++) {
                			JSONObject jsonObj = jsonArr.optJSONObject(i);
                			mListDatas.add(jsonObj);
                		}
                		mAdapter.notifyDataSetChanged();
                	} else {
                		if(!AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
                			mEmptyView.setVisibility(View.VISIBLE);
                		}
                	}
                	
				} else {
					setFailedEmptyView();
				}
            }
        };
        
        Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshList.onRefreshComplete();
				setFailedEmptyView();
				// Status 401 or 403 triggers the expired-token alert; any other failure only
				// switches the empty view to its error state.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
        };
        
        String url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&order=-create_time";
        if(!mIsNews) {
        	url = AppConfig.getCustomHost() + "course/starbucks/class/?page=1&count=8&order=-click_num";
        }
        Log.v("tbp", "sb url:" + url);
        mRequestHelper.getJSONObject4Get(url, AppConfig.MIDDLE_HTTP_TIMEOUT, true, success, error);
		
	}
	
	/**
	 * 加载更多数据
	 */
	private void loadMoreDatas() {
		// Appends the page at mNextUrl and stores its own next link, so each scroll to the end
		// fetches the following page; for example, 8 more results grow the list from 8 to 16 rows.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            	mIsLoadingMore = false;
            	if (response != null) {
            		mNextUrl = response.optString("next");
                	mFooterView.setVisibility(View.GONE);

                	JSONArray jsonArr = response.optJSONArray("results");
                	for (int i = 0; i < jsonArr.length(); i++) {
            			JSONObject jsonObj = jsonArr.optJSONObject(i);
            			mListDatas.add(jsonObj);
            		}
                	
                	mAdapter.notifyDataSetChanged();
				}
            }
        };
        
        Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoadingMore = false;
				mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
        };
		
		mRequestHelper.getJSONObject4Get(mNextUrl, AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before caching so no refresh is dispatched to this fragment while it is
		// being destroyed.
		listeners.removeAllListeners();
		cacheTaskDatas();
		super.onDestroy();
	}
	
	@Override
	public void onTaskRefresh() {
		getListDatas(false);
	}
	
	/**
	 * Only a non-empty list is written, so an empty result leaves the previously cached rows in
	 * place.
	 */
	private void cacheTaskDatas() {
		if(mListDatas != null && mListDatas.size() > 0) {
			JSONArray jsonArr = new JSONArray();
			for(JSONObject jsonObj : mListDatas) {
				jsonArr.put(jsonObj);
			}
			mCache.put(CACHE_KEY, jsonArr);
		}
	}
	
	/**
	 * 获取缓存数据
	 */
	private JSONArray getCacheTaskDatas() {
		// A null result is taken by onActivityCreated to mean nothing has been cached for this
		// key.
		return mCache.getAsJSONArray(CACHE_KEY);
	}
	
}
