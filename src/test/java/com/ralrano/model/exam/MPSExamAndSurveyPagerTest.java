package com.ralrano.model.exam;

import com.gikoomlp.phone.fornet.R;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 taking an exam and J15 filling and reviewing surveys and exams. */
public class MPSExamAndSurveyPagerTest extends ExamTestBase {

    JSONObject examItem() {
        return server.store.find("usertasks", "id", 1001).optJSONArray("content").optJSONObject(1).optJSONObject("content");
    }

    @Test
    public void takeExamCountsDownWarnsOfUnansweredAndShowsTheServersScore() throws Exception {
        open(0, "4001", "4101", 4);
        assertEquals("30:00", text(R.id.exam_countdown_tv));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("29:57", text(R.id.exam_countdown_tv));

        tap(0, 0);          // right: 20
        tap(1, 0);          // half of a multiple choice: 0
        tap(3, 1, 0, 2);    // the right order: 40; question 3 stays unanswered
        assertEquals("Answered: 3/4", text(R.id.exam_done_tv));
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Some questions are not answered yet");
        // 60 is the pass mark
        confirm("You passed!\nYour score: 60.");
        assertTrue(pager.isFinishing());
        assertEquals(60, examItem().optInt("score"));
        assertTrue(examItem().optBoolean("is_passed"));
        assertEquals(2, examItem().optInt("left_spent_time"));
    }

    @Test
    public void failedExamShowsAttemptsLeftAndTimeUpSubmitsByItself() throws Exception {
        open(0, "4001", "4101", 4);
        tap(0, 1);
        tap(1, 1);
        tap(2, 1);
        tap(3, 0, 1, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(31));
        confirm("Time is up. Your answers have been submitted.\nYour score: 0.");
        assertEquals(2, examItem().optInt("left_spent_time"));
        assertTrue(!examItem().optBoolean("is_passed"));

        open(0, "4001", "4101", 4);
        tap(0, 0);
        tap(1, 0, 2);
        tap(2, 1);
        tap(3, 0);
        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
        confirm("You did not pass.\nYour score: 40. Attempts left: 1");
    }
}
