/*
 * Shows coaching time as hour and minute digits, plus an average and a ranking tip, filled from a
 * DashBoardEntity that arrives through a listener proxy. onChanged stores the entity before
 * touching any view, and initViews replays the stored entity. Data delivered before the views were
 * found is therefore shown once they exist. onPageChanged re-reads the entity from the hosting
 * MPSDashboardPager activity, applies it, then runs the slide-in and flip animations.
 */
package com.ralrano.model.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.utils.GeneralTools;

import java.math.BigDecimal;

public class MPSDashSupportFragment extends Fragment implements View.OnClickListener, OnDashBoradChangeListener{
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnDashBoradChangeListener.class);
    
    private DashBoardEntity mBoardEntity;
    /**
     * Rank average used for the average label. It keeps its last value when a later update has no
     * rank.
     */
    private float mAverageSupportTime;
    private float mPersonSupportTime;
    //平均辅导时间
    private TextView mAverageTv;
    //被辅导人数
    private TextView mSupportTv;
    //小时
    private TextView mHourTv;
    //分钟
    private TextView mMinTv;
    //时长
    private int mHTime,minTime;
    //底部布局
    private LinearLayout mBottomLayout;
    //提示
    private TextView mSupportInfoTv;
    private String mReportInfo = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_fragment_home_table_support, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }
    
    protected void initViews() {
        mHourTv = (TextView) getView().findViewById(R.id.h_tv);;
        mMinTv = (TextView)getView().findViewById(R.id.m_tv);
        mAverageTv = (TextView) getView().findViewById(R.id.average_tv);
        mSupportTv = (TextView) getView().findViewById(R.id.support_person_tv);
        mBottomLayout = (LinearLayout) getView().findViewById(R.id.bottom_lay);;
        mSupportInfoTv = (TextView) getView().findViewById(R.id.support_info_tv);;
        // Shows 0 until onChanged supplies a rank average.
        mAverageTv.setText(String.format(getString(ralrano.core.R.string.super_boss_average_time),Math.round(mAverageSupportTime)));
        mHourTv.setOnClickListener(this);
        mMinTv.setOnClickListener(this);
    
        // Replays an entity stored by an earlier onChanged. A null entity changes nothing.
        onChanged(mBoardEntity);
    }

    @Override
    public void onClick(View v) {
        if(v == mHourTv || v == mMinTv) {
            startRotation(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The supporter count slides in from the left, the average from the right, and the bottom
     * block up from one screen height, all fading in over 800 ms. Both time digits then flip.
     */
    private void startAnimal() {
        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(
                ObjectAnimator.ofFloat(mSupportTv, "translationX", -GeneralTools.getScreenWidth(getActivity()), 0),
                ObjectAnimator.ofFloat(mSupportTv, "alpha", 0.0f,1.0f),
                ObjectAnimator.ofFloat(mAverageTv, "translationX", GeneralTools.getScreenWidth(getActivity()), 0),
                ObjectAnimator.ofFloat(mAverageTv, "alpha", 0.0f,1.0f),
                ObjectAnimator.ofFloat(mBottomLayout, "translationY", GeneralTools.getScreenHeight(getActivity()), 0),
                ObjectAnimator.ofFloat(mBottomLayout, "alpha", 0.0f,1.0f));
        set1.setDuration(800).start();
        startRotation(mHourTv);
        startRotation(mMinTv);
    }
    
    /**
     * One full turn about the X axis while fading in, over 800 ms. Tapping either digit replays
     * it.
     */
    private void startRotation(View v) {
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(
                ObjectAnimator.ofFloat(v, "rotationX", 0f,360f),
                ObjectAnimator.ofFloat(v, "alpha", 0.0f,1.0f));
        set2.setDuration(800).start();
    }

    @Override
    public void onChanged(DashBoardEntity mBoardEntity) {
        // Stored before the try, so the entity is kept even if a view update below throws, and
        // initViews can apply it later.
        this.mBoardEntity = mBoardEntity;
        try {
            if (mBoardEntity != null) {
                DashBoardEntity.AverageTaskCover taskCover = mBoardEntity.getAverage_task_cover();
                DashBoardEntity.Rank mRank = taskCover.getRank();
                if (mRank != null) {
                    if (GeneralTools.isZh(getActivity())) {
                        mSupportInfoTv.setText(mRank.getTips().getCn());
                    } else {
                        mSupportInfoTv.setText(mRank.getTips().getEn());
                    }
                }
                // Read after the tip is set. With no rank, the previous tip stays and is reported.
                mReportInfo = mSupportInfoTv.getText().toString();
                // The statistic is split as minutes: 135 gives 2 h 15 min.
                int mySupprot = taskCover.getStatistic();
                mHTime = mySupprot / 60;
                minTime = mySupprot % 60;
                // Hours are held to one digit, so 700 minutes shows as 9 h 40 min.
                if (mHTime > 9) {
                    mHTime = 9;
                }
                mHourTv.setText(mHTime + "");
                mMinTv.setText(minTime + "");
                
                if (mRank != null) {
                    mAverageSupportTime = mRank.getAvg();
                }
                // Rounded half-up to a whole number before formatting, so 12.5 becomes 13.
                int average = (int)(new BigDecimal(mAverageSupportTime).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue());
                mAverageTv.setText(String.format(getString(ralrano.core.R.string.super_boss_average_time), average));
                
            }
        } catch (Exception e) {
            // The failure is only printed; labels set before it keep their new values.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        listeners.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPageChanged(DashBoardEntity mBoardEntity) {
        // The passed entity is ignored in favour of the one held by the host activity, which must
        // be an MPSDashboardPager or the cast throws.
        MPSDashboardPager mDashboardPager = (MPSDashboardPager) getActivity();
        onChanged(mDashboardPager.getmDashBoardEntity());
        // Labels are refreshed before the animations, so the flipped digits show the new values.
        startAnimal();
    }

    public String getReportInfo() {
        return mReportInfo;
    }
}
