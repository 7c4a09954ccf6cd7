/*
 * Hosts the two steps of mobile task creation and routes activity results into them. The steps
 * start their pickers on this activity, so the results arrive here by request code. Code 0 is a
 * picked file for step one, 1 is a member selection and 2 is a category JSON, both of these for
 * step two. The getters pass step one's content on to step two.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;

import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.ThumbnailTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes a mobile task: the description with one image or video (SuperCreateMobileTaskFragment1),
 * then title, recipients, category and deadline (SuperCreateMobileTaskFragment2). The extras are the
 * second step's arguments; with "is_resend" it opens on the second step.
 */
public class SuperCreateMobileTaskPager extends SuperCreateBasePager {

    /**
     * Both steps are created with the activity, so results and getters can reach them before they
     * are shown.
     */
    private SuperCreateMobileTaskFragment1 mContentFragment = new SuperCreateMobileTaskFragment1();
    private SuperCreateMobileTaskFragment2 mSendFragment = new SuperCreateMobileTaskFragment2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole extras bundle becomes step two's arguments, including "is_resend".
        mSendFragment.setArguments(getIntent().getExtras());
        // A resend opens on index 1, so step one is skipped.
        initSteps(getIntent().getBooleanExtra("is_resend", false) ? 1 : 0, mContentFragment, mSendFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent leaves every step unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 0) {
            // realPath turns the picked Uri into a file path. A null path is ignored by
            // setAttachment.
            mContentFragment.setAttachment(SuperCreateNoticePager.realPath(this, data.getData()));
        } else if (requestCode == 1) {
            List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
            // The select-all flag, its count and filter, and the member list are passed to step
            // two in one call.
            mSendFragment.setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                    data.getIntExtra("select_all_mode_count", 0), data.getStringExtra("select_all_mode_filter"),
                    members);
        } else if (requestCode == 2) {
            try {
                // Malformed "json_obj" text throws a JSONException, which is printed while the
                // category stays unchanged.
                mSendFragment.setTypeValue(new JSONObject(data.getStringExtra("json_obj")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Recipients are picked among the company's members, not on the learner side. */
    public boolean isStudentEnd() {
        return false;
    }

    public String getContent() {
        return mContentFragment.getContent();
    }

    public String getAttachmentUrl() {
        return mContentFragment.getAttachmentUrl();
    }

    public ThumbnailTools.ThumbnailType getAttachmentType() {
        return mContentFragment.getAttachmentType();
    }
}
