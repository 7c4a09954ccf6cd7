/*
 * Robolectric tests of the question-and-answer feature: the mine and find tabs of the main screen,
 * question detail with its answers, answer detail, search, approving answers and the multi-step
 * ask screen. Small helpers unwrap pull-to-refresh lists, find a row by a JSON field, open a
 * question's detail, reach its adapter behind the header wrapper and count PUT requests per
 * answer. Each test signs in first, and its assertions check both the screens and the server
 * store.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.testing.AppTest;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZhiliaoTest extends AppTest {

    private static ListView list(Fragment f, int id) {
        return ((PullToRefreshListView) f.getView().findViewById(id)).getRefreshableView();
    }

    /** The row of a list (headers skipped) whose JSON field has this value, or -1. */
    private static int row(ListView list, String field, Object value) {
        // Header positions are counted but skipped because they are not JSONObjects, so the index
        // returned can go straight to performItemClick. Values are compared as strings via
        // optString, so the int 901 matches a field holding 901.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof JSONObject && String.valueOf(value).equals(((JSONObject) o).optString(field))) return i;
        }
        return -1;
    }

    private MPSZhiLiaoDetailPager openDetail(int id) {
        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class,
                new Intent().putExtra("dataid", id)).setup().get();
        // This fits only questions with exactly two answers, such as 901.
        waitUntil("answers", () -> answers(detail).getCount() == 2);
        return detail;
    }

    private static MPSZhiliaoDetailAdapter answers(MPSZhiLiaoDetailPager detail) {
        ListAdapter a = ((ListView) detail.findViewById(R.id.zhiliao_detail_listview)).getAdapter();
        // The list has a header, so the adapter is a HeaderViewListAdapter. The wrapped adapter
        // indexes answers without the header offset.
        return (MPSZhiliaoDetailAdapter) ((HeaderViewListAdapter) a).getWrappedAdapter();
    }

    private int puts(String answerId) {
        int n = 0;
        // Only exact log lines for that answer's path are counted, so other answers' requests are
        // not included.
        for (String l : server.log) if (l.equals("PUT /api/v2/social/plane/discuss/" + answerId + "/")) n++;
        return n;
    }

    @Test
    public void listsOpenQuestionAnswerDetailAndSearch() throws Exception {
        signIn("learner");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.base_zhiliao_icon).performClick();
        waitUntil("mine", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(MPSZhiliaoFragment.TAG);
            // Rows in the mine tab refer to a question through a "plane" field, while rows in the
            // find tab carry the question's own id.
            return f != null && f.getView() != null && row(list(f, R.id.mine_refresh_listview), "plane", 901) >= 0;
        });
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(MPSZhiliaoFragment.TAG);
        tab.getView().findViewById(R.id.find_switch_btn).performClick();
        waitUntil("find", () -> row(list(tab, R.id.find_refresh_listview), "id", 902) >= 0);

        ListView mine = list(tab, R.id.mine_refresh_listview);
        mine.performItemClick(null, row(mine, "plane", 903), 0);
        assertEquals(903, shadowOf(main).getNextStartedActivity().getIntExtra("dataid", 0));
        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class,
                new Intent().putExtra("dataid", 903)).setup().get();
        waitUntil("answer", () -> answers(detail).getCount() == 1 && answers(detail).getItem(0).getId() == 953);
        // Opening the detail marks the learner's relation 984 to question 903 as read.
        assertEquals(0, server.store.find("plane_relations", "id", 984).optInt("unread"));

        ((ListView) detail.findViewById(R.id.zhiliao_detail_listview)).performItemClick(null, 1, 0);
        Intent answerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(953, ((ReplyResults) answerIntent.getSerializableExtra("data")).getId());
        Activity answer = Robolectric.buildActivity(MPSAnswerDetailPager.class, answerIntent).setup().get();
        assertEquals("Han Meimei", ((TextView) answer.findViewById(R.id.tv_answer_owner_name)).getText().toString());

        // The title bar's right button opens search; searching for "milk" must return exactly
        // question 901, at row 0.
        tab.getView().findViewById(R.id.titlebar_right_btn).performClick();
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        MPSZhiLiaoSearchPager search = Robolectric.buildActivity(MPSZhiLiaoSearchPager.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.zhiliao_search_edit)).setText("milk");
        search.findViewById(R.id.zhiliao_search_btn).performClick();
        ListView results = (ListView) search.findViewById(R.id.zhiliao_search_listview);
        waitUntil("found", () -> results.getCount() == 1 && row(results, "id", 901) == 0);
    }

    @Test
    public void approveRaisesTheCountOnceAndNeverForOwnAnswer() throws Exception {
        signIn("learner");
        MPSZhiLiaoDetailPager detail = openDetail(901);
        MPSZhiliaoDetailAdapter adapter = answers(detail);
        ListView listView = (ListView) detail.findViewById(R.id.zhiliao_detail_listview);
        // 951 is the learner's own answer (approved once by hanmei), 952 is hanmei's
        assertEquals(951, adapter.getItem(0).getId());
        // Each getView call builds a fresh row for that answer. The first click approves 952 and
        // the second only shows the already-approved toast. On the learner's own answer 951 the
        // click shows the not-able toast. The PUT counts and the single stored approval prove that
        // only one request was sent.
        adapter.getView(1, null, listView).findViewById(R.id.ll_answer_zan).performClick();
        waitUntil("approved", () -> adapter.getItem(1).getUp_number() == 1);
        adapter.getView(1, null, listView).findViewById(R.id.ll_answer_zan).performClick();
        assertEquals(detail.getString(R.string.zhiliao_answer_zan), ShadowToast.getTextOfLatestToast());
        adapter.getView(0, null, listView).findViewById(R.id.ll_answer_zan).performClick();
        assertEquals(detail.getString(R.string.zhiliao_not_able), ShadowToast.getTextOfLatestToast());
        // settle lets any stray request reach the log before the PUTs are counted.
        settle();
        assertEquals(1, puts("952"));
        assertEquals(0, puts("951"));
        assertEquals(1, adapter.getItem(1).getUp_number());
        assertEquals(1, server.store.where("plane_approvals", "discuss", 952).size());
    }

    private MPSSendQuestionPager openAsk(String keywords) {
        return Robolectric.buildActivity(MPSSendQuestionPager.class, new Intent().putExtra("keywords", keywords))
                .setup().get();
    }

    private static Fragment step(MPSSendQuestionPager ask, Class<?> type) {
        for (Fragment f : ask.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    @Test
    public void askWithDescriptionAndSubjectPutsTheQuestionInMine() throws Exception {
        signIn("learner");
        MPSSendQuestionPager ask = openAsk("milk");
        View title = step(ask, MPSSendQuestionFragment1.class).getView();
        EditText edit = (EditText) title.findViewById(R.id.question_input_edit);
        // The keywords extra prefills the title.
        assertEquals("milk", edit.getText().toString());
        // Inserting at the cursor after the prefilled text gives "milk in summer?", the title
        // looked up on the server below.
        edit.getText().insert(edit.getSelectionStart(), " in summer?");

        title.findViewById(R.id.add_description_btn).performClick();
        waitUntil("description step", () -> step(ask, MPSSendQuestionFragment2.class) != null);
        View description = step(ask, MPSSendQuestionFragment2.class).getView();
        ((EditText) description.findViewById(R.id.description_input_edit)).setText("It turns sour.");
        description.findViewById(R.id.titlebar_right_btn).performClick();

        // The subject button appears only after subjects load; the test waits for all 3 and picks
        // the first, which is 801.
        waitUntil("subjects", () -> title.findViewById(R.id.add_maven_btn).getVisibility() == View.VISIBLE);
        title.findViewById(R.id.add_maven_btn).performClick();
        waitUntil("subject step", () -> step(ask, MPSSendQuestionFragment3.class) != null
                && ((ListView) step(ask, MPSSendQuestionFragment3.class).getView().findViewById(R.id.maven_listview)).getCount() == 3);
        View subjects = step(ask, MPSSendQuestionFragment3.class).getView();
        ((ListView) subjects.findViewById(R.id.maven_listview)).performItemClick(null, 0, 0);
        subjects.findViewById(R.id.titlebar_right_btn).performClick();
        settle();

        // Sending shows the success dialog, and confirming it finishes the screen with RESULT_OK.
        // The server then holds the question with its description, subject and one relation for
        // the asker.
        title.findViewById(R.id.titlebar_right_btn).performClick();
        String done = ask.getString(R.string.mps_send_question_success);
        waitUntil("sent", () -> {
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_message);
            return message != null && done.equals(message.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_positive).performClick();
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        JSONObject plane = server.store.find("planes", "title", "milk in summer?");
        assertEquals("It turns sour.", plane.optString("content"));
        assertEquals(801, plane.getJSONArray("subjects").getInt(0));
        assertEquals(1, server.store.where("plane_relations", "plane", plane.getInt("id")).size());
    }

    @Test
    public void titleOverTheLimitIsCutWhileTypingAndRefusedWhenSent() throws Exception {
        signIn("learner");
        MPSSendQuestionPager typed = openAsk("");
        EditText edit = (EditText) step(typed, MPSSendQuestionFragment1.class).getView().findViewById(R.id.question_input_edit);
        // 120 ASCII characters are typed, but the edit keeps only 101.
        edit.getText().insert(edit.getSelectionStart(), "a".repeat(120));
        // an ASCII character counts half and the sum is rounded down: 101 of them count 50
        assertEquals(101, edit.length());

        // A title of 51 copies of one non-ASCII character is given as keywords instead of being
        // typed, and sending it is refused.
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 51; i++) longTitle.append('\u95ee');
        MPSSendQuestionPager ask = openAsk(longTitle.toString());
        View title = step(ask, MPSSendQuestionFragment1.class).getView();
        title.findViewById(R.id.titlebar_right_btn).performClick();
        String refused = ask.getString(R.string.send_question_input_error2);
        waitUntil("refused", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : (TextView) d.findViewById(R.id.mps_dialog_message);
            return message != null && refused.equals(message.getText().toString());
        });
        // After the refusal nothing was stored, and the screen stays open.
        assertEquals(null, server.store.find("planes", "title", longTitle.toString()));
        assertTrue(!ask.isFinishing());
    }
}
