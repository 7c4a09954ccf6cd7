/*
 * Opens the learning records tab of the main screen and checks its expandable list of finished
 * plans, the two-level category filter, the favourite star and opening a record. openRecords signs
 * in, starts the main screen and waits until the history fragment has shown its three groups. The
 * controller it keeps lets the teardown take the activity through to destroy after each test.
 * groups and title read the list's adapter directly, which is how the waits see loading finish.
 */
package com.ralrano.model.history;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.testing.AppTest;
import com.ralrano.views.TaskCategoryView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J17 learning records: finished plans, category filter, "my favourite" and opening an item. */
public class MPSHistoryFragmentTest extends AppTest {

    ActivityController<MPSMainPager> controller;
    MPSMainPager main;
    MPSHistoryFragment fragment;
    ExpandableListView list;

    /** Lets the fragments unregister from their static listener hubs. */
    @After
    public void closeMain() {
        // A test that failed before the main screen was built leaves the controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    int groups() {
        // Returns -1 while no adapter is set, so a wait for a count keeps polling instead of
        // throwing.
        return list.getExpandableListAdapter() == null ? -1 : list.getExpandableListAdapter().getGroupCount();
    }

    String title(int group) {
        return ((JSONObject) list.getExpandableListAdapter().getGroup(group)).optString("title");
    }

    void openRecords() throws Exception {
        signIn("learner");
        main = (controller = Robolectric.buildActivity(MPSMainPager.class).setup()).get();
        // The empty loop drains every activity the main screen started by itself, so later checks
        // read only starts the test caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main page opens by itself (the guide)
        }
        main.findViewById(R.id.base_record_icon).performClick();
        waitUntil("records", () -> (fragment = (MPSHistoryFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MPSHistoryFragment.TAG)) != null && fragment.getView() != null);
        list = ((PullToRefreshExpandableListView) fragment.getView().findViewById(R.id.refreshExpandList)).getRefreshableView();
        // The learner has three finished plans, so the list is loaded when three groups appear.
        waitUntil("finished plans", () -> groups() == 3);
    }

    @Test
    public void listsFinishedPlansFiltersAndOpensItems() throws Exception {
        openRecords();
        assertEquals("Safety basics", title(0));
        assertEquals("Autumn survey", title(2));

        // The read-only notice of "Safety basics".
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        // A one-element array lets the lambda hand the started intent back to the test.
        Intent[] next = new Intent[1];
        waitUntil("notice", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ActionNoticePager.class.getName(), next[0].getComponent().getClassName());
        // With a default of true, the check fails if the extra is missing, not only if it is true.
        assertFalse(next[0].getBooleanExtra("notice_editable", true));

        fragment.getView().findViewById(R.id.task_title_dropdown_btn).performClick();
        // The category view is the first child of the container, and the first child of the
        // category view is the top-level list.
        ListView top = (ListView) ((TaskCategoryView) ((ViewGroup) fragment.getView().findViewById(R.id.contain_layout)).getChildAt(0)).getChildAt(0);
        waitUntil("categories", () -> top.getCount() == 3);
        top.performItemClick(null, 1, 1);
        ListView children = (ListView) ((ViewGroup) top.getParent()).getChildAt(1);
        // Choosing the second top-level category fills the second list with three children.
        assertEquals(3, children.getCount());
        children.performItemClick(null, 2, 2);
        // Picking the third child leaves one group, Autumn survey.
        waitUntil("category 12", () -> groups() == 1 && "Autumn survey".equals(title(0)));
    }

    @Test
    public void favouriteToggle() throws Exception {
        openRecords();
        TextView favourites = (TextView) fragment.getView().findViewById(R.id.title_right_btn);
        // Stars the second record; the app's local database then holds exactly one favourite.
        list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.task_group_favorite).performClick();
        assertEquals(1, AppConfig.getDBManager().getAllJsonObjFromFavorite().size());

        favourites.performClick();
        // The favourites view shows only the starred record, Counter photo task.
        assertEquals(1, groups());
        assertEquals("Counter photo task", title(0));

        // Removing the star in "my favourite" takes the record off the list.
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.task_group_favorite).performClick();
        // Unstarring in this view removes the row at once, which leaves no groups.
        assertEquals(0, groups());

        favourites.performClick();
        // Leaving the favourites view reloads all three records, hence the wait.
        waitUntil("all records again", () -> groups() == 3);
    }
}
