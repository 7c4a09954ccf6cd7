/*
 * Opens the main shell as the signed-in learner and checks its side menu. The header shows the
 * user's name and company, the task and Q&A badges arrive from the server and add up to the total,
 * and each menu icon shows its section fragment by tag and closes the menu. A second test checks
 * the two steps of the back key. open() sets the main field that menuView and assertShows read, so
 * it must run first in each test.
 */
package com.ralrano.model.main;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.retain.Fornet_PluginFragment;
import com.ralrano.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J5: the main shell, its side menu with badges, and back. */
public class MPSMainPagerTest extends AppTest {

    /**
     * Set by open(); both helpers below dereference it.
     */
    private MPSMainPager main;

    private MPSMainPager open() throws Exception {
        signIn("learner");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        return main;
    }

    /**
     * Looks up views inside the fragment placed in menu_frame, so it fails with a null pointer if
     * that fragment has no view yet.
     */
    private View menuView(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
    }

    /**
     * Opens the menu before every click, so each call starts from the same state whatever the
     * previous call left. It then requires the fragment found by tag to be visible and the menu to
     * be closed by the choice.
     */
    private void assertShows(int iconId, String tag) {
        main.showMenu();
        menuView(iconId).performClick();
        settle();
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        assertTrue(tag, shown.isVisible());
        assertFalse(main.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void menuShowsTheUserAndBadgesAndSwitchesSections() throws Exception {
        open();
        assertEquals("Li Lei", ((TextView) menuView(ralrano.core.R.id.username)).getText().toString());
        assertEquals("Test Company", ((TextView) menuView(R.id.companyName)).getText().toString());
        // Task badge from homepage/info (the learner's open groups), Q&A badge from new-message.
        waitUntil("badges", () -> main.getTaskCount() > 0 && main.getZhiliaoCount() > 0);
        // The total badge must be the two counts added, for example 2 open tasks and 3 new
        // messages give 5.
        assertEquals(main.getTaskCount() + main.getZhiliaoCount(), main.getTotalCount());

        assertShows(R.id.base_task_icon, MPSTaskFragment.TAG);
        assertShows(R.id.base_news_icon, MPSNewsFragment.TAG);
        assertShows(R.id.base_zhiliao_icon, MPSZhiliaoFragment.TAG);
        assertShows(R.id.base_record_icon, MPSHistoryFragment.TAG);
        assertShows(R.id.base_college_icon, Fornet_PluginFragment.TAG);
        // The head icon leads to the settings fragment and is checked the same way as the section
        // icons.
        assertShows(R.id.headIcon, MPSSettingFragment.TAG);
        // Home comes last, after every other section has been shown, so the switch back to it is
        // covered too.
        assertShows(R.id.base_home_icon, MPSHomeFragment.TAG);
    }

    @Test
    public void backClosesTheMenuThenAsksBeforeLeaving() throws Exception {
        open();
        main.showMenu();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // The first back press with the menu open only closes the menu, and afterwards no dialog
        // may be showing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The second back press, with the menu closed, shows a dialog, and the activity keeps
        // running while it is unanswered.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }
}
