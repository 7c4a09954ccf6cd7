/*
 * Shows a skill-promotion score: the share of active users who finished, next to a ranked average,
 * read from a JSON object delivered by a listener proxy. onChanged computes both percentages and
 * the language-specific tip. setData then writes the comparison label and starts a worker thread
 * that raises the view's score one point every 20 ms. A Handler on the thread that built the
 * fragment turns messages 1 and 2 into the counting label and the final rounded value. Both values
 * are held below 100, topping out at 99.9.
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
import com.ralrano.graph.DashboardeMployeesView;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

public class MPSDashMployeesFragment extends Fragment implements OnDashBoradDataChangeListener{
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnDashBoradDataChangeListener.class);
    private DashboardeMployeesView mDashboardeMployeesView;
    private TextView mScore;
    private TextView mOtherScore;
    private float mPreScore = 0f;
    private float mOtherPreScore = 0f;
    private float mProgress = 0f;
    private TextView mContent;
    /**
     * Starts null, so getReportInfo returns null until the first onChanged.
     */
    private String mReportInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_dashboarde_ele_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }

    private void initViews() {
        mDashboardeMployeesView = (DashboardeMployeesView) getView().findViewById(R.id.mployees);
        mScore = (TextView) getView().findViewById(R.id.my_score_tv);
        mOtherScore = (TextView) getView().findViewById(R.id.other_score_tv);
        mContent = (TextView) getView().findViewById(R.id.my_content_tv);
    }

    private void setData() {
        mOtherScore.setText(getString(ralrano.core.R.string.dashboard_power_score_other)
                + Math.round(mOtherPreScore) + "%");
        // Read after onChanged has set the tip, so the report holds the current tip text.
        mReportInfo = mContent.getText().toString();
        startScoreAnimation();
    }

    /**
     * 转盘分数改变动画
     */
    private void startScoreAnimation() {
        new Thread(new Runnable() {
            public void run() {
                // The lock queues a new run behind one in progress, so they do not step mProgress
                // at the same time.
                synchronized (MPSDashMployeesFragment.this) {
                    // Example: mPreScore 99.9 steps from 1 to 100, about 2 s. mPreScore 0 still
                    // runs one step.
                    while (mProgress <= mPreScore) {
                        mProgress += 1;
                        mDashboardeMployeesView.setScore(mProgress, mOtherPreScore);
                        handler.sendEmptyMessage(1);
                        SystemClock.sleep(20);
                    }
                    // Message 2 shows the rounded target, so a capped 99.9 reads 100%.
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
        listeners.removeListener(this);
        // Called after unregistering, so no callback arrives once the view's reyleBitmap has run.
        mDashboardeMployeesView.reyleBitmap();
        super.onDestroy();
    }

    @Override
    public void onChanged(JSONObject json) {
        JSONObject mJsonObject;
        if (json != null) {
            mContent.setVisibility(View.VISIBLE);
            mJsonObject = json.optJSONObject("learner_skill_promotion");
            double hot = mJsonObject.optDouble("finish_count");
            double active = mJsonObject.optDouble("active_users_count");
            //排名统计
            JSONObject rank = mJsonObject.optJSONObject("rank");
            // A missing rank gives NaN. NaN fails the >= 100 test, and Math.round(NaN) is 0, so
            // the comparison label reads 0%.
            Double avg = rank != null ? rank.optDouble("avg") : Double.NaN;
            //排名提示
            JSONObject msgJsonObject = rank != null ? rank.optJSONObject("tips") : null;
            if (msgJsonObject == null) {
                mContent.setText("");
            } else if (GeneralTools.isZh(getActivity())) {
                mContent.setText(msgJsonObject.optString("cn"));
            } else {
                mContent.setText(msgJsonObject.optString("en"));
            }
            mOtherPreScore = (float)(avg * 100);
            // Example: 45 finished of 50 active users gives 90. Zero or missing active users give
            // 0.
            mPreScore = active > 0 ? (float)(hot * 100 / active) : 0f;
            // At or above 100 the value becomes 99.9, so 50 of 50 is stored as 99.9.
            if (mOtherPreScore >= 100) {
                mOtherPreScore = 99.9f;
            }
            if (mPreScore >= 100) {
                mPreScore = 99.9f;
            }
            setData();
        } else {
            mOtherPreScore = 0f;
            mPreScore = 0f;
            mContent.setVisibility(View.GONE);
            setData();
        }
    }

    public String getReportInfo() {
        return mReportInfo;
    }
}
