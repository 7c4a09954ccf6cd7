/*
 * Checks the two destinations of the slide menu's college icon. Under this build's config, the
 * icon opens the Fornet plug-in web page. Under a config swapped in by reflection, it opens the
 * course college. Both tests that call openMain click the icon; the other two build an activity
 * directly. The plug-in tests check that the loaded URL carries the saved token and that the back
 * link is handled by the WebViewClient. The college tests follow data from the test server into
 * the newest and popular lists, search, favourites and course detail. They also check that video
 * progress reported by the player shows up again in the catalog. thisBuild restores the normal
 * config after each test, because the swap changes a static field.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.model.main.FornetPluginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSVideoView;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.com_gikoomlp_phone_wiwj;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: the plug-in page of this build, and the course college of a build whose config has one. */
public class CollegeTest extends AppTest {

    /**
     * openMain fills this field; the tests that call openMain go through it to reach the menu
     * fragment.
     */
    private MPSMainPager main;

    private void openMain() throws Exception {
        signIn("learner");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
    }

    /** Makes a build with a college (WIWJ) the active config. */
    private static void collegeBuild() throws Exception {
        // The active config lives in the static field sConfig. Setting it directly switches
        // AppConfig to com_gikoomlp_phone_wiwj without rebuilding the app.
        Field f = AppConfig.class.getDeclaredField("sConfig");
        f.setAccessible(true);
        f.set(null, new com_gikoomlp_phone_wiwj());
    }

    @After
    public void thisBuild() {
        // Undoes collegeBuild. Without this, the swapped config would leak into later tests, since
        // sConfig is static.
        AppConfig.initConfig();
    }

    private static int rows(ListView list) {
        // getCount includes the list's header and footer views. For example, a count of 5 with one
        // header and one footer gives 3 data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static JSONObject row(ListView list, int i) {
        // Data rows start after the headers, so row i is at adapter position headers + i.
        return (JSONObject) list.getItemAtPosition(list.getHeaderViewsCount() + i);
    }

    @Test
    public void menuOpensThePluginPageWithTheTokenAndItsBackLinkOpensTheMenu() throws Exception {
        openMain();
        main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.base_college_icon).performClick();
        settle();
        Fragment plugin = main.getSupportFragmentManager().findFragmentByTag(Fornet_PluginFragment.TAG);
        WebView web = plugin.getView().findViewById(R.id.plugin_list);
        String token = Preferences.getString("token", "");
        String url = shadowOf(web).getLastLoadedUrl();
        // The plug-in URL is built from the saved token and ue_id, in that order.
        assertEquals("https://order.shop.example/?token=" + token + "&ue_id=" + Preferences.getString("ue_id", ""), url);

        // The stand-in order page, signed in by that token.
        HttpURLConnection con = (HttpURLConnection) new URL(url.replace("https:", "http:")).openConnection();
        String page = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page served for that URL must contain the goBackToNavigation link, which the
        // WebViewClient intercepts below.
        assertTrue(page.contains("Coffee beans 5 kg") && page.contains("protocol:fornet:goBackToNavigation"));

        // A true return means the WebView does not load the link; the fragment opens the sliding
        // menu instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "protocol:fornet:goBackToNavigation"));
        assertTrue(main.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void pluginActivityAsksBeforeLeavingOnItsBackLink() throws Exception {
        signIn("learner");
        FornetPluginPager pager = Robolectric.buildActivity(FornetPluginPager.class).setup().get();
        WebView web = pager.findViewById(R.id.plugin_list);
        // The activity form of the plug-in page loads a different address from the fragment, also
        // signed in with the token.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://order.example/?token=" + Preferences.getString("token", "")));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "protocol:fornet:goBackToNavigation");
        // Here the back link first shows a confirm dialog, and the activity finishes only after
        // the positive button.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void collegeListsNewestAndMostClickedCoursesAndOpensCourseSearchAndFavourites() throws Exception {
        openMain();
        // The main screen has already been built under this build's config. Clicking the same icon
        // now leads to the college, so the icon reads its target from the config when clicked.
        collegeBuild();
        main.showMenu();
        main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.base_college_icon).performClick();
        settle();
        Fragment college = main.getSupportFragmentManager().findFragmentByTag(SBUniversityFragment.TAG);
        ViewPager pages = college.getView().findViewById(R.id.vp_sb);
        PlanTaskManagerPagerAdapter adapter = (PlanTaskManagerPagerAdapter) pages.getAdapter();
        // Page 0 of the college pager holds the newest courses and page 1 the most clicked.
        // getRefreshableView unwraps the plain ListView that PullToRefreshListView holds.
        ListView newest = ((PullToRefreshListView) adapter.getItem(0).getView().findViewById(R.id.refresh_listview)).getRefreshableView();
        ListView popular = ((PullToRefreshListView) adapter.getItem(1).getView().findViewById(R.id.refresh_listview)).getRefreshableView();
        waitUntil("both lists", () -> rows(newest) == 3 && rows(popular) == 3);
        assertEquals("Food safety", row(newest, 0).optString("name"));
        assertEquals("Customer service", row(popular, 0).optString("name"));

        // The click position skips the header views, so it targets the first data row.
        newest.performItemClick(null, newest.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SBCourseDetailPager.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the clicked row's JSON as a string extra; 3103 is the id of
        // the first newest course.
        assertEquals(3103, new JSONObject(detail.getStringExtra("data")).optInt("id"));

        college.getView().findViewById(R.id.tv_search).performClick();
        assertEquals(SBSearchMainPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity only records the intent, so the search screen is built separately
        // to use it.
        SBSearchMainPager search = Robolectric.buildActivity(SBSearchMainPager.class).setup().get();
        ((EditText) search.findViewById(R.id.sb_search_input)).setText("coffee");
        search.findViewById(R.id.sb_search_btn).performClick();
        ListView found = search.findViewById(R.id.sb_search_list);
        // The search list is compared without subtracting headers, so it is expected to have none.
        waitUntil("search results", () -> found.getCount() == 1);
        assertEquals("Coffee basics", ((JSONObject) found.getItemAtPosition(0)).optString("name"));

        college.getView().findViewById(R.id.tv_love).performClick();
        assertEquals(SBCollectionPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SBCollectionPager favourites = Robolectric.buildActivity(SBCollectionPager.class).setup().get();
        ListView list = favourites.findViewById(R.id.sb_collect_list);
        waitUntil("favourites", () -> list.getCount() == 1);
        // The row view is built straight from the adapter to read the name, rather than taken from
        // the list's laid-out children.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.sb_course_name);
        assertEquals("Customer service", name.getText().toString());
    }

    @Test
    public void courseDetailShowsSummaryAndCatalogAndRecordsVideoProgress() throws Exception {
        signIn("learner");
        collegeBuild();
        // The detail screen takes the course as the JSON string extra data; is_collect false
        // starts it as not a favourite.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBCourseDetailPager.class)
                .putExtra("data", new JSONObject().put("id", 3101).put("name", "Coffee basics").put("is_collect", false).toString());
        SBCourseDetailPager detail = Robolectric.buildActivity(SBCourseDetailPager.class, intent).setup().get();
        ViewPager tabs = detail.findViewById(R.id.sb_detail_vp);
        PlanTaskManagerPagerAdapter adapter = (PlanTaskManagerPagerAdapter) tabs.getAdapter();
        TextView outline = adapter.getItem(0).getView().findViewById(R.id.outline_name);
        waitUntil("summary", () -> "Coffee basics".equals(outline.getText().toString()));
        ListView catalog = adapter.getItem(1).getView().findViewById(R.id.sb_catalog_list);
        waitUntil("catalog", () -> catalog.getCount() == 3);
        TextView ratio = catalog.getAdapter().getView(0, null, catalog).findViewById(R.id.sb_catalog_item_ratio);
        // The server holds 40% progress for the first catalog entry before the video is played.
        assertEquals("40%", ratio.getText().toString());

        // Position 0 is the first entry, since the catalog list has no header.
        catalog.performItemClick(null, 0, 0);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("just_startbucks_course_detail", false));
        ActivityController<ActivityVideoPlayer> player = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup();
        MPSVideoView video = player.get().findViewById(R.id.surface_view);
        waitUntil("playing", video::isPlaying);
        // Advances the main looper's clock by 30 s while the video plays. The progress recorded on
        // pause is based on this time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Pausing the player is what sends the progress this test then waits for.
        player.pause();
        // 30 s of 60 s (less the last 10 s) is 60%: recorded for the course, and the catalog reloads.
        waitUntil("catalog shows the record", () -> "60%".equals(((TextView) catalog.getAdapter()
                .getView(0, null, catalog).findViewById(R.id.sb_catalog_item_ratio)).getText().toString()));

        // The collect button is checked through the server's college_collects store, which must
        // gain an entry for course 3101 and user 101.
        detail.findViewById(R.id.sb_detail_collect).performClick();
        waitUntil("now a favourite", () -> server.store.coll("college_collects").stream()
                .anyMatch(f -> f.optInt("course") == 3101 && f.optInt("ue_id") == 101));
    }
}
