/*
 * Drives the exam and survey pager through taking, filling, reviewing and resubmitting, and checks
 * both the screen and the records the test server keeps. Each test opens the pager through the
 * base class, answers pages with tap, clicks submit and accepts each dialog with confirm in the
 * order the dialogs appear, so a dialog that comes up out of that order fails the test. Two
 * helpers read shared state afterwards: examItem reads the exam inside user task 1001, and cached
 * reads the answers saved on the device after a failed submit.
 */
package com.ralrano.model.exam;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.gikoomlp.phone.fornet.R;

import com.ralrano.cache.ACache;
import com.ralrano.persistence.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 taking an exam and J15 filling and reviewing surveys and exams. */
public class MPSExamAndSurveyPagerTest extends ExamTestBase {

    /**
     * Returns the nested content of the second entry of user task 1001; the survey tests read the
     * third entry of the same list instead.
     */
    JSONObject examItem() {
        return server.store.find("usertasks", "id", 1001).optJSONArray("content").optJSONObject(1).optJSONObject("content");
    }

    @Test
    public void takeExamCountsDownWarnsOfUnansweredAndShowsTheServersScore() throws Exception {
        open(0, "4001", "4101", 4);
        assertEquals("30:00", text(R.id.exam_countdown_tv));
        // Three seconds of main-looper time take the clock from 30:00 to 29:57, so it ticks once a
        // second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("29:57", text(R.id.exam_countdown_tv));

        tap(0, 0);          // right: 20
        tap(1, 0);          // half of a multiple choice: 0
        // Page index 2 is never tapped, which is why the counter reads 3 of 4; the per-tap scores
        // in the comments add up to 20 + 0 + 40 = 60.
        tap(3, 1, 0, 2);    // the right order: 40; question 3 stays unanswered
        assertEquals("Answered: 3/4", text(R.id.exam_done_tv));
        pager.findViewById(R.id.exam_submit_btn).performClick();
        // The first dialog is the warning about the unanswered page, and accepting it goes on to
        // submit.
        confirm("Some questions are not answered yet");
        // 60 is the pass mark
        confirm("You passed!\nYour score: 60.");
        assertTrue(pager.isFinishing());
        // The score, pass flag and left_spent_time are read back from the server's store, not from
        // the screen.
        assertEquals(60, examItem().optInt("score"));
        assertTrue(examItem().optBoolean("is_passed"));
        // After this single submission left_spent_time is 2; the failed-exam test shows the same
        // value after one attempt and then reports one attempt left after a second.
        assertEquals(2, examItem().optInt("left_spent_time"));
    }

    @Test
    public void failedExamShowsAttemptsLeftAndTimeUpSubmitsByItself() throws Exception {
        open(0, "4001", "4101", 4);
        tap(0, 1);
        tap(1, 1);
        tap(2, 1);
        tap(3, 0, 1, 2);
        // Thirty-one minutes is past the 30:00 limit, so the pager submits on its own without a
        // tap on submit.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(31));
        confirm("Time is up. Your answers have been submitted.\nYour score: 0.");
        assertEquals(2, examItem().optInt("left_spent_time"));
        assertTrue(!examItem().optBoolean("is_passed"));

        // Reopening the same exam starts a second attempt; this time every page is answered, so
        // the first dialog asks to submit instead of warning.
        open(0, "4001", "4101", 4);
        tap(0, 0);
        tap(1, 0, 2);
        tap(2, 1);
        tap(3, 0);
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
        confirm("You did not pass.\nYour score: 40. Attempts left: 1");
    }

    @Test
    public void fillSurveyThenReviewItsStoredAnswers() throws Exception {
        open(1, "5001", "5101", 4);
        tap(0, 1);
        tap(1, 0, 2);
        pager.findViewById(R.id.exam_submit_btn).performClick();
        // A survey with unanswered pages is refused outright rather than warned about, and the
        // pager stays open.
        confirm("Please answer all questions before submitting.");
        assertTrue(!pager.isFinishing());
        tap(2, 2, 0, 1);
        ((EditText) page(3).getView().findViewById(R.id.answer_content)).setText("More coffee");
        // Typing into the open answer counts as answering the fourth page, which brings the
        // counter to 4 of 4.
        assertEquals("Answered: 4/4", text(R.id.exam_done_tv));
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
        confirm("Your survey has been submitted.");
        // The survey entry, index 2 of task 1001's content, is expected to have status 3 after the
        // submit.
        assertEquals(3, server.store.find("usertasks", "id", 1001).optJSONArray("content").optJSONObject(2).optInt("status"));

        // Opening with 3 instead of 1 shows the same survey read-only, with its stored answers.
        open(3, "5001", "5101", 4);
        View row = choiceRow(0, 1);
        assertEquals(pager.getResources().getColor(R.color.test_light_blue), ((ColorDrawable) row.getBackground()).getColor());
        // The order tapped earlier as 2, 0, 1 comes back as the text CAB.
        assertEquals("CAB", text(page(2).getView(), R.id.sort_text));
        EditText open = (EditText) page(3).getView().findViewById(R.id.answer_content);
        assertEquals("More coffee", open.getText().toString());
        assertTrue(!open.isEnabled());
        // The submit button is gone in this mode, so nothing can be sent again.
        assertEquals(View.GONE, pager.findViewById(R.id.exam_submit_btn).getVisibility());
    }

    @Test
    public void reviewFinishedExamMarksEachAnswer() throws Exception {
        // Opens finished exam 4003 with three pages to check the mark shown on each answer.
        open(2, "4003", "4103", 3);
        assertEquals("Correct!", text(page(0).getView(), R.id.exam_answer_tv));
        View wrong = page(1).getView();
        assertEquals("Wrong answer", text(wrong, R.id.exam_answer_tv));
        assertEquals("Correct answer: B", text(wrong, R.id.exam_right_answer_tv));
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.exam_right_answer_tv).getVisibility());
    }

    @Test
    public void failedSurveySubmitOffersRetryAndKeepsTheAnswers() throws Exception {
        open(1, "5001", "5101", 4);
        // the server does not know the result now: the submit fails
        server.store.find("usertasks", "id", 1001).optJSONArray("content").optJSONObject(2).optJSONObject("content").put("survey_result", 0);
        tap(0, 1);
        tap(1, 0, 2);
        tap(2, 2, 0, 1);
        ((EditText) page(3).getView().findViewById(R.id.answer_content)).setText("More coffee");
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
        // The wait polls for the dialog that offers to retry or keep the answers; clicking its
        // negative button keeps them.
        waitUntil("retry or save", () -> dialogText().contains("could not be submitted"));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_negative).performClick();
        assertEquals(1, cached().size());
        // The single saved entry carries type 1, from the survey.
        assertEquals(1, new JSONObject(cached().get(0)).getInt("type"));
    }

    List<String> cached() {
        ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) ACache.get(pager).getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
        // When nothing is stored under the cache key, an empty list is returned, so a count of 0
        // needs no null check.
        return entity == null ? new ArrayList<String>() : entity.getCacheObjects();
    }

    /**
     * Answers every page of exam 4001 and submits; callers wait for the next dialog themselves,
     * because it depends on whether the server accepts the result.
     */
    void answerAll() {
        tap(0, 0);
        tap(1, 0, 2);
        tap(2, 0);
        tap(3, 1, 0, 2);
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
    }

    @Test
    public void failedSubmitIsCachedUntilALaterSubmitSucceeds() throws Exception {
        open(0, "4001", "4101", 4);
        examItem().put("exam_result", 0); // the server does not know the result now: the submit fails
        answerAll();
        waitUntil("retry or save", () -> dialogText().contains("could not be submitted"));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_negative).performClick();
        // Keeping the answers closes the pager even though nothing reached the server.
        assertTrue(pager.isFinishing());
        assertEquals(1, cached().size());
        // The cached answers keep the result id 4101 they were meant for.
        assertEquals(4101, new JSONObject(cached().get(0)).getInt("result_id"));

        // Restoring the result id lets the server accept submissions again.
        examItem().put("exam_result", 4101);
        open(0, "4001", "4101", 4);
        answerAll();
        confirm("You passed!\nYour score: 100.");
        // After the later submit succeeds, the cache holds no entries.
        assertEquals(0, cached().size());
    }
}
