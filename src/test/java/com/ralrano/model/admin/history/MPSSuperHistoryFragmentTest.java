/*
 * Robolectric tests of the admin records tab, with a fake server behind them. openRecords signs
 * in, opens the admin pager on the record tab and keeps its inner ListView in shared fields.
 * position, rows and click read and drive that list for each test. The tests cover the first page
 * and paging, opening each record type, the filter round trip including an empty result, deleting
 * a failed record, and name search.
 */
package com.ralrano.model.admin.history;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.testing.AppTest;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the records tab lists, filters, searches and opens records, and deletes failed ones. */
public class MPSSuperHistoryFragmentTest extends AppTest {

    /**
     * Host activity set by openRecords; click reads the activities it starts.
     */
    private MPSSuperPager admin;
    /**
     * The pull list's inner ListView, so positions include any header or footer rows it adds.
     */
    private ListView list;

    /**
     * Must run first in each tab test, since click, position and rows need admin and list set. The
     * wait for record 501 means the first page has been bound, not just the empty adapter.
     */
    private void openRecords() throws Exception {
        signIn("learner");
        admin = Robolectric.buildActivity(MPSSuperPager.class).setup().get();
        ((RadioButton) admin.findViewById(R.id.super_tab_record)).performClick();
        settle();
        list = ((PullToRefreshListView) admin.findViewById(R.id.super_has_publish_listview)).getRefreshableView();
        waitUntil("records", () -> position(list, 501) >= 0);
    }

    /**
     * Scans every position and matches only JSONObject items by their "id", so header or footer
     * rows are skipped. It returns -1 when the id is absent, as for the sign-up record 513.
     */
    private static int position(ListView l, int id) {
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItemAtPosition(i);
            if (o instanceof JSONObject && ((JSONObject) o).optInt("id") == id) return i;
        }
        return -1;
    }

    /**
     * Counts only JSONObject items, so a list with only header or footer rows gives 0.
     */
    private static int rows(ListView l) {
        int n = 0;
        for (int i = 0; i < l.getCount(); i++) n += l.getItemAtPosition(i) instanceof JSONObject ? 1 : 0;
        return n;
    }

    /**
     * Returns the next started activity, or null when the click started none, as a failed record
     * does. getNextStartedActivity takes the intent off the queue, so each call sees only the
     * intent from its own click.
     */
    private Intent click(int id) {
        int p = position(list, id);
        list.performItemClick(null, p, list.getItemIdAtPosition(p));
        settle();
        return shadowOf(admin).getNextStartedActivity();
    }

    @Test
    public void listsTheNewestPageAndOpensEachRecordByItsType() throws Exception {
        openRecords();
        // A page of 10, less the sign-up record the list leaves out.
        assertEquals(9, rows(list));
        assertEquals(-1, position(list, 513));
        // Record 501 is a course record, so its detail pager gets the record id as a string and
        // its status.
        Intent course = click(501);
        assertEquals(SuperRecordCoursePager.class.getName(), course.getComponent().getClassName());
        assertEquals("501", course.getStringExtra("detail_id"));
        assertEquals(2, course.getIntExtra("detail_status", -1));
        // A survey record carries its own survey and task ids in place of detail_id.
        Intent survey = click(504);
        assertEquals(SuperRecordSurveyPager.class.getName(), survey.getComponent().getClassName());
        assertEquals("61", survey.getStringExtra("survey_id"));
        assertEquals("604", survey.getStringExtra("survey_task_id"));
        assertEquals(SuperRecordMixedPager.class.getName(), click(507).getComponent().getClassName());

        // Scrolled to the end: the next page is added.
        PullToRefreshListView pull = (PullToRefreshListView) admin.findViewById(R.id.super_has_publish_listview);
        // Passing first visible 0 and a visible count equal to the total reports the last row as
        // on screen. The idle state that follows is what makes the list load more: 9 rows plus 4
        // from the next page gives 13.
        pull.onScroll(list, 0, list.getCount(), list.getCount());
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("next page", () -> rows(list) == 13);
    }

    @Test
    public void filterComesBackToTheListFiltered() throws Exception {
        openRecords();
        admin.findViewById(R.id.chose).performClick();
        Intent toFilter = shadowOf(admin).getNextStartedActivity();
        assertEquals(SuperRecordFilterPager.class.getName(), toFilter.getComponent().getClassName());

        // The filter screen is built from the very intent the tab sent, so it sees what the tab
        // passed in.
        Activity filter = Robolectric.buildActivity(SuperRecordFilterPager.class, toFilter).setup().get();
        ((CheckBox) filter.findViewById(R.id.super_filter_type_survey)).setChecked(true);
        ((RadioButton) filter.findViewById(R.id.super_filter_mine_no)).setChecked(true);
        // Checking survey and "not mine" comes back as expired 2 and only_mine 0 in the result
        // intent.
        filter.findViewById(R.id.super_filter_confirm).performClick();
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(2, result.getIntExtra("expired", -1));
        assertEquals(0, result.getIntExtra("only_mine", -1));

        // The result is handed to the records fragment directly rather than through the host, so
        // it has to be found. If more than one matched, the last one would win.
        Fragment records = null;
        for (Fragment f : admin.getSupportFragmentManager().getFragments()) {
            if (f instanceof MPSSuperHistoryFragment) records = f;
        }
        records.onActivityResult(MPSSuperHistoryFragment.RECORD_FILTER, Activity.RESULT_OK, result);
        // Only record 511 passes the filter. The logged query shows only_mine=0 and
        // child_content_type=survey being sent.
        waitUntil("filtered", () -> rows(list) == 1 && position(list, 511) >= 0);
        assertTrue(server.log.contains(
                "GET /api/v3/notification/task/new/?content_type=plan&order=-start_time&only_mine=0&child_content_type=survey"));

        // Nothing matches: the list says so.
        result.putExtra("child_content_type", "[\"lightapp\"]");
        // The same result is reused with child_content_type replaced by a JSON array, and no
        // record matches it.
        records.onActivityResult(MPSSuperHistoryFragment.RECORD_FILTER, Activity.RESULT_OK, result);
        waitUntil("no match", () -> rows(list) == 0);
        TextView empty = (TextView) list.getEmptyView().findViewById(R.id.emptyViewDes);
        assertEquals(admin.getString(ralrano.core.R.string.super_fiter_record_faild), empty.getText().toString());
    }

    @Test
    public void onlyAFailedRecordOffersDeleteAndIsGoneAfterIt() throws Exception {
        openRecords();
        // Record 502 opens a detail screen and stays stored, so opening a record does not delete
        // it.
        assertNotNull(click(502));
        assertNotNull(server.store.find("admin_tasks", "id", 502));

        // Failed record 508 starts no activity; the click shows the delete dialog instead.
        assertEquals(null, click(508));
        ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_positive).performClick();
        // After the positive button the list reloads. 508 is gone, yet 9 rows still show, and the
        // store no longer has it.
        waitUntil("reloaded without it", () -> position(list, 508) < 0 && rows(list) == 9);
        assertEquals(null, server.store.find("admin_tasks", "id", 508));
    }

    @Test
    public void searchFindsRecordsByName() throws Exception {
        // Search runs on its own activity and needs no records tab, only a signed-in user.
        signIn("learner");
        SuperRecordSearchPager search = Robolectric.buildActivity(SuperRecordSearchPager.class).setup().get();
        ((TextView) search.findViewById(R.id.super_record_search_edit)).setText("exam");
        search.findViewById(R.id.super_record_search_btn).performClick();
        ListView results = (ListView) search.findViewById(R.id.super_record_search_list);
        waitUntil("results", () -> results.getCount() == 2);
        // Row 0 of the two "exam" matches opens an exam record, with its exam id and a non-empty
        // record id.
        results.performItemClick(null, 0, 0);
        Intent exam = shadowOf(search).getNextStartedActivity();
        assertEquals(SuperRecordExamPager.class.getName(), exam.getComponent().getClassName());
        assertEquals("71", exam.getStringExtra("exam_id"));
        assertFalse(exam.getStringExtra("detail_id").isEmpty());
    }
}
