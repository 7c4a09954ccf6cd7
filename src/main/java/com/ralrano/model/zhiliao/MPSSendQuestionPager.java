/*
 * Hosts the three steps in one container and keeps the description and the chosen subjects between
 * them. The title fragment stays added and is only hidden while another step is shown. Each step
 * goes on the back stack with the current value as its arguments. When a step reports a value, the
 * activity stores it, forwards it to the title fragment and pops the step, which shows the title
 * fragment again.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asking a question: the title step (MPSSendQuestionFragment1, extra keywords as its first text),
 * the description step (MPSSendQuestionFragment2) and the subject step (MPSSendQuestionFragment3).
 * RESULT_OK once the question is sent.
 */
public class MPSSendQuestionPager extends BaseActivity implements MPSSendQuestionFragment1.SendQuestionCallback {

    /**
     * Kept so later steps can hide it and values can be passed to it without a lookup by tag.
     */
    private MPSSendQuestionFragment1 mTitleFragment;
    private String mDescription;
    private List<JSONObject> mMavens = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_send_question_pager);
        mTitleFragment = new MPSSendQuestionFragment1();
        Bundle args = new Bundle();
        // A missing extra puts null under "keywords".
        args.putString("keywords", getIntent().getStringExtra("keywords"));
        mTitleFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.send_question_container, mTitleFragment, MPSSendQuestionFragment1.TAG).commit();
    }

    @Override
    public void onFragmentSwitch(int id) {
        Fragment step;
        Bundle args = new Bundle();
        // id 1 opens the description step and 2 the subject step; any other id does nothing.
        if (id == 1) {
            step = new MPSSendQuestionFragment2();
            args.putString("description", mDescription);
        } else if (id == 2) {
            step = new MPSSendQuestionFragment3();
            // Only ids are passed; the subject step matches them against the subjects it loads
            // itself.
            ArrayList<String> ids = new ArrayList<String>();
            for (JSONObject maven : mMavens) {
                ids.add(maven.optString("id"));
            }
            args.putStringArrayList("maven_ids", ids);
        } else {
            return;
        }
        step.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding instead of replacing keeps the title fragment and its entered text alive, and
        // popping the back stack undoes both the hide and the add.
        ft.hide(mTitleFragment);
        ft.add(R.id.send_question_container, step);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onSendCanceled() {
        finish();
    }

    @Override
    public void onSendCompleted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDescriptionChanged(String str) {
        // Stored first, so a reopened description step starts with this text.
        mDescription = str;
        mTitleFragment.setDescriptionInfo(str);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMavenChanged(List<JSONObject> mavens) {
        mMavens = mavens;
        mTitleFragment.setMavenInfo(mavens);
        getSupportFragmentManager().popBackStack();
    }
}
