/*
 * Hosts two steps: the chapter list and the send step. A normal start opens the chapter list. A
 * resend opens the send step directly, using chapters parsed from "reContent". Picker results
 * arrive in onActivityResult keyed by request code, are turned into SuperChapterEntity lists and
 * are handed to the chapter fragment, with null standing for a cancelled pick. The send fragment
 * calls getSendContent to get the JSON it publishes, built from the resend chapters when present
 * and otherwise from the chapter list.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;

import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a course: the chapter list (SuperCreateCourseFragment1), then title, recipients and
 * sending (SuperCreateSendFragment). The pickers the chapter list starts answer here and become
 * chapters. Extras "isReSend" and "reContent" (the "sections" of a published course) send a course
 * again: its chapters go straight to the sending step.
 */
public class SuperCreateCoursePager extends SuperCreateBasePager implements SuperCreateSendFragment.SendContentProvider {

    /** Section media types of a published course, by chapter type (0 video, 1 pdf, 2 plan task, 3 light app). */
    private static final int[] MEDIA_TYPES = { 0, 1, 100, 6 };

    /**
     * Both steps are created with the activity, so initSteps and onActivityResult can reach them
     * before either is shown.
     */
    private SuperCreateCourseFragment1 mChapterFragment = new SuperCreateCourseFragment1();
    private SuperCreateSendFragment mSendFragment = new SuperCreateSendFragment();
    /**
     * Non-null only in resend mode, and then it takes precedence over the chapter list.
     */
    private List<SuperChapterEntity> mReSendChapters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isReSend = getIntent().getBooleanExtra("isReSend", false);
        if (isReSend) {
            mReSendChapters = sectionsToChapters(getIntent().getStringExtra("reContent"));
            Bundle args = new Bundle();
            args.putBoolean("is_resend", true);
            mSendFragment.setArguments(args);
        }
        // Index 1 is the send step, matching the order of the steps passed here.
        initSteps(isReSend ? 1 : 0, mChapterFragment, mSendFragment);
    }

    private static List<SuperChapterEntity> sectionsToChapters(String sections) {
        List<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
        try {
            JSONArray array = new JSONArray(sections);
            for (int i = 0; i < array.length(); i++) {
                JSONObject section = array.getJSONObject(i);
                int mediaType = section.optInt("media_type");
                // Reverses MEDIA_TYPES, and any unknown media type becomes 0; for example
                // media_type 100 gives type 2, which is sent again as 100.
                int type = mediaType == 1 ? 1 : mediaType == 100 ? 2 : mediaType == 6 ? 3 : 0;
                chapters.add(new SuperChapterEntity(section.optString("title"), type, section.optString("url")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only when the code is RESULT_OK and data is present.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
        case 0: // chapter kind: 0 file, 1 library, 2 mobile task, 3 light app, 4 cancel
            // A cancelled pick reports 4, the same value as choosing cancel.
            mChapterFragment.setTypeWindowIndex(ok ? data.getIntExtra("index", 4) : 4);
            break;
        case 1: // file kind: 0 video, 1 pdf, 2 cancel
            mChapterFragment.setFileWindowIndex(ok ? data.getIntExtra("index", 2) : 2);
            break;
        case 2: // library materials
        case 6: // a light app
            // Each picked material becomes one chapter; a cancel passes null.
            mChapterFragment.setSelectedChapters(ok ? matrialsToChapters(data) : null);
            break;
        case 3: // a mobile task made in MobileTaskEditPager
            mChapterFragment.setSelectedChapters(ok ? oneChapter(data.getStringExtra("chapter_title"), 2,
                    data.getStringExtra("chapter_url")) : null);
            break;
        case 4: // an uploaded video; "" means none
        case 5: // an uploaded pdf
            String refUrl = ok ? data.getStringExtra("refUrl") : null;
            // A null or empty refUrl yields null. Request 5 with refUrl "x" yields one untitled
            // chapter of type 1.
            mChapterFragment.setSelectedChapters(GeneralTools.isEmpty(refUrl) ? null
                    : oneChapter("", requestCode == 4 ? 0 : 1, refUrl));
            break;
        case SuperCreateSendFragment.REQUEST_MEMBERS:
            // A cancelled member pick keeps the recipients already set.
            if (ok) {
                mSendFragment.setSendToMembers(data);
            }
            break;
        }
    }

    private static List<SuperChapterEntity> oneChapter(String title, int type, String url) {
        List<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
        chapters.add(new SuperChapterEntity(title, type, url));
        return chapters;
    }

    @SuppressWarnings("unchecked")
    private static List<SuperChapterEntity> matrialsToChapters(Intent data) {
        List<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
        List<SuperMatrialEntity> matrials = (List<SuperMatrialEntity>) data
                .getSerializableExtra(SuperCreateAddMatrialPager.EXTRA_MATRIALS);
        if (matrials != null) {
            for (SuperMatrialEntity matrial : matrials) {
                try {
                    // A material whose JSON does not parse is skipped, and the rest are kept.
                    JSONObject json = new JSONObject(matrial.getMatrialJson());
                    // The material type is used as the chapter type as is, so it must be in 0–3 to
                    // index MEDIA_TYPES later.
                    chapters.add(new SuperChapterEntity(json.optString("title"), matrial.getMatrialType(),
                            json.optString("url")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return chapters;
    }

    /** The course as it is published: its chapters in their order. */
    @Override
    public JSONObject getSendContent() throws JSONException {
        List<SuperChapterEntity> chapters = mReSendChapters != null ? mReSendChapters
                : mChapterFragment.getAllChapters();
        JSONArray sections = new JSONArray();
        for (int i = 0; i < chapters.size(); i++) {
            SuperChapterEntity chapter = chapters.get(i);
            // Titles are trimmed and order is 1-based; for example a pdf second in the list gives
            // media_type 1 and order 2.
            sections.put(new JSONObject().put("title", chapter.getChapterTitle().trim())
                    .put("url", chapter.getChapterUrl())
                    .put("media_type", MEDIA_TYPES[chapter.getChapterType()]).put("order", i + 1));
        }
        return new JSONObject().put("type", "course").put("sections", sections);
    }
}
