/*
 * Shows a pull-to-refresh list of materials from the server's material endpoint and lets the host
 * activity pick entries from it. onActivityCreated wires the views, adapter and listeners, then
 * calls getListDatas(true), which loads page one and replaces mListDatas. Scrolling to the end
 * calls loadMoreDatas, which follows the server's "next" URL and appends to the list. mListDatas
 * is shared with the adapter, so each change is followed by notifyDataSetChanged. Taps toggle an
 * item in the adapter and report it to the host through OnSelectedMatrialListener as type 1,
 * subject to a per-chapter limit.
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

public class SuperCreateMatrialFragment1 extends Fragment {
	private static final String TAG = SuperCreateMatrialFragment1.class
			.getSimpleName();
	private VolleyRequestHelper mRequestHelper;
	private LinearLayout mDialog;
	private OnSelectedMatrialListener mListener;
	/**
	 * Backing list handed to the adapter by reference; getListDatas replaces its contents and
	 * loadMoreDatas appends to them.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private PullToRefreshListView mPullRefreshView;
	private LinearLayout mFooterView;
	/**
	 * URL of the next page, copied from the response's "next" field; an empty value or the text
	 * "null" means there are no more pages.
	 */
	private String mNextPageUrl;
	private TextView mEmptyView;
	/**
	 * True only while a loadMoreDatas request is in flight. The last-item listener sets it and
	 * both loadMoreDatas callbacks clear it, which stops a second page load or a pull refresh from
	 * starting in the meantime.
	 */
	private boolean mIsLoading;

	private SuperCreateMatrialListAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		try {
			// mListener is set only when the activity implements the interface. Otherwise it stays
			// null, the adapter is built with selection off, and item taps are ignored.
			if (activity instanceof OnSelectedMatrialListener) {
				mListener = (OnSelectedMatrialListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSelectedMatrialListener");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.v4_super_create_add_matrial_frame, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// The helper is created here, not in onAttach, so onDestroy depends on this method having
		// run.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
		mDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.setVisibility(View.GONE);
				// Tapping the wait overlay lets the user abandon the first load: it hides the
				// overlay and calls cancelRequest on the helper.
				mRequestHelper.cancelRequest();
			}
		});
		mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				ralrano.core.R.layout.mps_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mPullRefreshView = (PullToRefreshListView) getView().findViewById(
				R.id.matrial_refresh_list);
		// The footer is attached before setAdapter, which older ListView versions require. It
		// starts hidden and is shown only while a further page loads.
		mPullRefreshView.getRefreshableView().addFooterView(mFooterView);
		mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);
		mEmptyView.setVisibility(View.GONE);

		// Selection markers in the adapter are turned on only when there is a host to report picks
		// to.
		boolean isSelected = (mListener != null);
		mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas,
				0, mRequestHelper, isSelected);

		mPullRefreshView.setAdapter(mAdapter);
		mPullRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull refresh is not started while a page load is running; the
						// indicator is just closed so it does not keep spinning.
						if (!mIsLoading) {
							String label = DateUtils.formatDateTime(
									getActivity(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							mPullRefreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// A refresh reloads page one without the blocking overlay, because the
							// pull indicator already shows progress.
							getListDatas(false);
						} else {
							mPullRefreshView.onRefreshComplete();
						}
					}
				});

		mPullRefreshView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// optString gives an empty string for a missing "next" and the text "null"
						// for a JSON null, so both are treated as the last page having been
						// reached.
						if (GeneralTools.isEmpty(mNextPageUrl)
								|| "null".equals(mNextPageUrl)) {
							mFooterView.setVisibility(View.GONE);
							return;
						}
						if (!mIsLoading) {
							mIsLoading = true;
							mFooterView.setVisibility(View.VISIBLE);
							loadMoreDatas();
						}
					}
				});
		mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != mListener) {

					JSONObject jsonObj = (JSONObject) parent
							.getItemAtPosition(position);
					if (null != jsonObj) {
						try {
							// An already selected item can always be tapped to deselect it. A new
							// pick is refused when the host's selected count has reached 8 minus
							// the chapter's current count: with 3 already in the chapter and 5
							// selected, 5 >= 5 shows the limit toast.
							String matrialId = jsonObj.optString("id");

							// a chapter holds at most 8 materials
							if (!mAdapter.isSelectedAtPosition(matrialId)
									&& mListener.hasSelectedCount() >= 8 - mListener
											.currentChapterCount()) {
								GeneralTools.showToast(getActivity(),
										getString(ralrano.core.R.string.super_course_chapters_max));
							} else {
								// clickPosition toggles the item's state in the adapter, so the
								// state is read back afterwards to decide whether to add the item
								// to the host or remove it.
								mAdapter.clickPosition(matrialId);
								boolean isSelected = mAdapter
										.isSelectedAtPosition(matrialId);
								if (isSelected) {
									SuperMatrialEntity matrialInfo = new SuperMatrialEntity();
									matrialInfo
											.setMatrialType(1);
									matrialInfo.setMatrialId(matrialId);
									matrialInfo.setMatrialJson(jsonObj
											.toString());
									mListener.addMatrial(matrialInfo);
								} else {
									// Removal passes the same type 1 that is used when adding, so
									// the host can match the entry by type and id.
									mListener
											.removeMatrial(
													1,
													matrialId);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		});

		// The first load shows the blocking overlay.
		getListDatas(true);
	}

	/**
	 * Fetches the first page (10 items, newest create_time first) and replaces the list.
	 * ifNeedDialog picks the progress cue: the blocking overlay, or only the pull indicator.
	 */
	private void getListDatas(boolean ifNeedDialog) {
		if (ifNeedDialog) {
			mDialog.setVisibility(View.VISIBLE);
		} else {
			mDialog.setVisibility(View.GONE);
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();

				if (null != response) {
					// The list is cleared only once a response arrives, so the old rows stay
					// visible if the request fails.
					mListDatas.clear();
					mNextPageUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					if (null != jsonArr) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsObject = jsonArr.optJSONObject(i);
							mListDatas.add(jsObject);
						}
						mAdapter.notifyDataSetChanged();
					}
					// An empty result shows the empty message. The error message is used for a
					// null response and in the error listener.
					int size = mListDatas.size();
					if (size == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
						mEmptyView
								.setText(ralrano.core.R.string.material_all_empty);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
				} else {
					mEmptyView.setVisibility(View.VISIBLE);
					mEmptyView
							.setText(ralrano.core.R.string.material_all_error);
				}

			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setText(ralrano.core.R.string.material_all_error);
				// A 401 or 403 status is treated as an expired login and raises the token-expired
				// alert; for any other failure the error message is left showing.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;

					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
						return;
					}
				}
			}
		};
		String requestUrl = AppConfig.getHost()
				+ "material/"
				+ "?count="
				+ 10
				+ "&page=1&status=0&order=-create_time&product_line=0&category="
				+ 4;
		mRequestHelper.getJSONObject4Get(requestUrl,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Requests mNextPageUrl as is, with the larger timeout, and appends the results. The caller
	 * must already have set mIsLoading and checked that the URL is usable.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if (null != response) {
					// Each page replaces mNextPageUrl, so paging ends when the server stops
					// supplying a next link.
					mNextPageUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					if (null != jsonArr) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsObject = jsonArr.optJSONObject(i);
							mListDatas.add(jsObject);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// mIsLoading is also cleared on failure, so a later scroll to the end can retry
				// the same page.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;

					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
						return;
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextPageUrl,
				AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}

	@Override
	public void onDestroy() {
		// mRequestHelper is assigned in onActivityCreated, so this assumes that method ran.
		mRequestHelper.cancelRequest();
		super.onDestroy();
	}

	public interface OnSelectedMatrialListener {
		public void addMatrial(SuperMatrialEntity entity);

		public void removeMatrial(int matrialType, String matrialId);

		public int hasSelectedCount();
		
		public int currentChapterCount();
		
		public boolean canOnlySelectHtml(); 
		

		public List<SuperMatrialEntity> getMatrials();
	}

}
