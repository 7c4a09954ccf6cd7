/*
 * Shows the average cost per pushed task and an animated count of people pushed to, filled from a
 * DashBoardEntity delivered through a listener proxy. onChanged only fills the labels. The
 * slide-in, count-up and flower animations start from onPageChanged, which first re-reads the
 * entity from the hosting MPSDashboardPager activity. The count-up is a Runnable that reposts
 * itself on a Handler until the shown count reaches mPushCount.
 */
package com.ralrano.model.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.utils.GeneralTools;

import java.math.BigDecimal;

public class MPSDashCostFragment extends Fragment implements View.OnClickListener, OnDashBoradChangeListener{
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnDashBoradChangeListener.class);
    private DashBoardEntity mBoardEntity;
    private TextView mConstTv;
    private TextView mPushNumTv;
    private TextView mInfoTv;
    private ImageView mFlowerImv;
    //要推送到多少人
    private int mPushCount;
    //自增幅度
    private int mPeriodUp;
    /**
     * Delay in ms between count-up ticks, chosen in startAnimal.
     */
    private int mRatoValueTime;
    private int mCurrentCount;
    /**
     * Target total count-up time in ms, and the number of ticks it aims for when the count is at
     * least REPEAT_COUNT.
     */
    private final int ANIMAL_TIME = 1000;
    private final int REPEAT_COUNT = 50;
    private String mReportInfo = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_fragment_home_table_cost, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }
    
    protected void initViews() {
        mConstTv = (TextView) getView().findViewById(R.id.cost_tv);
        mPushNumTv = (TextView) getView().findViewById(R.id.pushed_num_tv);
        mInfoTv = (TextView) getView().findViewById(R.id.info_tv);;
        mFlowerImv = (ImageView)getView().findViewById(R.id.flower_imv);
        // mPushCount is still 0 here until onChanged supplies a value.
        mPushNumTv.setText(mPushCount + getString(ralrano.core.R.string.super_boss_push_nums));
        mPushNumTv.setOnClickListener(this);
        mFlowerImv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == mFlowerImv) {
            startAlpha(v);
        }
    }

    @Override
    public void onChanged(DashBoardEntity mBoardEntity) {
        try {
            if (mBoardEntity != null) {
                DashBoardEntity.AverageTaskCost mCost = mBoardEntity.getAverage_task_cost();
                double constVaule =0.0;
                // Both parts must be nonzero. Otherwise the value stays 0.0 and there is no
                // division by a zero count.
                if (mCost.getStatistic() != 0 && mCost.getCost() != 0) {
                    // Rounded half-up to two decimals: a cost of 250 over 3 pushes gives 83.333…,
                    // then 83.33.
                    constVaule = new BigDecimal((double)mCost.getCost() / mCost.getStatistic()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                
            // Zero is written as 0.00 because String.valueOf(0.0) would print 0.0.
            if (constVaule == 0.0) {
                mConstTv.setText("0.00");
            } else {
                mConstTv.setText(String.valueOf(constVaule));
            }
                mPushCount = mCost.getStatistic();
                mPushNumTv.setText(mPushCount + getString(ralrano.core.R.string.super_boss_push_nums));
                DashBoardEntity.Rank rank = mCost.getRank();
                if (rank != null) {
                    if (GeneralTools.isZh(getActivity())) {
                        mInfoTv.setText(rank.getTips().getCn());
                    } else {
                        mInfoTv.setText(rank.getTips().getEn());
                    }
                }
                // Taken after the tip is set. When rank is null, the previous tip text stays and
                // is reported.
                mReportInfo = mInfoTv.getText().toString();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fades in and grows from half size to 1.1 times over 800 ms. It also replays when the flower
     * is tapped.
     */
    private void startAlpha(View v) {
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(
                ObjectAnimator.ofFloat(v, "alpha", 0.0f,1.0f),
                ObjectAnimator.ofFloat(v, "scaleX", 0.5f,1.1f),
                ObjectAnimator.ofFloat(v, "scaleY", 0.5f,1.1f));
        set2.setDuration(800).start();
    }

    private void startAnimal() {
        AnimatorSet set1 = new AnimatorSet();
        // The cost slides in from one screen width to the left and the tip rises from one screen
        // height below, both fading in over 800 ms.
        set1.playTogether(
                ObjectAnimator.ofFloat(mConstTv, "translationX", -GeneralTools.getScreenWidth(getActivity()), 0),
                ObjectAnimator.ofFloat(mConstTv, "alpha", 0.0f,1.0f),
                ObjectAnimator.ofFloat(mInfoTv, "translationY", GeneralTools.getScreenHeight(getActivity()), 0),
                ObjectAnimator.ofFloat(mInfoTv, "alpha", 0.0f,1.0f));
        set1.setDuration(800).start();
        
        // With no pushes, the count-up is skipped and the label keeps what onChanged wrote.
        if(mPushCount > 0) {
        //自增动画
        mCurrentCount = 0;
        // Integer division sets the step. 130 pushes gives a step of 2 every 20 ms, 65 ticks. 20
        // pushes gives 0, so the step becomes 1 every 50 ms, 20 ticks, about 1000 ms.
        mPeriodUp = mPushCount /REPEAT_COUNT;
        if(mPeriodUp == 0) {
            mPeriodUp = 1;
            mRatoValueTime = ANIMAL_TIME / mPushCount;
        } else {
            mRatoValueTime = ANIMAL_TIME / REPEAT_COUNT;
        }
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurrentCount += mPeriodUp;
                // The last step may overshoot: 125 in steps of 2 reaches 126. The value is then
                // clamped and no further tick is posted.
                if(mCurrentCount >= mPushCount) {
                    mCurrentCount = mPushCount;
                    mPushNumTv.setText(mCurrentCount + getString(ralrano.core.R.string.super_boss_push_nums));
                }else {
                    mHandler.postDelayed(this, mRatoValueTime);
                    mPushNumTv.setText(mCurrentCount + getString(ralrano.core.R.string.super_boss_push_nums));
                }
            }
        }, mRatoValueTime);
        }        
        startAlpha(mFlowerImv);
    }
    
    @Override
    public void onDestroy() {
        listeners.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPageChanged(DashBoardEntity mBoardEntity) {
        // The argument is not used. The entity comes from the host activity, which must be an
        // MPSDashboardPager or the cast throws.
        MPSDashboardPager mDashboardPager = (MPSDashboardPager) getActivity();
        onChanged(mDashboardPager.getmDashBoardEntity());
        // Data is applied first so mPushCount is current when the count-up starts.
        startAnimal();
    }

    public String getReportInfo() {
        return mReportInfo;
    }
}
