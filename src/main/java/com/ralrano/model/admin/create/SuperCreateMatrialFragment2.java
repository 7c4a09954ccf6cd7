/*
 * Offers the same list-and-pick screen as SuperCreateMatrialFragment1, but it queries category 1,
 * passes 1 to the adapter where that class passes 0, and reports picks as type 0. It reuses that
 * class's OnSelectedMatrialListener, so one host activity can receive picks from both lists.
 * onActivityCreated wires the views and listeners and calls getListDatas(true) for page one;
 * reaching the end of the list calls loadMoreDatas, which follows the server's "next" link and
 * appends. mListDatas is shared with the adapter and each change is followed by
 * notifyDataSetChanged. mIsLoading allows only one page load at a time.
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

public class SuperCreateMatrialFragment2 extends Fragment {
	private static final String TAG = SuperCreateMatrialFragment2.class
			.getSimpleName();

	/**
	 * Stays null when the activity does not implement the interface, which turns off both
	 * selection markers and tap handling.
	 */
	private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private SuperCreateMatrialListAdapter mAdapter;
	private PullToRefreshListView mPullRefreshView;
	private LinearLayout mDialog;
	private LinearLayout mFooterView;
	private String mNextPageUrl;
	/**
	 * Set by the last-item listener and cleared in both loadMoreDatas callbacks; while it is true,
	 * further page loads and pull refreshes are not started.
	 */
	private boolean mIsLoading;
	private TextView mEmptyView;
	private VolleyRequestHelper mRequestHelper;

	@Override
	public void onAttach(Activity activity) {
		try {
			// The instanceof check decides whether a host listener exists; a non-implementing
			// activity is accepted and simply gets a list without selection.
			if (activity instanceof SuperCreateMatrialFragment1.OnSelectedMatrialListener) {
				mListener = (SuperCreateMatrialFragment1.OnSelectedMatrialListener) activity;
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
		// onDestroy uses this helper, so it assumes this method has run first.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
		mDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.setVisibility(View.GONE);
				// Lets the user dismiss the blocking first load by tapping the overlay, which also
				// calls cancelRequest on the helper.
				mRequestHelper.cancelRequest();
			}
		});

		mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				ralrano.core.R.layout.mps_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mPullRefreshView = (PullToRefreshListView) getView().findViewById(
				R.id.matrial_refresh_list);
		// Added before setAdapter so the footer also works on older ListView versions. It is shown
		// only during a page load.
		mPullRefreshView.getRefreshableView().addFooterView(mFooterView);
		mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);
		mEmptyView.setVisibility(View.GONE);
		// The adapter shows selection state only when a host listener exists.
		boolean isSelected = (mListener != null);
		mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas,
				1, mRequestHelper, isSelected);

		mPullRefreshView.setAdapter(mAdapter);
		mPullRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// While a page load is running, the pull gesture is just closed so the two
						// requests do not race over mListDatas.
						if (!mIsLoading) {
							String label = DateUtils.formatDateTime(
									getActivity(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							mPullRefreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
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
						// A missing "next" comes back from optString as an empty string, and a
						// JSON null comes back as "null"; both stop paging.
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
							// Deselecting always goes through. Selecting is blocked once the
							// host's selected count reaches 8 minus the chapter's current count:
							// with 6 in the chapter and 2 selected, 2 >= 2 shows the toast.
							String matrialId = jsonObj.optString("id");
							// a chapter holds at most 8 materials
							if (!mAdapter.isSelectedAtPosition(matrialId)
									&& mListener.hasSelectedCount() >= 8 - mListener
											.currentChapterCount()) {
								GeneralTools
										.showToast(
												getActivity(),
												ralrano.core.R.string.super_course_chapters_max);
							} else {
								// The adapter toggles the id's state, and the resulting state
								// decides whether the host gets an add or a remove.
								mAdapter.clickPosition(matrialId);
								boolean isSelected = mAdapter
										.isSelectedAtPosition(matrialId);
								if (isSelected) {
									SuperMatrialEntity matrialInfo = new SuperMatrialEntity();
									matrialInfo
											.setMatrialType(0);
									matrialInfo.setMatrialId(matrialId);
									matrialInfo.setMatrialJson(jsonObj
											.toString());
									mListener.addMatrial(matrialInfo);
								} else {
									// Uses type 0 here, matching the entity built above, so the
									// host can find the entry to remove.
									mListener
											.removeMatrial(
													0,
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
		// The initial load uses the blocking overlay.
		getListDatas(true);
	}

	/**
	 * Loads page one (10 items, newest create_time first, category 1) and replaces the list. The
	 * flag chooses the overlay or only the pull indicator as the progress cue.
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
					// Clearing waits for a successful response, so the old rows remain if loading
					// fails.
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

					// An empty page shows the empty message; a null response shows the error
					// message instead.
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
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setText(ralrano.core.R.string.material_all_error);
				mDialog.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;

					// An authentication failure (401 or 403) raises the token-expired alert on top
					// of the error message shown above.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
					}
				}
			}
		};
		String requestUrl = AppConfig.getHost()
				+ "material/"
				+ "?count="
				+ 10
				+ "&page=1&status=0&order=-create_time&product_line=0&category=1";
		mRequestHelper.getJSONObject4Get(requestUrl,
				AppConfig.DEFAULT_HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Fetches mNextPageUrl with the larger timeout and appends the results. Callers must set
	 * mIsLoading and check the URL first.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if (null != response) {
					// Overwriting the next link on each page moves paging forward, and paging ends
					// when the server sends none.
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
				// Clearing the flag on failure lets the next scroll to the end retry the same URL.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;

					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
					}
				}
			}
		};
		mRequestHelper.getJSONObject4Get(mNextPageUrl,
				AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
	}

	@Override
	public void onDestroy() {
		// Needs mRequestHelper, which onActivityCreated assigns.
		mRequestHelper.cancelRequest();
		super.onDestroy();
	}

}
