/*
 * Robolectric tests of the task list fragment opened from the main screen's task icon, checked
 * against a seeded test server. openTasks signs in, drains screens the main page starts by itself,
 * opens the list and waits for the first page of 6 groups; nextPage then simulates scrolling to
 * the end to load the remaining 3. Items are opened either by clicking a child view built by the
 * adapter or by calling onGroupClick directly. started() then picks up the resulting intent, and
 * dialogText reads any refusal message. closeMain tears the activity down after every test.
 */
package com.ralrano.model.task;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.testing.AppTest;
import com.ralrano.views.TaskCategoryView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 task list and J13 opening its items, from the menu of the main screen. */
public class MPSTaskFragmentTest extends AppTest {

    /**
     * Kept so closeMain and the user-switch test can drive the activity's lifecycle.
     */
    ActivityController<MPSMainPager> controller;
    MPSMainPager main;
    MPSTaskFragment fragment;
    ExpandableListView list;

    /** Signs in, opens the task list from the menu and waits for the first page (6 of 9 groups). */
    void openTasks() throws Exception {
        signIn("learner");
        main = (controller = Robolectric.buildActivity(MPSMainPager.class).setup()).get();
        // Emptying the queue here means started() later sees only intents caused by the test's own
        // clicks.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main page opens by itself (the guide)
        }
        main.findViewById(R.id.base_task_icon).performClick();
        waitUntil("task list", () -> (fragment = (MPSTaskFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MPSTaskFragment.TAG)) != null && fragment.getView() != null);
        list = ((PullToRefreshExpandableListView) fragment.getView().findViewById(R.id.refreshExpandList)).getRefreshableView();
        waitUntil("first page", () -> groups() == 6);
    }

    /** Lets the fragments unregister from their static listener hubs. */
    @After
    public void closeMain() {
        // The controller is null when a test fails before openTasks builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    int groups() {
        // -1 means no adapter is set yet, which keeps it apart from a loaded but empty list (0).
        // The user-switch test relies on this difference.
        return list.getExpandableListAdapter() == null ? -1 : list.getExpandableListAdapter().getGroupCount();
    }

    void nextPage() {
        // The arguments are first visible 0, 7 visible and 7 in total, so the last row is on
        // screen. The idle state then asks for the next page, raising the count from 6 to 9
        // groups.
        fragment.onScroll(list, 0, 7, 7);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("second page", () -> groups() == 9);
    }

    void clickChild(int group, int child) {
        // The child view is built fresh, with a null convertView, and clicked; this only works
        // because the adapter attaches the click handler to the row it returns.
        list.getExpandableListAdapter().getChildView(group, child, false, null, list).performClick();
    }

    Intent started() {
        // A one-element array lets the lambda keep the intent, and each poll removes one intent
        // from the queue.
        Intent[] out = new Intent[1];
        waitUntil("a screen started", () -> (out[0] = shadowOf(main).getNextStartedActivity()) != null);
        return out[0];
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty string is returned when no dialog is showing, so contains checks fail with a
        // readable message.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(ralrano.core.R.id.mps_dialog_message)).getText().toString();
    }

    @Test
    public void listPagesFiltersAndRefreshes() throws Exception {
        openTasks();
        assertEquals("New staff onboarding", ((JSONObject) list.getExpandableListAdapter().getGroup(0)).optString("title"));
        nextPage();

        fragment.getView().findViewById(R.id.task_title_dropdown_btn).performClick();
        TaskCategoryView categories = (TaskCategoryView) ((ViewGroup) fragment.getView().findViewById(R.id.contain_layout)).getChildAt(0);
        assertEquals(View.VISIBLE, categories.getVisibility());
        ListView top = (ListView) categories.getChildAt(0);
        waitUntil("categories", () -> top.getCount() == 3);
        // This picks the third of three categories. The reload asks for count=6 with cat_id=2,
        // leaves 4 groups and puts the category's name on the title button.
        top.performItemClick(null, 2, 2);
        waitUntil("category 2", () -> groups() == 4);
        assertTrue(server.log.stream().anyMatch(l -> l.contains("ongoing-plan/?count=6&cat_id=2")));
        assertEquals("Store practice", ((TextView) fragment.getView().findViewById(R.id.task_title_dropdown_btn)).getText().toString());

        // The log size is recorded so the refresh can be shown to send at least one new request.
        int before = server.log.size();
        fragment.onRefresh(null);
        waitUntil("refresh", () -> server.log.size() > before);
    }

    @Test
    public void courseWithoutChaptersStillListsTheTasks() throws Exception {
        // This removes the nested content list of course 1001's first item; the group must still
        // show its 3 children.
        server.store.find("usertasks", "id", 1001).getJSONArray("content").getJSONObject(0)
                .getJSONObject("content").remove("content");
        openTasks();
        assertEquals("New staff onboarding", ((JSONObject) list.getExpandableListAdapter().getGroup(0)).optString("title"));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void noticeOpensFromServerAndSubmitCompletesTheGroup() throws Exception {
        openTasks();
        clickChild(1, 0);
        Intent intent = started();
        assertEquals(ActionNoticePager.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("notice_entity").contains("Holiday opening hours"));

        ActionNoticePager notice = Robolectric.buildActivity(ActionNoticePager.class, intent).setup().get();
        // Submitting with no feedback must not reach the server.
        notice.findViewById(R.id.notice_submit_btn).performClick();
        settle();
        assertTrue("an answer is required", server.log.stream().noneMatch(l -> l.contains("notice/result")));
        ((EditText) notice.findViewById(R.id.notice_feedback_edit)).setText("Noted");
        notice.findViewById(R.id.notice_submit_btn).performClick();
        waitUntil("submitted", notice::isFinishing);
        assertEquals("Noted", server.store.find("notice_results", "id", 6101).optString("content"));
        // Submitting sets task 1002 to status 3, and the list drops from 6 to 5 groups.
        assertEquals(3, server.store.find("usertasks", "id", 1002).optInt("status"));
        waitUntil("finished group leaves the list", () -> groups() == 5);
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        openTasks();
        // Children of groups 2 and 3 open the apply and live-course screens with their ids. Groups
        // 4 and 5 open their screens through the group click itself, which is called directly with
        // a null view.
        clickChild(2, 0);
        Intent apply = started();
        assertEquals(TaskAttendPager.class.getName(), apply.getComponent().getClassName());
        assertEquals("7001", apply.getStringExtra("apply_system_id"));

        clickChild(3, 0);
        assertEquals("8001", started().getStringExtra("live_course_id"));

        fragment.onGroupClick(list, null, 4, 4);
        Intent mobile = started();
        assertEquals(MPSMobileTaskDetailPager.class.getName(), mobile.getComponent().getClassName());
        assertEquals("1005", mobile.getStringExtra("ratio_task_id"));

        fragment.onGroupClick(list, null, 5, 5);
        Intent html = started();
        assertEquals(SuperCreateHtmlSeePager.class.getName(), html.getComponent().getClassName());
        assertEquals("http://media.learning.example/seed/lightapp.html", html.getStringExtra("html_url"));

        nextPage();
        // Group 8 exists only after the second page is loaded. Its exam first asks for
        // confirmation, then starts with filter type 0.
        clickChild(8, 0);
        waitUntil("start dialog", () -> latestAlert() != null);
        latestAlert().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        Intent exam = started();
        assertEquals(MPSExamAndSurveyPager.class.getName(), exam.getComponent().getClassName());
        assertEquals("4002", exam.getStringExtra("data_id"));
        assertEquals(0, exam.getIntExtra("exam_filter_type", -1));
    }

    @Test
    public void orderControlCountsAnEarlierChapterByItsOwnProgress() throws Exception {
        openTasks();
        // Welcome video is at 100 % (its course is not done): the handbook after it opens.
        clickChild(0, 1);
        assertEquals(MPSPDFPager.class.getName(), started().getComponent().getClassName());
        // The handbook is at 0 %: the slides after it are refused.
        clickChild(0, 2);
        assertTrue(dialogText(), dialogText().contains("Staff handbook"));
    }

    @Test
    public void orderControlInvalidGroupAndDependenciesBlock() throws Exception {
        openTasks();
        nextPage();
        // The exam of group 1001 comes after its three course chapters, which are not done.
        clickChild(0, 3);
        assertTrue(dialogText(), dialogText().contains("Store tour slides"));
        ShadowDialog.getLatestDialog().dismiss();

        // Group 7 is refused as invalid. Group 8 is refused because of a dependency, so it stays
        // collapsed and no screen is started.
        fragment.onGroupClick(list, null, 7, 7);
        assertEquals(fragment.getString(ralrano.core.R.string.task_has_invalid), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        fragment.onGroupClick(list, null, 8, 8);
        assertTrue(dialogText(), dialogText().contains("Advanced exam needs the"));
        settle();
        assertTrue(!list.isGroupExpanded(8));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scrollStopsDuringAPageLoadAddTheNextPageOnce() throws Exception {
        openTasks();
        // One scroll to the end is followed by three idle events while the first load is still
        // pending. settle lets any extra load finish, and an exact count of 9 proves the page was
        // added once.
        fragment.onScroll(list, 0, 7, 7);
        for (int i = 0; i < 3; i++) {
            fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitUntil("second page", () -> groups() >= 9);
        settle();
        assertEquals(9, groups());
    }

    @Test
    public void examStartUsesTheRefreshedAttemptsLeft() throws Exception {
        openTasks();
        nextPage();
        // The server value changes after the list has loaded, so the intent can only carry 2 if
        // starting the exam reads the attempts left again.
        server.store.find("usertasks", "id", 1009).getJSONArray("content").getJSONObject(0)
                .getJSONObject("content").put("left_spent_time", 2);
        clickChild(8, 0);
        waitUntil("start dialog", () -> latestAlert() != null);
        latestAlert().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        assertEquals(2, started().getIntExtra("left_spent_time", -1));
    }

    @Test
    public void nextUserDoesNotSeeTheCachedTasksOfThePreviousUser() throws Exception {
        openTasks();
        // The first user's activity is destroyed, then the second user signs in with the server
        // stopped, so nothing new can load. groups() >= 0 waits only for an adapter to exist, and
        // 0 groups shows none of the previous user's tasks survived.
        controller.pause().stop().destroy();
        signIn("hanmei");
        server.stop();
        main = (controller = Robolectric.buildActivity(MPSMainPager.class).setup()).get();
        main.findViewById(R.id.base_task_icon).performClick();
        waitUntil("task list", () -> (fragment = (MPSTaskFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MPSTaskFragment.TAG)) != null && fragment.getView() != null);
        list = ((PullToRefreshExpandableListView) fragment.getView().findViewById(R.id.refreshExpandList)).getRefreshableView();
        waitUntil("list", () -> groups() >= 0);
        settle();
        assertEquals(0, groups());
    }
}
