/*
 * Robolectric tests of the record detail screens, each opened through open with detail_id, status
 * 2 and type-specific extras. The course, exam and survey tests read the state counts from the tab
 * labels joined by tabs. The export test reads dialogs through dialogText. The course and survey
 * tests then build the activity each screen starts and check what it shows.
 */
package com.ralrano.model.admin.history;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: a record's detail screen counts its members per state, lists them, exports, and opens its content. */
public class SuperRecordPagerTest extends AppTest {

    /**
     * extras are read as key, value pairs, so an odd count would index past the end. detail_status
     * is always 2 here.
     */
    private <T extends SuperRecordBasePager> T open(Class<T> type, String id, String... extras) throws Exception {
        signIn("learner");
        Intent in = new Intent().putExtra("detail_id", id).putExtra("detail_status", 2);
        for (int i = 0; i < extras.length; i += 2) in.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, in).setup().get();
    }

    /**
     * Joins each tab label with one space and trims the trailing one, giving e.g. "Passed(1) Not
     * passed(1) ...". Each child must be a TextView.
     */
    private static String tabs(SuperRecordBasePager p) {
        RadioGroup g = (RadioGroup) p.findViewById(R.id.super_record_tabs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) sb.append(((TextView) g.getChildAt(i)).getText()).append(' ');
        return sb.toString().trim();
    }

    /**
     * Returns "" when the latest dialog has no message view, so a waitUntil on it keeps failing
     * rather than throwing.
     */
    private static String dialogText() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void courseCountsMembersPerStateAndOpensItsSections() throws Exception {
        SuperRecordCoursePager p = open(SuperRecordCoursePager.class, "501");
        waitUntil("counts", () -> tabs(p).equals(
                "Finished(1) In progress(1) Not started(1) Expired(0) Not received(1)"));
        ListView members = (ListView) p.findViewById(R.id.super_record_list);
        assertEquals("Li Lei", ((JSONObject) members.getItemAtPosition(0)).optString("real_name"));
        assertEquals("Product basics course",
                ((TextView) p.findViewById(R.id.super_history_head_title)).getText().toString());

        // The check button opens the course's sections, and the test builds that screen from the
        // started intent.
        p.findViewById(R.id.super_history_head_check_btn).performClick();
        Intent detail = shadowOf(p).getNextStartedActivity();
        SuperActivityCourseNoticeDetail sections =
                Robolectric.buildActivity(SuperActivityCourseNoticeDetail.class, detail).setup().get();
        ListView list = (ListView) sections.findViewById(R.id.list_view);
        assertEquals("Welcome video", ((JSONObject) list.getItemAtPosition(0)).optString("title"));
        // Sending again opens course creation flagged as a resend, with the old content (which
        // names "Product manual") passed as reContent.
        sections.findViewById(R.id.titlebar_again_send).performClick();
        Intent again = shadowOf(sections).getNextStartedActivity();
        assertEquals(SuperCreateCoursePager.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("isReSend", false));
        assertTrue(again.getStringExtra("reContent").contains("Product manual"));
    }

    @Test
    public void examCountsPassedAndExpiredMembers() throws Exception {
        // Exam records also need exam_id, passed here as an extra.
        SuperRecordExamPager p = open(SuperRecordExamPager.class, "505", "exam_id", "71");
        waitUntil("counts", () -> tabs(p).equals(
                "Passed(1) Not passed(1) Unfinished(0) Expired(1) Not received(1)"));
        ListView members = (ListView) p.findViewById(R.id.super_record_list);
        // The list shows the selected tab's members, here the one passed member.
        waitUntil("passed member", () -> members.getCount() == 1);
        // getView with a null convertView inflates a fresh row, so the score is read from real
        // bound views.
        android.view.View row = members.getAdapter().getView(0, null, members);
        assertEquals("92", ((TextView) row.findViewById(R.id.super_history_score)).getText().toString());
    }

    @Test
    public void exportSendsToTheStoredAddressOrAsksForOne() throws Exception {
        SuperRecordMobileTaskPager p = open(SuperRecordMobileTaskPager.class, "502");
        p.findViewById(R.id.super_record_export).performClick();
        waitUntil("sent", () -> server.store.coll("admin_exports").size() == 1);
        assertEquals("learner@test.example", server.store.coll("admin_exports").get(0).optString("email"));
        waitUntil("done alert", () -> dialogText().equals(p.getString(ralrano.core.R.string.export_report)));

        // With the stored email emptied, export asks for an address instead. The export count
        // stays at 1, so nothing is sent.
        Preferences.putString("email", "");
        p.findViewById(R.id.super_record_export).performClick();
        settle();
        assertEquals(p.getString(ralrano.core.R.string.super_record_set_email), dialogText());
        assertEquals(1, server.store.coll("admin_exports").size());
    }

    @Test
    public void surveyOpensAWrittenAnswer() throws Exception {
        SuperRecordSurveyPager p = open(SuperRecordSurveyPager.class, "504", "survey_id", "61", "survey_task_id", "604");
        // Only the first two labels are fixed here: two submitted and one not submitted.
        waitUntil("counts", () -> tabs(p).startsWith("Submitted(2) Not submitted(1)"));
        p.findViewById(R.id.super_history_head_check_btn).performClick();
        // The answers appear as an alert list, and item 0 opens the written answer, which has its
        // text and one uploaded image.
        waitUntil("answers", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog answers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(answers).clickOnItem(0);
        Intent detail = shadowOf(p).getNextStartedActivity();
        MPSSurveyAnswerDetailPager answer =
                Robolectric.buildActivity(MPSSurveyAnswerDetailPager.class, detail).setup().get();
        assertEquals("Shorter queues", ((TextView) answer.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("1", ((TextView) answer.findViewById(R.id.uploaded_img_num)).getText().toString());
    }
}
