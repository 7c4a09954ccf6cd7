/*
 * Searches from the home page and checks one course result. It covers the course's row, the three
 * chapter views inside it, the outline dialog opened from its icon and the video player a chapter
 * starts. The search runs against the test server, so the test waits for the list to fill.
 */
package com.ralrano.model.home;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 search from the home page, with the course outline and a chapter. */
public class MPSHomeSearchPagerTest extends AppTest {

    @Test
    public void searchShowsCoursesWithOutlineAndChapters() throws Exception {
        signIn("learner");
        MPSHomeSearchPager pager = Robolectric.buildActivity(MPSHomeSearchPager.class).setup().get();
        ((EditText) pager.findViewById(R.id.home_search_edit)).setText("introduction");
        pager.findViewById(R.id.home_search_btn).performClick();
        ListView list = (ListView) pager.findViewById(R.id.home_search_list);
        // Searching for introduction yields a single course.
        waitUntil("results", () -> list.getAdapter().getCount() == 1);

        // Builds the row through the adapter with no recycled view, so its children can be clicked
        // directly.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Company introduction", ((TextView) row.findViewById(R.id.item_title_text)).getText().toString());
        LinearLayout chapters = (LinearLayout) row.findViewById(R.id.item_course_layout);
        // The row carries one child view per chapter, three for this course.
        assertEquals(3, chapters.getChildCount());

        row.findViewById(R.id.img_course_icon).performClick();
        // The outline appears in a dialog once it loads; the wait looks for a showing dialog that
        // contains the outline layout, because the latest dialog may be another one.
        waitUntil("outline", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.outline_layout) != null);
        Dialog outline = ShadowDialog.getLatestDialog();
        assertEquals("Company introduction", ((TextView) outline.findViewById(R.id.outline_name)).getText().toString());
        LinearLayout sections = (LinearLayout) outline.findViewById(R.id.outline_layout);
        // The outline lists three sections, and the second one names the staff handbook.
        assertEquals(3, sections.getChildCount());
        assertTrue(((TextView) sections.getChildAt(1).findViewById(R.id.outline_item_title)).getText().toString().contains("Staff handbook"));
        outline.dismiss();

        chapters.getChildAt(0).performClick();
        Intent video = shadowOf(pager).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        // The player gets the user task id as two numbers joined by a semicolon.
        assertEquals("3001;2501", video.getStringExtra("user_task_id"));
    }
}
