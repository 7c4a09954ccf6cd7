/*
 * Builds the home screen from one layout and fills two cards: a GEI score card that this fragment
 * loads itself from statistic/points/, and an urgent-task card that the hosting activity fills by
 * calling showUrgentTask. onCreateView binds the views, registers with the shared static listeners
 * proxy so counts arrive through onCountChanged, and starts the first GEI request; onDestroyView
 * unregisters and cancels the helper's requests. The last GEI response is kept as a JSON string,
 * and the GEI card only opens the ranking once that string exists. The menu button carries a badge
 * whose count comes from whoever notifies the proxy.
 */
package com.ralrano.model.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.main.MPSGEIPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.text.DecimalFormat;

import ralrano.core.component.BadgeView;

/**
 * The home page: the most urgent open task (handed in by MPSMainPager) and the user's GEI card, which opens the
 * ranking (MPSGEIPager); the title bar opens the side menu and the search.
 */
public class MPSHomeFragment extends Fragment implements View.OnClickListener, OnCountChangeListener {

	public static final String TAG = MPSHomeFragment.class.getSimpleName();
	/**
	 * Static, so a sender can reach the live fragment without holding it; a fragment is in it from
	 * onCreateView until onDestroyView.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);

	private View mMenuBtn;
	private View mSearchBtn;
	private View mUrgentLayout;
	private TextView mUrgentTitle;
	private TextView mUrgentTime;
	private TextView mUrgentEmpty;
	private View mGeiLayout;
	private TextView mGeiScore;
	private BadgeView mBadgeView;
	/**
	 * Created in onCreateView; until then getGEIInfo does nothing.
	 */
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Set true on the first successful GEI response and never reset afterwards.
	 */
	private boolean mFirstGetGeiInfo = false;
	/**
	 * The last GEI response as text; while it is null the GEI card does not open the ranking.
	 */
	private String mGeiJson;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.v4_home_fragment, container, false);
		mMenuBtn = root.findViewById(R.id.home_menu_btn);
		mSearchBtn = root.findViewById(R.id.home_search_btn);
		mUrgentLayout = root.findViewById(R.id.home_urgent_layout);
		mUrgentTitle = (TextView) root.findViewById(R.id.home_urgent_title);
		mUrgentTime = (TextView) root.findViewById(R.id.home_urgent_time);
		mUrgentEmpty = (TextView) root.findViewById(R.id.home_urgent_empty);
		mGeiLayout = root.findViewById(R.id.home_gei_layout);
		mGeiScore = (TextView) root.findViewById(R.id.home_gei_score);
		mMenuBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mGeiLayout.setOnClickListener(this);
		mBadgeView = new BadgeView(getActivity());
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// From here onCountChanged may be called, so the badge view must already exist, which is
		// why it is created just above.
		listeners.addListener(this);
		getGEIInfo();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Unregistering first stops counts from reaching views that are going away; cancelling
		// stops a late GEI answer as well.
		listeners.removeListener(this);
		mRequestHelper.cancelRequest();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == mMenuBtn) {
			((MPSMainPager) getActivity()).showMenu();
		} else if (v == mSearchBtn) {
			startActivity(new Intent(getActivity(), MPSHomeSearchPager.class));
		} else if (v == mGeiLayout && mGeiJson != null) {
			Intent intent = new Intent(getActivity(), MPSGEIPager.class);
			intent.putExtra("gei_json", mGeiJson);
			startActivity(intent);
		}
	}

	/** Whether the GEI card was loaded once already (the main screen asks again on resume only until then). */
	public boolean isFirstGetGeiInfo() {
		return mFirstGetGeiInfo;
	}

	/** Loads the user's GEI score and rank: GET statistic/points/ {score, rank, total_count}. */
	public void getGEIInfo() {
		// Before onCreateView the helper is still null, so an early call returns instead of
		// failing.
		if (mRequestHelper == null) {
			return;
		}
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "statistic/points/", AppConfig.DEFAULT_HTTP_TIMEOUT,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A response arriving after the fragment has left its activity is dropped,
						// since getString needs an attached fragment.
						if (response == null || !isAdded()) {
							return;
						}
						mFirstGetGeiInfo = true;
						mGeiJson = response.toString();
						// Example: score 87.456 and rank 3 become "87.46" and "3" inside the
						// mine_gei_score text.
						mGeiScore.setText(getString(R.string.mine_gei_score,
								new DecimalFormat("0.00").format(response.optDouble("score")), response.optString("rank")));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only 401 or 403 leads to the expired-token alert; any other failure
						// leaves the card unchanged and shows nothing.
						if (error.networkResponse != null && (error.networkResponse.statusCode == 401
								|| error.networkResponse.statusCode == 403) && isAdded()) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				});
	}

	/** Shows the most urgent open task; null shows the empty text, or the failure text when loading failed. */
	public void showUrgentTask(JSONObject task, boolean failed) {
		// Null before onCreateView has bound the views, so a host calling this early gets no
		// effect.
		if (mUrgentLayout == null) {
			return;
		}
		if (task == null) {
			mUrgentLayout.setVisibility(View.GONE);
			mUrgentEmpty.setVisibility(View.VISIBLE);
			// With failed true the load-failure text is shown; otherwise a null task reads as
			// having no urgent task.
			mUrgentEmpty.setText(failed ? ralrano.core.R.string.get_data_fail : R.string.home_urgent_none);
			return;
		}
		mUrgentEmpty.setVisibility(View.GONE);
		mUrgentLayout.setVisibility(View.VISIBLE);
		mUrgentTitle.setText(task.optString("title"));
		mUrgentTime.setText(GKUtils.getFormatDate(getActivity(), task.optString("expired_time")));
	}

	@Override
	public void onCountChanged(int count) {
		// Zero or a negative count hides the badge; a positive count re-attaches it to the menu
		// button and styles it each time.
		if (count <= 0) {
			mBadgeView.setVisibility(View.GONE);
		} else {
			mBadgeView.setVisibility(View.VISIBLE);
			mBadgeView.setBadgeCount(count);
			mBadgeView.setTargetView(mMenuBtn);
			mBadgeView.setTextColor(Color.parseColor("#ff0000"));
			mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
		}
	}
}
