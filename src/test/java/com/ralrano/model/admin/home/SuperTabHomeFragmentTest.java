/*
 * Robolectric tests of the admin host's home charts. The first test checks the donut values
 * against seeded dashboard numbers and that share records one share and shows the share dialog.
 * The second clears all tasks first and expects empty tips with a 0.0 value.
 */
package com.ralrano.model.admin.home;

import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.testing.AppTest;
import com.ralrano.views.SharedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J25: the admin host opens on the home charts, worked out from the dashboard; share asks for a key. */
public class SuperTabHomeFragmentTest extends AppTest {

    /**
     * Signs in, then builds the host, which opens on the home tab.
     */
    private MPSSuperPager open() throws Exception {
        signIn("learner");
        return Robolectric.buildActivity(MPSSuperPager.class).setup().get();
    }

    /**
     * Reads a TextView's text as a plain string, so it throws if the id is not a TextView.
     */
    private static String text(MPSSuperPager a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chartsShowTheDashboardAndShareOpensTheShareDialog() throws Exception {
        MPSSuperPager admin = open();
        // Seed members: 15 finished, 3 going, 9 not started, 4 expired.
        waitUntil("donut filled", () -> "48.4".equals(text(admin, R.id.dount_chart_value)));
        assertTrue(text(admin, R.id.dount_expired_text).endsWith("12.9%"));
        assertEquals(View.GONE, admin.findViewById(R.id.dount_chart_empty_tips).getVisibility());

        // Share stores one record on the server and then shows the SharedDialog.
        admin.findViewById(R.id.share_ibt).performClick();
        waitUntil("share dialog", () -> ShadowDialog.getLatestDialog() instanceof SharedDialog);
        assertEquals(1, server.store.coll("admin_shares").size());
    }

    @Test
    public void noTaskShowsTheEmptyTipsInsteadOfFailing() throws Exception {
        // Clearing the tasks before the host is built means the dashboard has nothing to chart.
        // The donut then shows 0.0 with the tips visible and the description hidden, without
        // failing.
        server.store.coll("admin_tasks").clear();
        MPSSuperPager admin = open();
        waitUntil("empty tips", () -> admin.findViewById(R.id.dount_chart_empty_tips).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, admin.findViewById(R.id.dount_chart_des_layout).getVisibility());
        assertEquals("0.0", text(admin, R.id.dount_chart_value));
    }
}
