/*
 * Shows an activity score dial. A listener callback receives a JSON object and derives the user's
 * percentage and a comparison percentage from it. A background thread then steps the dial up one
 * point every 20 ms. The fragment joins the static proxy once its view exists and leaves it in
 * onDestroy. The dial angle is set from the worker thread, while the label text is set through
 * Handler messages 1 and 2.
 */
package com.ralrano.model.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.graph.DashboardeArcView;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

public class MPSDashActiveFragment extends Fragment implements OnDashBoradDataChangeListener{
    /**
     * Shared by every instance. onActivityCreated adds each fragment and onDestroy removes it, so
     * onChanged reaches only fragments between those two calls.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnDashBoradDataChangeListener.class);
    private DashboardeArcView mDashboardeArcView;
    private TextView mScore;
    private TextView mOtherScore;
    private float mPreScore = 0f;
    private float mOtherPreScore = 0f;
    /**
     * Current animation step. It is reset to 0 when a run finishes, so the next run counts up from
     * zero.
     */
    private float mProgress = 0f;
    private TextView mContent;
    private String mReportInfo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_dashboarde_active_fragment, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }

    private void initViews() {
        mDashboardeArcView = (DashboardeArcView) getView().findViewById(R.id.mployees);
        mScore = (TextView) getView().findViewById(R.id.my_score_tv);
        mOtherScore = (TextView) getView().findViewById(R.id.other_score_tv);
        mContent = (TextView) getView().findViewById(R.id.my_content_tv);
    }

    private void setData() {
        mOtherScore.setText(getString(ralrano.core.R.string.dashboard_power_score_other)
                 + Math.round(mOtherPreScore) + "%");
        // Captured after onChanged has set the tip text, so getReportInfo returns the latest tip,
        // or an empty string before any data.
        mReportInfo = mContent.getText().toString();
        startScoreAnimation();
    }

    //开启转盘分数改变动画
    private void startScoreAnimation() {
        new Thread(new Runnable() {
            public void run() {
                // Locking on the fragment makes a second run wait until the first has finished and
                // reset mProgress, instead of both stepping the same counter.
                synchronized (MPSDashActiveFragment.this) {
                    // Example: mPreScore 25 runs 26 steps, about 520 ms. At 3.6 degrees per point,
                    // 100 percent maps to a full 360-degree turn.
                    while (mProgress <= mPreScore) {
                        mProgress += 1;
                        mDashboardeArcView.setAngle(mProgress * 3.6f, mOtherPreScore * 3.6f);
                        handler.sendEmptyMessage(1);
                        SystemClock.sleep(20);
                    }
                    // Message 2 replaces the truncated step count with the rounded target, so 24.6
                    // shows as 25%.
                    handler.sendEmptyMessage(2);
                    mProgress = 0;
                }
            }
        }).start();
    }

    /**
     * 修改分数
     */
    Handler handler = new Handler() {
        // A no-argument Handler runs on the looper of the thread that built the fragment, so label
        // changes happen there rather than on the worker thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mScore.setText((int) mProgress + "%");
            } else if (msg.what == 2) {
                mScore.setText(Math.round(mPreScore) + "%");
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregistering comes before the view's reyleBitmap call, so no further callback reaches
        // this fragment during teardown.
        listeners.removeListener(this);
        mDashboardeArcView.reyleBitmap();
        super.onDestroy();
    }

    @Override
    public void onChanged(JSONObject json) {
        JSONObject mJsonObject;
        if (json != null) {
            mContent.setVisibility(View.VISIBLE);
            mJsonObject = json.optJSONObject("learner_activity_statistic");
            double hot = mJsonObject.optDouble("hot_user_count");
            double active = mJsonObject.optDouble("active_users_count");
            //排名统计
            JSONObject rank = mJsonObject.optJSONObject("rank");
            // Without a rank object, avg is NaN. NaN fails the > 100 test below, and
            // Math.round(NaN) is 0, so the comparison label reads 0%.
            Double avg = rank != null ? rank.optDouble("avg") : Double.NaN;
            //排名提示
            mContent = (TextView) getView().findViewById(R.id.my_content_tv);
            JSONObject msgJsonObject = rank != null ? rank.optJSONObject("tips") : null;
            if (msgJsonObject == null) {
                mContent.setText("");
            } else if (GeneralTools.isZh(getActivity())) {
                mContent.setText(msgJsonObject.optString("cn"));
            } else {
                mContent.setText(msgJsonObject.optString("en"));
            }
            mOtherPreScore = (float)(avg * 100);
            // Example: 30 hot users of 120 active gives 25. Zero or missing active users give 0
            // instead of a division.
            mPreScore = active > 0 ? (float)(hot * 100 / active) : 0f;
            if (mOtherPreScore > 100) {
                mOtherPreScore = 100;
            }
            if (mPreScore > 100) {
                mPreScore = 100;
            }
            setData();
        } else {
            mOtherPreScore = 0;
            mPreScore = 0;
            mContent.setVisibility(View.GONE);
            setData();
        }
    }

    public String getReportInfo() {
        return mReportInfo;
    }
}
