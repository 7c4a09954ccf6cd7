/*
 * Shows one course with a two-page pager for summary and catalog, plus a favourite toggle in the
 * title bar. It parses the "data" extra into mData before super.onCreate, so the data is set
 * before any fragment can call getData(), and the activity acts as the fragments'
 * CourseDetailBundle host. The tab highlight follows the pager through onPageSelected, and taps on
 * the tabs move the pager. The favourite state starts from is_collect in the extra and afterwards
 * changes only to match the server's reply to each toggle.
 */
package com.ralrano.retain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A college course: its summary and catalog tabs, and the favourite switch. Started with the
 * course row's JSON as the "data" extra.
 */
public class SBCourseDetailPager extends BaseActivity implements SBCourseCatalogFragment.CourseDetailBundle,
        View.OnClickListener {

    public static final String TAG = SBCourseDetailPager.class.getSimpleName();

    private JSONObject mData;
    private ViewPager mViewPager;
    private TextView mSummaryTab;
    private TextView mCatalogTab;
    private ImageView mBackBtn;
    private ImageView mCollectBtn;
    private boolean mIsCollect;
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing or malformed extra yields an empty object, so the page still opens with no
        // title, id 0 and the favourite switch off.
        try {
            mData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            mData = new JSONObject();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sb_course_detail_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mCollectBtn = (ImageView) findViewById(R.id.sb_detail_collect);
        ((TextView) findViewById(R.id.titlebar_title)).setText(mData.optString("name"));
        mSummaryTab = (TextView) findViewById(R.id.sb_detail_tab_summary);
        mCatalogTab = (TextView) findViewById(R.id.sb_detail_tab_catalog);
        mViewPager = (ViewPager) findViewById(R.id.sb_detail_vp);
        mBackBtn.setOnClickListener(this);
        mCollectBtn.setOnClickListener(this);
        mSummaryTab.setOnClickListener(this);
        mCatalogTab.setOnClickListener(this);
        mIsCollect = mData.optBoolean("is_collect");
        showCollect();

        // Page order matters: index 0 is the summary and index 1 is the catalog, which matches
        // showTab and the tab click handling.
        List<Fragment> pages = new ArrayList<Fragment>();
        pages.add(new SBCourseSummaryFragment());
        pages.add(new SBCourseCatalogFragment());
        mViewPager.setAdapter(new PlanTaskManagerPagerAdapter(getSupportFragmentManager(), pages));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        // onPageSelected is not called for the initial page, so the first tab is highlighted
        // directly.
        showTab(0);
    }

    @Override
    public JSONObject getData() {
        return mData;
    }

    private void showTab(int position) {
        mSummaryTab.setSelected(position == 0);
        mCatalogTab.setSelected(position == 1);
    }

    private void showCollect() {
        mCollectBtn.setImageResource(mIsCollect ? R.drawable.ic_v4_favorite_active : R.drawable.ic_v4_favorite_normal);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mSummaryTab) {
            mViewPager.setCurrentItem(0);
        } else if (v == mCatalogTab) {
            mViewPager.setCurrentItem(1);
        } else if (v == mCollectBtn) {
            switchCollect();
        }
    }

    /** POST custom course/starbucks/class/collect/ {course} adds or removes the course from the favourites. */
    private void switchCollect() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The body holds only the course id, so the same call serves as the toggle, and the new
        // state is taken from the reply's is_collect instead of being flipped locally.
        params.put("course", mData.optInt("id"));
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getCustomHost() + "course/starbucks/class/collect/",
                params, AppConfig.DEFAULT_HTTP_TIMEOUT, true, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply counts as success only when code is present and equals 0; with
                        // no code, the default -1 makes it fail and the icon stays unchanged.
                        if (response != null && response.optInt("code", -1) == 0) {
                            mIsCollect = response.optBoolean("is_collect");
                            try {
                                // Writing the new state back into mData keeps the data handed to
                                // the tabs through getData() in step with the icon.
                                mData.put("is_collect", mIsCollect);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            showCollect();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An expired sign-in (401 or 403) shows the token alert; any other
                        // failure, including one with no network response, shows a network-error
                        // toast.
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(SBCourseDetailPager.this);
                        } else {
                            GeneralTools.showToast(SBCourseDetailPager.this, ralrano.core.R.string.task_network_error);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The exit animation is applied after super.onBackPressed so the system back key closes
        // the page the same way as the title-bar back button.
        super.onBackPressed();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
