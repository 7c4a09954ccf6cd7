/*
 * Starts PDF viewing the way the home search list does. A search-row adapter is built around a
 * plain host activity, the row's first chapter view is clicked, and the intent it starts is
 * captured. With the page manifest in the store the intent targets MPSPDFPager, and without it
 * MPSPDFImgPager. Each test then builds that viewer, moves through the pages and pauses it, and
 * chapterRatio reads the reported progress back from the usertasks collection.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PDFViewersTest extends AppTest {

    /** Taps the PDF chapter of a search result row, as the home search list shows it; returns what it started. */
    private Intent openChapter() throws Exception {
        // A bare Activity is enough as host, because only its started intents are read.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // usertask_id 2502 is the chapter whose ratio chapterRatio reads back.
        JSONObject chapter = new JSONObject().put("title", "Staff handbook").put("ratio", 0).put("media_type", 1)
                .put("url", "http://media.learning.example/seed/handbook.pdf").put("usertask_id", 2502);
        List<JSONObject> rows = new ArrayList<>();
        rows.add(new JSONObject().put("type", "course").put("id", "1001").put("name", "New staff onboarding")
                .put("content", new JSONArray().put(chapter)));
        HomeSearchListAdapter adapter = new HomeSearchListAdapter(host, rows, AppConfig.getRequestHelper("test"));
        // A null convertView makes the adapter build a fresh row; the FrameLayout only serves as
        // its parent.
        ViewGroup row = (ViewGroup) adapter.getView(0, null, new FrameLayout(host));
        ((LinearLayout) row.findViewById(R.id.item_course_layout)).getChildAt(0).performClick();
        // The viewer may be started after the click returns, so the test waits before taking the
        // intent.
        waitUntil("viewer started", () -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    private int chapterRatio() {
        for (JSONObject g : server.store.coll("usertasks")) {
            // Only the first content item of each group is searched for chapter 2502.
            JSONArray chapters = g.optJSONArray("content").optJSONObject(0).optJSONObject("content") == null ? null
                    : g.optJSONArray("content").optJSONObject(0).optJSONObject("content").optJSONArray("content");
            for (int c = 0; chapters != null && c < chapters.length(); c++) {
                if (chapters.optJSONObject(c).optInt("usertask_id") == 2502) return chapters.optJSONObject(c).optInt("ratio");
            }
        }
        // -1 means the chapter was not found, a value no wait below accepts.
        return -1;
    }

    @Test
    public void pdfChapterWithManifestShowsItsPagesAndReportsThePagesSeen() throws Exception {
        signIn("learner");
        Intent intent = openChapter();
        assertEquals(MPSPDFPager.class.getName(), intent.getComponent().getClassName());

        ActivityController<MPSPDFPager> c = Robolectric.buildActivity(MPSPDFPager.class, intent).setup();
        TextView pageNum = c.get().findViewById(R.id.pdf_page_num);
        // The counter is 1-based and shows three pages for the handbook.
        waitUntil("pages shown", () -> "1/3".equals(pageNum.getText().toString()));
        assertEquals("handbook.pdf", ((TextView) c.get().findViewById(R.id.pdf_title)).getText().toString());
        ((ViewPager) c.get().findViewById(R.id.pdf_view_pager)).setCurrentItem(2);
        assertEquals("3/3", pageNum.getText().toString());
        c.pause();
        // All three of three pages seen gives 100.
        waitUntil("all pages reported", () -> chapterRatio() == 100);
    }

    @Test
    public void pdfChapterWithoutManifestOpensItsPagePictures() throws Exception {
        signIn("learner");
        // Removing the manifest makes the row start the image viewer instead.
        server.store.files.remove("seed/handbook.pdf.manlist");
        Intent intent = openChapter();
        assertEquals(MPSPDFImgPager.class.getName(), intent.getComponent().getClassName());
        // The image viewer receives this extra set to true, and the wait below checks that it
        // reports progress.
        assertTrue(intent.getBooleanExtra("pdf_update_ratio_flag", false));

        ActivityController<MPSPDFImgPager> c = Robolectric.buildActivity(MPSPDFImgPager.class, intent).setup();
        TextView pageNum = c.get().findViewById(R.id.pdf_page_num);
        assertEquals("1/3", pageNum.getText().toString());
        // The watermark shows the signed-in username.
        assertEquals("learner", ((TextView) c.get().findViewById(R.id.pdf_water_mark)).getText().toString());
        ((ViewPager) c.get().findViewById(R.id.pdf_view_pager)).setCurrentItem(1);
        c.pause();
        // Two of three pages seen is 200/3, about 66.7, and the expected ratio is the whole number
        // 66.
        waitUntil("two of three pages reported", () -> chapterRatio() == 66);
    }
}
