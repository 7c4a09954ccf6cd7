/*
 * Robolectric tests of the dashboard activity MPSDashboardPager. Its ViewPager shows four report
 * pages filled from the server's boss_dashboards record. The tests check the page it reopens and
 * the figures derived on each page, and they share the cost page, contact service by SMS and save
 * the current page on destroy. They also check that a report with no ranks and no active users
 * shows zero scores.
 */
package com.ralrano.model.dashboard;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the boss dashboard, started by the host (nothing in the app starts it). */
public class MPSDashboardPagerTest extends AppTest {

    /**
     * Set by each test before text is used, because that helper reads pages through this field.
     */
    private ViewPager pager;

    /**
     * Gets the page's fragment from the adapter and reads a TextView inside its view. The view
     * must already exist.
     */
    private String text(int page, int id) {
        return ((TextView) ((ViewPageManagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(id))
                .getText().toString();
    }

    @Test
    public void showsTheFourPagesOfTheReportReopensTheLastPageAndSharesIt() throws Exception {
        signIn("learner");
        // The saved page index decides where the pager opens, so it must open on page 1.
        Preferences.putInt("dashboard_last_preview_page", 1);
        ActivityController<MPSDashboardPager> c = Robolectric.buildActivity(MPSDashboardPager.class).setup();
        MPSDashboardPager a = c.get();
        pager = a.findViewById(R.id.dash_vp);
        assertEquals(1, pager.getCurrentItem());
        TextView time = a.findViewById(R.id.time_tv);
        waitUntil("report", () -> "2026/12/07 - 2026/12/13".equals(time.getText().toString()));

        // 18 of 60 finished, 30 of 120 hot users, 250 spent on 3 pushes, 135 coaching minutes.
        waitUntil("employees dial", () -> "30%".equals(text(0, R.id.my_score_tv)));
        // 30 / 120 = 0.25, shown as 25% on the page that was restored.
        waitUntil("restored active page", () -> "25%".equals(text(1, R.id.my_score_tv)));
        // 250 / 3 = 83.333…, shown with two decimals.
        assertEquals("83.33", text(2, R.id.cost_tv));
        // 135 minutes is 2 hours and 15 minutes, shown in separate hour and minute fields.
        assertEquals("2", text(3, R.id.h_tv));
        assertEquals("15", text(3, R.id.m_tv));

        // Page 2 is made current, so the share and the page saved on destroy both use it.
        pager.setCurrentItem(2);
        a.findViewById(R.id.titlebar_right_btn).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.shared_dialog_system).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The system share starts a chooser, and the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = "http://test.learning.example/wechat/share/cost-share.html?sharekey=wk2026-50-test";
        // The shared text must end with the cost-page link carrying this week's share key.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // The shared address must answer with HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());

        // Each poll clicks the bottom text again and takes one started intent, until an SMS to the
        // service number appears.
        waitUntil("service phone", () -> {
            a.findViewById(R.id.bom_tv).performClick();
            Intent sms = shadowOf(a).getNextStartedActivity();
            return sms != null && "smsto:13912345678".equals(sms.getDataString());
        });

        // Tearing down the activity writes the current page, 2, back to the preference.
        c.pause().stop().destroy();
        assertEquals(2, Preferences.getInt("dashboard_last_preview_page", 0));
    }

    @Test
    public void aNewCompanyWithoutRanksOrActiveUsersShowsZeroScores() throws Exception {
        signIn("learner");
        JSONObject report = server.store.find("boss_dashboards", "domain", "test");
        // Both report parts lose their rank and get 0 active users.
        for (String part : new String[] {"learner_skill_promotion", "learner_activity_statistic"}) {
            report.getJSONObject(part).remove("rank");
            report.getJSONObject(part).put("active_users_count", 0);
        }
        MPSDashboardPager a = Robolectric.buildActivity(MPSDashboardPager.class).setup().get();
        pager = a.findViewById(R.id.dash_vp);
        // With those values, both dials must read 0%.
        waitUntil("employees dial", () -> "0%".equals(text(0, R.id.my_score_tv)));
        waitUntil("active dial", () -> "0%".equals(text(1, R.id.my_score_tv)));
    }
}
