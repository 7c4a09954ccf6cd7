/*
 * Covers the news screens reached from the main shell. These are the feed list with its headline
 * header, the detail page with praise, comments and sharing, and the comment list. The tests also
 * cover the per-user news cache and a detail page that is left while its request is held. Small
 * helpers read view text, collect NewsEntity names from a list, open a detail page for an id, and
 * write a comment through the bottom bar's dialog. list() reaches the ListView inside the
 * pull-to-refresh view of the news fragment found by tag.
 */
package com.ralrano.model.news;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.cache.ACache;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;
import com.ralrano.views.ActNoticeWriteDialog;
import com.ralrano.views.SharedDialog;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTest {

    /**
     * Assumes the id names a TextView present under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Skips items that are not NewsEntity, so extra rows in the list do not break the name
        // list.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof NewsEntity) out.add(((NewsEntity) o).getName());
        }
        return out;
    }

    private MPSNewsDetailPager openDetail(int newsId) {
        // The starting comment count of 1 is what the count view must show until a comment is
        // added.
        Intent intent = new Intent().putExtra("news_id", newsId).putExtra("news_comment_count", 1);
        MPSNewsDetailPager detail = Robolectric.buildActivity(MPSNewsDetailPager.class, intent).setup().get();
        // Waits for the title of the news item with id 417, the only id openDetail is called with.
        waitUntil("detail shown", () -> text(detail.getWindow().getDecorView(), R.id.news_title).equals("Supplier visit"));
        return detail;
    }

    /** Writes text in the bottom bar's dialog and sends it. */
    private void writeComment(MPSNewsDetailPager detail, String comment) {
        // Tapping the bottom bar opens the write dialog, which is then the latest dialog.
        detail.findViewById(R.id.news_edit_bottom_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ActNoticeWriteDialog);
        ((EditText) dialog.findViewById(R.id.act_write_edit)).setText(comment);
        dialog.findViewById(R.id.act_write_done).performClick();
    }

    @Test
    public void feedOpensDetailThatPraisesCommentsAndShares() throws Exception {
        signIn("learner");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        // Clicks the news icon found in the activity's own views, without opening the side menu
        // first.
        main.findViewById(R.id.base_news_icon).performClick();
        waitUntil("news list", () -> main.getSupportFragmentManager().findFragmentByTag(MPSNewsFragment.TAG) != null
                && names(list(main)).contains("Supplier visit"));
        ListView list = list(main);
        // headlines are shown above the list, not in it
        assertFalse(names(list).contains("Retail trends this winter"));
        // The headline title is read from the fragment's root view, not from the list.
        View header = main.getSupportFragmentManager().findFragmentByTag(MPSNewsFragment.TAG).getView();
        assertEquals("Retail trends this winter", text(header, R.id.header_title));

        // Searches for the row, because its position depends on the rows around it; the earlier
        // wait ensures that the row is in the list.
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof NewsEntity)
                || !"Supplier visit".equals(((NewsEntity) list.getItemAtPosition(position)).getName())) position++;
        // performItemClick with a null view still runs the item click listener for that position.
        list.performItemClick(null, position, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(417, started.getIntExtra("news_id", 0));

        MPSNewsDetailPager detail = openDetail(417);
        detail.findViewById(R.id.news_praise_btn).performClick();
        // The count reads 2 after one praise, so the seeded news must start with one.
        waitUntil("praised", () -> text(detail.getWindow().getDecorView(), R.id.news_praise_count).equals("2"));

        writeComment(detail, "Nice visit");
        // The count starts at 1 from the extra, and 2 shows that the comment was accepted.
        waitUntil("comment sent", () -> text(detail.getWindow().getDecorView(), R.id.news_comment_count).equals("2"));
        detail.findViewById(R.id.news_comment_btn).performClick();
        Intent comments = shadowOf(detail).getNextStartedActivity();
        MPSNewsCommentPager page = Robolectric.buildActivity(MPSNewsCommentPager.class, comments).setup().get();
        ListView commentList = ((PullToRefreshListView) page.findViewById(R.id.news_comment_listview)).getRefreshableView();
        // The new comment is expected at position 1, so the adapter must hold more than two
        // entries.
        waitUntil("comment listed", () -> commentList.getAdapter().getCount() > 2
                && "Nice visit".equals(((JSONObject) commentList.getItemAtPosition(1)).optString("comment")));

        detail.findViewById(R.id.news_share_btn).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof SharedDialog);
        share.findViewById(R.id.shared_dialog_system).performClick();
        // The system share option starts a chooser that wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Supplier visit"));
        // The share is also reported to the server, which is checked by its line in the log.
        waitUntil("share reported", () -> server.log.contains("POST /api/v1/social/sharenotice/"));
    }

    /**
     * Only called once the fragment exists; before that, getView would be called on null.
     */
    private static ListView list(MPSMainPager main) {
        View root = main.getSupportFragmentManager().findFragmentByTag(MPSNewsFragment.TAG).getView();
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
    }

    @Test
    public void emptyCommentIsRefusedWithTheInputAlert() throws Exception {
        signIn("learner");
        MPSNewsDetailPager detail = openDetail(417);
        // Spaces only, so the text counts as empty and must be refused.
        writeComment(detail, "   ");
        String refused = detail.getString(R.string.send_question_input_error);
        waitUntil("input alert", () -> {
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_message);
            return message != null && refused.equals(message.getText().toString());
        });
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.news_comment_count));
        // The store still holds a single comment for news 417, and the count view still reads 1.
        assertEquals(1, server.store.where("news_comments", "news", 417).size());
    }

    @Test
    public void newsCacheIsKeptForTheUserSignedIn() throws Exception {
        // Signs in as two users in turn; the cache key ends with each user's ue_id, so each pass
        // must find its own entry.
        for (String user : new String[] {"learner", "hanmei"}) {
            signIn(user);
            ActivityController<MPSMainPager> controller = Robolectric.buildActivity(MPSMainPager.class).setup();
            MPSMainPager main = controller.get();
            main.findViewById(R.id.base_news_icon).performClick();
            waitUntil("news list", () -> main.getSupportFragmentManager().findFragmentByTag(MPSNewsFragment.TAG) != null
                    && names(list(main)).contains("Supplier visit"));
            controller.pause().stop().destroy();
            // The cache is read after the activity is destroyed, so the entry must already have
            // been written.
            assertNotNull(user, ACache.get(main).getAsJSONObject("gk_news_list_cache_" + Preferences.getString("ue_id", "")));
        }
    }

    @Test
    public void detailLeftWhileLoadingLoadsOnReturn() throws Exception {
        signIn("learner");
        Intent intent = new Intent().putExtra("news_id", 417).putExtra("news_comment_count", 1);
        ActivityController<MPSNewsDetailPager> controller;
        // the server holds the reply until the page has been left
        synchronized (server.store.coll("news")) {
            controller = Robolectric.buildActivity(MPSNewsDetailPager.class, intent).setup();
            controller.pause();
        }
        // settle lets the held reply come in while the page is paused.
        settle();
        // After resuming, the title check below passes only if the page loads and shows the
        // detail.
        controller.resume();
        MPSNewsDetailPager detail = controller.get();
        waitUntil("detail shown", () -> text(detail.getWindow().getDecorView(), R.id.news_title).equals("Supplier visit"));
    }
}
