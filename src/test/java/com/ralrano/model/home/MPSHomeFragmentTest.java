/*
 * Checks the home page's urgent-task line and its performance card, then follows the card to the
 * ranking screen. The expected urgent task is recomputed from the test server's records rather
 * than written out. The ranking screen is built from the intent the card started.
 */
package com.ralrano.model.home;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.main.MPSGEIPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the home page's urgent task and GEI card, and the ranking the card opens. */
public class MPSHomeFragmentTest extends AppTest {

    @Test
    public void showsTheUrgentTaskAndOpensTheRanking() throws Exception {
        signIn("learner");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        TextView urgent = (TextView) main.findViewById(R.id.home_urgent_title);
        waitUntil("urgent task", () -> urgent.getText().length() > 0);
        // Among user tasks of ue_id 101 with status below 3, urgent ones come first and ties go to
        // the smallest expired_time in string order; so an urgent task due later still beats a
        // non-urgent one due sooner.
        JSONObject expected = server.store.where("usertasks", "ue_id", 101).stream()
                .filter(t -> t.optInt("status") < 3)
                .sorted((a, b) -> a.optBoolean("urgency") != b.optBoolean("urgency") ? (a.optBoolean("urgency") ? -1 : 1)
                        : a.optString("expired_time").compareTo(b.optString("expired_time")))
                .findFirst().get();
        assertEquals(expected.optString("title"), urgent.getText().toString());

        waitUntil("GEI card", () -> ((TextView) main.findViewById(R.id.home_gei_score)).getText().length() > 0);
        main.findViewById(R.id.home_gei_layout).performClick();
        Intent gei = shadowOf(main).getNextStartedActivity();
        // The home page can start other screens first, so started intents are skipped until the
        // ranking screen appears.
        while (gei != null && !MPSGEIPager.class.getName().equals(gei.getComponent().getClassName())) {
            gei = shadowOf(main).getNextStartedActivity();
        }
        // The card passes its data as a JSON string extra, and this learner ranks first of two.
        JSONObject card = new JSONObject(gei.getStringExtra("gei_json"));
        assertEquals("1", card.getString("rank"));
        assertEquals(2, card.getInt("total_count"));

        // The ranking screen is started from the very intent the card produced.
        MPSGEIPager ranking = Robolectric.buildActivity(MPSGEIPager.class, gei).setup().get();
        LinearLayout top = (LinearLayout) ranking.findViewById(R.id.gei_top_layout);
        // Both ranked people appear as rows in the top layout, and the second row's score starts
        // with two decimals, 72.00.
        waitUntil("ranking", () -> top.getChildCount() == 2);
        assertEquals("Li Lei", ((TextView) top.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) top.getChildAt(1).findViewById(R.id.tv_score)).getText().toString().startsWith("72.00"));
    }
}
