/*
 * Shows a course's name, description and chapter list; the host activity must implement
 * SBCourseCatalogFragment.CourseDetailBundle and supply the course JSON. onAttach takes the course
 * id from that data and builds a per-course cache key, and onActivityCreated renders any cached
 * outline at once and then always requests a fresh one, whose response is stored in mObject and
 * rendered by UIAttend. onPause cancels the request and onResume reissues it if no response had
 * arrived, and onDestroy saves mObject to the cache.
 */
package com.ralrano.retain;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.cache.ACache;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCourseSummaryFragment extends Fragment {

	public static final String TAG = SBCourseSummaryFragment.class.getSimpleName();

	// 缓存相关
	private String CACHE_KEY = "course_summar_";

	/**
	 * Supplies the course JSON; it is taken from the attaching activity by a cast in onAttach.
	 */
	private SBCourseCatalogFragment.CourseDetailBundle mBundleAction;
	// request
	private VolleyRequestHelper mRequestHelper;
	// 缓存数据
	private JSONObject mObject;
	// ui控件
	private TextView mOutlineName;
	private TextView mOutlineDesc;
	private LinearLayout mSectionLayout;

	private ACache mCache = null;

	private String mCourseId;

	/**
	 * True only when onPause cancelled the request before any response was stored, so onResume
	 * knows to fetch again.
	 */
	private boolean mOutlineCancelled = false;

	@Override
	public void onAttach(Activity activity) {
		try {
			mBundleAction = (SBCourseCatalogFragment.CourseDetailBundle) activity;
			if (mBundleAction != null && mBundleAction.getData() != null) {
				mCourseId = mBundleAction.getData().optString("id");
				// For example, id "17" gives the key "course_summar_17"; if the activity returns
				// no data, both the key and the id are left unchanged.
				CACHE_KEY += mCourseId;
			}
		} catch (ClassCastException e) {
			// The activity is rethrown as an error whose message names the interface it must
			// implement.
			throw new ClassCastException(activity.toString() + " must implement CourseDetailBundle");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_sb_course_detail_summary_frg, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCache = ACache.get(getActivity());
		initViews();

		JSONObject json = getCacheTaskDatas();
		if (json == null) {
			getOutlineInfos(mCourseId);
		} else {
			UIAttend(json);
			getOutlineInfos(mCourseId);
		}

	}

	private JSONObject getCacheTaskDatas() {
		return mCache.getAsJSONObject(CACHE_KEY);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mOutlineCancelled) {
			mOutlineCancelled = false;
			getOutlineInfos(mCourseId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending outline request while the fragment is paused; it is reissued on resume.
		mRequestHelper.cancelRequest();
		// Once a response is held in mObject, resuming does not request the outline again.
		mOutlineCancelled = (mObject == null);
	}

	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mOutlineName = (TextView) getView().findViewById(R.id.outline_name);
		mOutlineDesc = (TextView) getView().findViewById(R.id.outline_desc);
		mSectionLayout = (LinearLayout) getView().findViewById(R.id.outline_layout);
	}
	
	// 获取课程大纲
	private void getOutlineInfos(String id) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					mObject = response;
					Trace.i("mzw", "out line response == " + response);
					UIAttend(response);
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

		// For course id 17 this requests getHostV2() followed by "course/17/".
		String url = AppConfig.getHostV2() + "course/" + id + "/";
		mRequestHelper.getJSONObject4Get(url, AppConfig.MIDDLE_HTTP_TIMEOUT, true, success, error);

	}

	/**
	 * Old chapter rows are removed first, so rendering the cached outline and then the server
	 * response does not duplicate chapters.
	 */
	protected void UIAttend(JSONObject response) {
		String name = response.optString("name");
		String desc = response.optString("description");
		JSONArray sections = response.optJSONArray("sections");

		mOutlineName.setText(name);
		mOutlineDesc.setText(desc);

		mSectionLayout.removeAllViews();
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.optJSONObject(i);
				View chapterView = View.inflate(getActivity(), R.layout.v4_sb_course_outline_item, null);
				TextView title = (TextView) chapterView.findViewById(R.id.outline_item_title);
				TextView description = (TextView) chapterView.findViewById(R.id.outline_item_description);
				// The order field counts from zero, so a section with order 0 is titled "第1章"
				// followed by its title.
				title.setText("第" + (section.optInt("order") + 1) + "章" + "   " + section.optString("title", ""));
				description.setText("章节介绍: " + " " + section.optString("description", ""));
				mSectionLayout.addView(chapterView);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		cacheCurrentData();
		super.onDestroy();
	}

	private void cacheCurrentData() {
		// mObject is set only by a server response, so an outline seen only from the cache is not
		// rewritten, and the older entry stays.
		if (mObject != null) {
			mCache.put(CACHE_KEY, mObject);
		}
	}
}
