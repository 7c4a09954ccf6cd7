/*
 * Exercises the open question of exam 4002, whose answer combines text with photos, a video and a
 * voice recording. openQuestion brings the pager to that page. choose presses an attachment
 * button, picks an entry in the chooser dialog and returns the intent of the screen it started,
 * and each test answers that intent with receiveResult as the system would. The tests then check
 * what the pager uploaded to the test server's file store and sent with the answer. They also
 * check the limits on text length and image count, and that the exam clock stops while another
 * screen is in front.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.stub.MediaApi;
import com.ralrano.utils.QuestionEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 open answers with attachments (exam 4002's second question) and their limits. */
public class MPSExamOpenFragmentTest extends ExamTestBase {

    View openQuestion() throws Exception {
        // Exam 4002 with result 4102 has two pages; the first is a choice question, answered here
        // so that only the open question on page 1 is left.
        open(0, "4002", "4102", 2);
        tap(0, 1);
        return page(1).getView();
    }

    /** Presses a button of the photo/video chooser and returns the screen it started. */
    Intent choose(View question, int button, int chooser) {
        question.findViewById(button).performClick();
        // The chooser is found by looking for a showing dialog that contains the requested entry,
        // because other dialogs may also have been shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(chooser) != null) {
                dialog.findViewById(chooser).performClick();
            }
        }
        // Pausing and resuming the activity stands for leaving to the other screen and coming
        // back; the chooser dialog closes in between.
        controller.pause().resume(); // the other screen comes up; the chooser closes
        // Reads the latest start for a result, so each choose call must be followed by its own
        // result before the next one.
        return shadowOf(pager).getNextStartedActivityForResult().intent;
    }

    @Test
    public void photoVideoAndVoiceAreUploadedAndSentWithTheText() throws Exception {
        View q = openQuestion();
        ((EditText) q.findViewById(R.id.answer_content)).setText("A heart");

        Intent camera = choose(q, R.id.image_upload, R.id.from_camare);
        // The camera writes nothing here, so a 64 by 48 JPEG is written to the path the pager
        // asked for in EXTRA_OUTPUT before the result arrives.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(pager).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The upload finishes asynchronously, so the test waits for the image counter to read 1.
        waitUntil("photo", () -> "1".equals(text(q, R.id.uploaded_img_num)));

        Intent picker = choose(q, R.id.video_upload, R.id.from_gallery);
        assertEquals(MPSSelectLocalResourcePager.class.getName(), picker.getComponent().getClassName());
        File clip = new File(pager.getCacheDir(), "clip.mp4");
        // The gallery picker is not run here; the test writes a clip itself and returns it as the
        // picker's video extra.
        Files.write(clip.toPath(), MediaApi.mp4(3000));
        SDCardChildBean video = new SDCardChildBean();
        video.setRealPath(clip.getPath());
        shadowOf(pager).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("video", video));
        waitUntil("video", () -> q.findViewById(R.id.video_short).getVisibility() == View.VISIBLE);

        // The recording file has to exist with content before the button is released, because the
        // test writes it rather than capturing sound.
        Files.write(new File(Environment.getExternalStorageDirectory(), "gikoo_exam_record_42002.mp3").toPath(),
                MediaApi.mp4(3000));
        View record = q.findViewById(R.id.record_upload);
        record.performLongClick();
        // Holding for three seconds of looper time before the release gives a recording whose
        // shown duration starts with 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil("voice", () -> text(q, R.id.record_duration).startsWith("3 "));

        pager.findViewById(R.id.exam_submit_btn).performClick();
        confirm("Submit your answers now?");
        confirm("Open questions will be marked later.");
        // The submitted answer for page 1 is read from the answers the server stored under result
        // 4102.
        JSONObject answer = server.store.find("exam_answers", "exam_result", 4102).getJSONArray("answers").getJSONObject(1);
        assertEquals("A heart", answer.getString("answers"));
        JSONArray materials = answer.getJSONArray("materials");
        assertEquals(3, materials.length());
        for (int i = 0; i < 3; i++) {
            String url = materials.getJSONObject(i).getString("url");
            // Each material URL, with the media host stripped and URL-decoded, must name a file
            // the server received, so every attachment was uploaded before the answer was sent.
            assertTrue(url, server.store.files.containsKey(URLDecoder.decode(url.replace("http://media.learning.example/", ""), "UTF-8")));
        }
        // Of the three materials, the second is expected to carry a duration of 3.
        assertEquals(3, materials.getJSONObject(1).getInt("duration"));
    }

    @Test
    public void limitsTextToSixHundredAndImagesToEightAndPausesTheClockWhileAway() throws Exception {
        View q = openQuestion();
        EditText text = (EditText) q.findViewById(R.id.answer_content);
        // A 700-character string is set, and only the first 600 characters survive.
        text.setText(new String(new char[700]).replace('\0', 'a'));
        assertEquals(600, text.getText().length());

        Intent camera = choose(q, R.id.image_upload, R.id.from_camare);
        String left = text(R.id.exam_countdown_tv);
        // While the camera screen is in front, the countdown text stays the same over five
        // seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, text(R.id.exam_countdown_tv));
        // A cancelled camera result brings the clock back, and five more seconds change the text.
        shadowOf(pager).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!left.equals(text(R.id.exam_countdown_tv)));

        q.findViewById(R.id.image_show).performClick();
        // The image viewer receives the question entity; the test fills it with eight images and
        // returns it as if the viewer had edited the list.
        Intent shown = shadowOf(pager).getNextStartedActivityForResult().intent;
        QuestionEntity entity = (QuestionEntity) shown.getSerializableExtra("question_entity");
        ArrayList<QuestionEntity.imageUrl> images = new ArrayList<QuestionEntity.imageUrl>();
        for (int i = 0; i < 8; i++) {
            images.add(entity.new imageUrl("http://media.learning.example/seed/espresso_steps.jpg"));
        }
        entity.setImageUrls(images);
        shadowOf(pager).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("image_refresh_data", entity));
        assertEquals("8", text(q, R.id.uploaded_img_num));
        q.findViewById(R.id.image_upload).performClick();
        // With eight images already attached, a further tap on upload shows the maximum-pictures
        // message instead of a chooser.
        assertEquals(pager.getString(R.string.super_course_pictures_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videosOfTwoQuestionsAreStoredApart() throws Exception {
        JSONArray questions = server.store.find("exams", "id", 4002).getJSONArray("questions");
        // Appends a copy of the open question under id 42003, so the exam now has three pages, two
        // of them open questions.
        questions.put(new JSONObject(questions.getJSONObject(1).toString()).put("id", 42003));
        open(0, "4002", "4102", 3);
        for (int index = 1; index <= 2; index++) {
            View q = page(index).getView();
            Intent picker = choose(q, R.id.video_upload, R.id.from_gallery);
            File clip = new File(pager.getCacheDir(), "clip" + index + ".mp4");
            Files.write(clip.toPath(), MediaApi.mp4(3000));
            SDCardChildBean video = new SDCardChildBean();
            video.setRealPath(clip.getPath());
            shadowOf(pager).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("video", video));
            // Each page waits for its own video preview before the next upload begins.
            waitUntil("video " + index, () -> q.findViewById(R.id.video_short).getVisibility() == View.VISIBLE);
        }
        int uploaded = 0;
        for (String key : server.store.files.keySet()) {
            // Counts stored files named as 32 hexadecimal digits plus .mp4; the two pages' videos
            // must land under two separate names, although both clips are written by the same
            // call.
            if (key.matches("[0-9a-f]{32}\\.mp4")) uploaded++;
        }
        assertEquals(2, uploaded);
    }
}
