/*
 * Tests how GikooJPushReceiver handles a push notification the user has opened. The helper open
 * broadcasts JPush's opened action with a JSON extra and returns the activity that was started in
 * response. In the background case, each push type must open its own screen with a new-task flag
 * and the expected extras. In the foreground case, a fake running task with MPSMainPager on top
 * makes the receiver start GikooJPushAlert instead. The alert's positive button then opens the
 * target, and its negative button opens nothing. Static and preference state set by one open, such
 * as jpushOpenTask and do_token_expired, is asserted directly after it.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: an opened push notification, with the app in the background and in the foreground. */
public class GikooJPushReceiverTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearFlags() {
        // jpushOpenTask is a static field, so it keeps its value across tests unless it is reset
        // here.
        MPSMainPager.jpushOpenTask = false;
    }

    /** Delivers an opened notification as the JPush client broadcasts it; returns what was started. */
    private Intent open(String type, int id) throws Exception {
        // The id is put both at the top level and inside content, so the test does not depend on
        // which of the two the receiver reads.
        JSONObject extra = new JSONObject().put("type", type).put("id", id)
                .put("content", new JSONObject().put("id", id));
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
        settle();
        // getNextStartedActivity removes the intent it returns. Each open call therefore sees only
        // the activity its own broadcast started, or null if none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> page, Intent started) {
        assertEquals(page.getName(), started.getComponent().getClassName());
    }

    @Test
    public void inTheBackgroundEachTypeOpensItsScreen() throws Exception {
        signIn("learner");
        Intent news = open("news", 11);
        assertOpens(MPSNewsDetailPager.class, news);
        assertEquals(11, news.getIntExtra("news_id", 0));
        assertTrue(news.getBooleanExtra("news_re_start", false));
        // The receiver is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK to start a
        // screen from it.
        assertTrue((news.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A task push opens the main screen and raises the static jpushOpenTask flag, which is
        // cleared again after each test.
        assertOpens(MPSMainPager.class, open("task", 2001));
        assertTrue(MPSMainPager.jpushOpenTask);

        Intent topic = open("planediscuss", 7);
        assertOpens(MPSZhiLiaoDetailPager.class, topic);
        assertEquals(7, topic.getIntExtra("dataid", 0));

        Intent material = open("material", 3);
        assertOpens(MPSSuperPager.class, material);
        assertTrue(material.getBooleanExtra("push_material", false));

        assertOpens(MPSMainPager.class, open("somethingnew", 1));

        // A user push acts as a forced sign-out: it opens the login page and stores
        // do_token_expired as true.
        assertOpens(MPSLoginPager_Custom.class, open("user", 101));
        assertTrue(Preferences.getBoolean("do_token_expired", false));
    }

    @Test
    public void inTheForegroundTheAlertAsksThenActs() throws Exception {
        signIn("learner");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), MPSMainPager.class.getName());
        // With MPSMainPager reported as the top activity, the receiver treats the app as being in
        // the foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        Intent ask = open("news", 11);
        assertOpens(GikooJPushAlert.class, ask);
        // running_name carries the simple class name of the screen on top, not its full name.
        assertEquals("MPSMainPager", ask.getStringExtra("running_name"));
        // getNextStartedActivity only records the intent, so the alert activity is built from that
        // intent by hand.
        GikooJPushAlert alert = Robolectric.buildActivity(GikooJPushAlert.class, ask).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_message);
        assertEquals(app.getString(ralrano.core.R.string.jpush_type_news), message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        Intent news = shadowOf(alert).getNextStartedActivity();
        assertOpens(MPSNewsDetailPager.class, news);
        // The default here is true, so getting false means the foreground path sets news_re_start
        // to false, unlike the background path.
        assertFalse(news.getBooleanExtra("news_re_start", true));
        assertTrue(alert.isFinishing());

        // Cancelling a forced sign-out opens nothing but leaves the expired-token flag set.
        GikooJPushAlert user = Robolectric.buildActivity(GikooJPushAlert.class, open("user", 101)).setup().get();
        // The default here is true, so getting false shows the flag is stored as false while the
        // alert is still asking.
        assertFalse(Preferences.getBoolean("do_token_expired", true));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_negative).performClick();
        assertNull(shadowOf(user).getNextStartedActivity());
        assertTrue(Preferences.getBoolean("do_token_expired", false));
        assertTrue(user.isFinishing());
    }
}
