/*
 * Lists materials of one category in a paged, pull-to-refresh view. When the hosting activity
 * implements SuperCreateMatrialFragment1.OnSelectedMatrialListener, taps add items to that
 * listener's selection or remove them as type 3 entries, within a cap shared with its chapter
 * count. onActivityCreated sets up views and listeners and triggers the first load. getListDatas
 * reloads page one and replaces the data, while loadMoreDatas appends the page at the "next" URL
 * saved from the last response. mListDatas, mNextPageUrl and mIsLoading are shared by both loaders
 * and by the scroll and refresh listeners, and when the listener asks for single selection each
 * tap first clears the adapter's checks.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教材界面
 * @ClassName: SuperCreateMatrialFragment4
 */
public class SuperCreateMatrialFragment4 extends Fragment{
	private static final String TAG = SuperCreateMatrialFragment4.class.getSimpleName();


	private PullToRefreshListView mPullRefreshView;
	private LinearLayout mFooterView;
	// 空白视图区
	private TextView mEmptyView;
	private LinearLayout mDialog;

	/**
	 * This is the list the adapter reads, so loaders edit it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private SuperCreateMatrialListAdapter mAdapter;

	private VolleyRequestHelper mRequestHelper;
	/**
	 * Holds the server's "next" link from the latest response; an empty value or the text "null"
	 * ends paging.
	 */
	private String mNextPageUrl;
	/**
	 * Guards load-more only: the last-item listener sets it, and each load-more callback resets
	 * it.
	 */
	private boolean mIsLoading;

	private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;

	@Override
	public void onAttach(Activity activity) {
		try {
			// Without the listener interface, mListener stays null, so the adapter gets
			// isSuperCreat false and taps are ignored.
			if (activity instanceof SuperCreateMatrialFragment1.OnSelectedMatrialListener) {
				mListener = ((SuperCreateMatrialFragment1.OnSelectedMatrialListener) activity);
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectedMatrialListener");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_add_matrial_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
		mDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.setVisibility(View.GONE);
				mRequestHelper.cancelRequest();
			}
		});

		mFooterView = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(ralrano.core.R.layout.mps_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		// 获取ListView对象
		mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.matrial_refresh_list);
		// The footer must be attached before setAdapter, which older ListView versions require for
		// footers.
		mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

		// 填充EmptyView内容，无数据时的视图
		mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);

		boolean isSuperCreat = mListener != null;
		mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas, 4, mRequestHelper, isSuperCreat);
		mPullRefreshView.setAdapter(mAdapter);
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh requested while more pages are loading is closed immediately, because
				// both requests would overwrite the shared list and next URL.
				if(!mIsLoading) {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getListDatas(false);
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});

		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// A JSON null "next" reads back through optString as the text "null", so that
				// text, like an empty string, means no more pages.
				if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mFooterView.setVisibility(View.GONE);
				} else {
					// 下一页存在才去加载更多
					if (!mIsLoading) {
						// Marked busy before the call, so further last-item events during the
						// fetch are ignored.
						mIsLoading = true;
						mFooterView.setVisibility(View.VISIBLE);
						loadMoreDatas();
					}
				}
			}
		});

		mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					// Null for the footer row or for a "results" entry that is not an object; such
					// taps are skipped.
					JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);

					if (jsonObj != null) {
						try {
							String matrialId = jsonObj.optString("id");
							// 只能选择一个时，先清除所有选中
							boolean isNeedRemoveAllCheck = mListener.canOnlySelectHtml();
							if (isNeedRemoveAllCheck) {
								mAdapter.removeAllCheck();
							}

							if (!mAdapter.isSelectedAtPosition(matrialId)) {
								// 没有选中的情况下,判断是否已达章节上限，有一个章节就需要添加一个教材
								if (mListener.hasSelectedCount() >= 8 - mListener.currentChapterCount()) {
									GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_course_chapters_max));
									return;
								}
							}
							// 章节上限判断结束
							mAdapter.clickPosition(matrialId);
							// The adapter's state, read after clickPosition, chooses between
							// adding and removing this item at the listener.
							boolean isSelect = mAdapter.isSelectedAtPosition(matrialId);

							if (isSelect) {
								SuperMatrialEntity entity = new SuperMatrialEntity();
								entity.setMatrialType(3);
								entity.setMatrialId(matrialId);
								entity.setMatrialJson(jsonObj.toString());
								mListener.addMatrial(entity);
							} else {
								// Type 3 matches the entity type set when the item was added, so
								// the listener is asked to remove it under the same key.
								mListener.removeMatrial(3, matrialId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// The first load is shown with the blocking overlay; pull-downs later pass false and use
		// the refresh header.
		getListDatas(true);
	}

	/**
	 * Fetches page one, ten items, newest first, of the filtered set; a successful body replaces
	 * the whole list and resets mNextPageUrl.
	 */
	private void getListDatas(boolean isShowDialog) {
		if (isShowDialog) {
			mDialog.setVisibility(View.VISIBLE);
		} else {
			mDialog.setVisibility(View.GONE);
		}
		// Hidden at the start of each load, so an earlier empty or error message does not stay up
		// while the request runs.
		mEmptyView.setVisibility(View.GONE);

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject resultObject) {
				mDialog.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();

				if (resultObject != null) {
					mListDatas.clear();
					mNextPageUrl = resultObject.optString("next");

					JSONArray jsonArr = resultObject.optJSONArray("results");
					if(jsonArr != null) {
						for(int i = 0; i < jsonArr.length(); i ++) {
							JSONObject jsObject = jsonArr.optJSONObject(i);
							mListDatas.add(jsObject);
						}
						mAdapter.notifyDataSetChanged();
					}
					if(mListDatas.size() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
						mEmptyView.setText(ralrano.core.R.string.lightapp_material_empty);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
				} else {
					// A null body counts as an error: the old rows and mNextPageUrl are kept and
					// the error text is shown.
					mEmptyView.setVisibility(View.VISIBLE);
					mEmptyView.setText(ralrano.core.R.string.lightapp_material_error);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setText(ralrano.core.R.string.lightapp_material_error);
				mDialog.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// An unauthorized or forbidden status triggers the shared token-expired alert;
					// any other error only leaves the message shown.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		mRequestHelper.getJSONObject4Get(AppConfig.getHost() +
			"material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=5",
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	/**
	 * 获取更多数据
	 * */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject resultObject) {
				// Reset whatever the result, so scrolling to the bottom again can retry or
				// continue.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);

				if (resultObject != null) {
					// New rows are appended. If the body is null, the previous mNextPageUrl
					// remains, so the same page is requested again on the next scroll to the
					// bottom.
					mNextPageUrl = resultObject.optString("next");

					JSONArray jsonArr = resultObject.optJSONArray("results");
					if(jsonArr != null) {
						for(int i = 0; i < jsonArr.length(); i ++) {
							JSONObject jsObject = jsonArr.optJSONObject(i);
							mListDatas.add(jsObject);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		// Uses the URL from the server as is, and the longer timeout, rather than computing a page
		// number.
		mRequestHelper.getJSONObject4Get(mNextPageUrl,
				 AppConfig.LARGE_HTTP_TIMEOUT, true, successListener, errorListener);
	}

	@Override
	public void onDestroy() {
		// Outstanding loads are cancelled before destruction, because their callbacks touch this
		// fragment's views and state.
		mRequestHelper.cancelRequest();
		super.onDestroy();
	}
}
