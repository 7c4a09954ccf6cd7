/*
 * Checks what NetStateService does when a connectivity broadcast arrives. It resends cached exam
 * and survey answers, pushes pending task ratios saved in the ratio_cache preferences, and then
 * tells MPSTaskFragment's listeners to refresh. Each test clears the static listener hubs, creates
 * the service, seeds the cache and pending ratios, and registers a listener that records when the
 * refresh happens. The results are read from the request log, the server store, ACache and the
 * preferences. The first test checks that the refresh comes only after both PUTs and that a stale
 * answer is dropped. The second checks that a failed PUT leaves its ratio pending and triggers no
 * refresh.
 */
package com.ralrano.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralrano.cache.ACache;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.exam.ExamOrSurveyCacheEntity;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.persistence.Constants;
import com.ralrano.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10: when the network comes back, cached answers and pending progress are sent again. */
public class NetStateServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private static final String EXAM = "POST /api/v1/quiz/v2/learner/exam/answer/";
    private static final String SURVEY = "POST /api/v1/survey/learner/survey/answers/";

    /** An entry as ExamOrSurveyHttp.addToCache writes it. */
    private static String cached(int type, String result, long savedAt) throws Exception {
        return new JSONObject().put("json_data", new JSONArray()).put("result_id", result)
                .put("save_time", savedAt).put("type", type).toString();
    }

    /** A fresh process: no screen from an earlier test listens. */
    private void startService() {
        MPSTaskFragment.listeners.removeAllListeners();
        MPSHomeSearchPager.listeners.removeAllListeners();
        // Only creating the service makes the later connectivity broadcast take effect, so this
        // must come before sendBroadcast.
        Robolectric.buildService(NetStateService.class).create();
    }

    private long puts() {
        // Counts the progress uploads, which are the PUTs to the user-task path in the request
        // log.
        return server.log.stream().filter(l -> l.startsWith("PUT /api/v1/notification/user-task/")).count();
    }

    @Test
    public void reconnectResendsAnswersAndProgressThenRefreshesTasks() throws Exception {
        signIn("learner");
        startService();
        ExamOrSurveyCacheEntity entity = new ExamOrSurveyCacheEntity();
        entity.addCacheObject(cached(0, "4101", System.currentTimeMillis()));
        // 73L * 3600 * 1000 = 262,800,000 ms, so this survey answer was saved 73 hours before the
        // broadcast.
        entity.addCacheObject(cached(1, "5101", System.currentTimeMillis() - 73L * 3600 * 1000));
        ACache.get(app).put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
        // Pending ratios are kept per key in the ratio_cache preferences until the PUT for that
        // key succeeds.
        NetStateService.putPendingRatio("2011", 100);
        NetStateService.putPendingRatio("2051", 60);

        // -1 marks that no refresh has happened yet. The listener overwrites it with the PUT count
        // at the moment of the refresh.
        AtomicLong putsAtRefresh = new AtomicLong(-1);
        OnTaskRefreshListener refresh = () -> putsAtRefresh.set(puts());
        MPSTaskFragment.listeners.addListener(refresh);
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitUntil("task refresh", () -> putsAtRefresh.get() >= 0);
            // A count of 2 proves both progress PUTs had already been logged when the refresh ran.
            assertEquals(2, putsAtRefresh.get());
            // The cache becomes empty both when an entry is sent and when an expired entry is
            // dropped, so waiting here covers both entries.
            waitUntil("exam answer sent", () -> ((ExamOrSurveyCacheEntity) ACache.get(app)
                    .getAsObject(Constants.EXAM_SURVEY_CACHE_KEY)).getCacheObjects().isEmpty());
        } finally {
            // Removing the listener in finally keeps it from outliving a wait that timed out.
            MPSTaskFragment.listeners.removeListener(refresh);
        }
        // The fresh exam answer was posted; the 73-hour-old survey answer was dropped unsent.
        assertEquals(1, server.log.stream().filter(EXAM::equals).count());
        assertFalse(server.log.contains(SURVEY));
        assertEquals(100, server.store.find("usertasks", "id", 1002).getJSONArray("content").getJSONObject(0).getInt("ratio"));
        assertEquals(60, server.store.find("usertasks", "id", 1006).getJSONArray("content").getJSONObject(0).getInt("ratio"));
        // Both PUTs succeeded, so no pending ratio remains.
        assertTrue(app.getSharedPreferences("ratio_cache", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void failedProgressStaysPendingAndNoRefresh() throws Exception {
        signIn("learner");
        startService();
        // There is no task stored under 999999, so its PUT fails on the server.
        NetStateService.putPendingRatio("999999", 40);
        AtomicLong refreshed = new AtomicLong();
        OnTaskRefreshListener refresh = refreshed::incrementAndGet;
        MPSTaskFragment.listeners.addListener(refresh);
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitUntil("put", () -> puts() == 1);
            // After the single PUT, settle gives a refresh time to happen, so the zero below
            // really means none was sent.
            settle();
        } finally {
            MPSTaskFragment.listeners.removeListener(refresh);
        }
        assertEquals(0, refreshed.get());
        // The ratio for the failed task is still stored, so the next reconnect will retry it.
        assertEquals(40, app.getSharedPreferences("ratio_cache", Context.MODE_PRIVATE).getInt("999999", 0));
    }
}
