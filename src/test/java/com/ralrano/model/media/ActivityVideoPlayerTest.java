/*
 * Exercises the video player as the search list's chapter row starts it, with videos served from
 * the server store. Each player controller is kept in opened, so the @After method can tear down
 * any that a test has not destroyed. Progress is read back from the chapter JSON that chapter()
 * finds inside the usertasks collection, so every report is checked by its effect on the store.
 * The tests cover timed and on-pause reports with the switch to audio, the ratio of a short video
 * and the local queue for a failed report, the resume prompt from a saved position, and the alert
 * shown without a network.
 */
package com.ralrano.model.media;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.stub.MediaApi;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityVideoPlayerTest extends AppTest {

    /**
     * The seeded video; its duration is asserted below as 60000 ms.
     */
    private static final String VIDEO = "http://media.learning.example/seed/intro.mp4";

    /**
     * Every controller built in a test, the audio player included, so closePlayers can destroy
     * them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The extras the search list's chapter row starts the player with. */
    private ActivityController<ActivityVideoPlayer> player(String url, String userTaskId, int ratio) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoPlayer.class)
                .putExtra("video_url", url).putExtra("play_type", "network").putExtra("user_task_id", userTaskId)
                .putExtra("current_ratio", ratio).putExtra("update_ratio_able", true);
        ActivityController<ActivityVideoPlayer> c = Robolectric.buildActivity(ActivityVideoPlayer.class, i).setup();
        opened.add(c);
        return c;
    }

    /** Stops the players' progress timers, which would otherwise report into later tests. */
    @After
    public void closePlayers() {
        for (ActivityController<?> c : opened) {
            // A test may already have destroyed some controllers; only the rest are paused,
            // stopped and destroyed, in that order.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** The chapter with this usertask_id in the server's store (its ratio starts at 0 here). */
    private JSONObject chapter(String usertaskId) {
        // Walks each group's content items, then each item's inner content object, then its
        // chapter array, and returns the matching object held in that array.
        for (JSONObject g : server.store.coll("usertasks")) {
            JSONArray items = g.optJSONArray("content");
            // The null checks in each loop condition skip groups without content and items without
            // a chapter list instead of failing.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject inner = items.optJSONObject(i).optJSONObject("content");
                JSONArray chapters = inner == null ? null : inner.optJSONArray("content");
                for (int c = 0; chapters != null && c < chapters.length(); c++) {
                    if (usertaskId.equals(chapters.optJSONObject(c).optString("usertask_id"))) return chapters.optJSONObject(c);
                }
            }
        }
        // An unknown id fails the test at once rather than returning null.
        throw new AssertionError("no chapter " + usertaskId);
    }

    private void resetChapter() throws Exception {
        // Sets the ratio back to 0, so a value reported by an earlier test cannot satisfy the
        // waits.
        chapter("2501").put("ratio", 0);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    @Test
    public void playsSeeksReportsProgressAndSwitchesToAudio() throws Exception {
        signIn("learner");
        resetChapter();
        // user_task_id joins the group id and the chapter id with a semicolon; the audio intent
        // below carries only the chapter part, 2501.
        ActivityController<ActivityVideoPlayer> c = player(VIDEO, "1001;2501", 0);
        ActivityVideoPlayer a = c.get();
        MPSVideoView video = a.findViewById(R.id.surface_view);
        waitUntil("playing", video::isPlaying);
        assertEquals(60000, video.getDuration());

        // 25 s into 60 s (the last 10 s do not count): the timer's report says 50.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The stored ratio changes only when the player's report reaches the server, so the wait
        // checks the report rather than local state.
        waitUntil("timed report", () -> chapter("2501").optInt("ratio") == 50);

        // 45 s of 60 s with the last 10 s left out is 45 out of 50, or 90 percent, the value the
        // pause report must carry.
        video.seekTo(45000);
        assertEquals(45000, video.getCurrentPosition());
        // Pausing the controller runs onPause, which must stop playback and send a report without
        // waiting for the timer.
        c.pause();
        assertFalse(video.isPlaying());
        waitUntil("report on pause", () -> chapter("2501").optInt("ratio") == 90);
        c.resume();

        View avSwitch = a.findViewById(R.id.media_av_switch_btn);
        // The switch becomes visible only after the player finds an audio copy, so the test waits
        // for it before clicking.
        waitUntil("audio copy found", () -> avSwitch.getVisibility() == View.VISIBLE);
        avSwitch.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityAudioPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals(VIDEO, next.getStringExtra("video_url"));
        assertEquals("2501", next.getStringExtra("user_task_id"));
        // Switching finishes the video player; the audio player is then built from the intent the
        // switch started.
        assertTrue(a.isFinishing());
        // The audio copy goes on from where the video stopped.
        ActivityController<ActivityAudioPlayer> audioController = Robolectric.buildActivity(ActivityAudioPlayer.class, next).setup();
        opened.add(audioController);
        ActivityAudioPlayer audio = audioController.get();
        TextView now = audio.findViewById(R.id.audio_time_current);
        // 00:45 is the 45000 ms position set by the seek, carried over to the audio player.
        waitUntil("audio resumes at 00:45", () -> "00:45".equals(now.getText().toString()));
    }

    @Test
    public void ratioUsesWholeShortVideoCountsNinetyFivePercentAsDoneAndQueuesFailedReports() throws Exception {
        signIn("learner");
        resetChapter();
        Robolectric.buildService(NetStateService.class).create();
        // Adds an 8000 ms file to the store, a video short enough that its whole length counts.
        server.store.files.put("short.mp4", MediaApi.mp4(8000));
        String url = "http://media.learning.example/short.mp4";

        ActivityController<ActivityVideoPlayer> c = player(url, "1001;2501", 0);
        MPSVideoView video = c.get().findViewById(R.id.surface_view);
        waitUntil("playing", video::isPlaying);
        // 7.7 s of 8 s is about 96 percent of the whole video, at least 95, so the report must say
        // 100.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7700));
        c.pause().stop().destroy(); // before the timer's first report: only onPause reports
        waitUntil("96% reported as 100", () -> chapter("2501").optInt("ratio") == 100);

        // Chapter id 999999 is the key the failed report must be queued under in the ratio_cache
        // preferences.
        ActivityController<ActivityVideoPlayer> failing = player(url, "1001;999999", 0);
        MPSVideoView video2 = failing.get().findViewById(R.id.surface_view);
        waitUntil("playing", video2::isPlaying);
        // 4 s of 8 s is 50 percent, the value expected in the queue.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        failing.pause().stop().destroy();
        // The queued ratio is stored under the chapter part of user_task_id, and -1 is the default
        // read when nothing is queued.
        waitUntil("queued for resend", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("ratio_cache", Context.MODE_PRIVATE).getInt("999999", -1) == 50);
    }

    @Test
    public void reopeningOffersToResumeFromTheSavedPositionOfAtLeastOneSecond() throws Exception {
        signIn("learner");
        // The resume key joins the user id, domain, user_task_id and video URL with no separator,
        // so it must be built in that order to match.
        String key = Preferences.getString("u_id", "") + AppConfig.getDomain() + "1001;2501" + VIDEO;
        // commit writes synchronously, so the saved position is in place before the player starts.
        Preferences.getVideoPlayPreferences().edit().putLong(key, 30000).commit();

        MPSVideoView video = player(VIDEO, "1001;2501", 0).get().findViewById(R.id.surface_view);
        waitUntil("resume prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Playback waits for the answer to the resume prompt.
        assertFalse(video.isPlaying());
        click(ShadowDialog.getLatestDialog(), ralrano.core.R.id.mps_dialog_positive);
        waitUntil("playing", video::isPlaying);
        // Accepts from 29997 ms up to just under 31000 ms, since playback has only just started
        // from the saved 30000.
        assertTrue(video.getCurrentPosition() >= 29997 && video.getCurrentPosition() < 31000);

        // Clears the recorded dialogs, so the null check below sees only dialogs from the second
        // player.
        ShadowDialog.reset();
        // 800 ms is under one second, so no prompt may be offered and playback starts from the
        // beginning.
        Preferences.getVideoPlayPreferences().edit().putLong(key, 800).commit();
        MPSVideoView again = player(VIDEO, "1001;2501", 0).get().findViewById(R.id.surface_view);
        waitUntil("playing from the start", again::isPlaying);
        assertTrue(again.getCurrentPosition() < 1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkShowsTheAlertAndCloses() throws Exception {
        signIn("learner");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityVideoPlayer a = player(VIDEO, "1001;2501", 0).get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        click(alert, ralrano.core.R.id.mps_dialog_positive);
        assertTrue(a.isFinishing());
        // Once the alert is shown, no request for the video file or for a gkpm3u8 path may reach
        // the server log.
        assertTrue(server.log.stream().noneMatch(l -> l.endsWith("intro.mp4") || l.contains("gkpm3u8")));
    }
}
