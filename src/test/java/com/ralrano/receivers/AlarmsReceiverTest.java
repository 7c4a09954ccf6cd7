/*
 * Drives the daily reminder through AlarmsReceiver, either by broadcasting its alarm intent or by
 * sending a boot intent. Each test then checks three things: the notification manager, the test
 * server's request log and the alarm manager. Both tests sign in and store 21 * 60 under
 * my_alarm_id. After that, assertRearmed expects exactly one scheduled alarm, aimed back at
 * AlarmsReceiver with its alarm action and due at the next 21:00. One test fires the rearmed alarm
 * a second time to show the reminder is replaced, not doubled. The other turns reminders off, then
 * checks that a boot broadcast rearms the alarm without any ongoing-plan request.
 */
package com.ralrano.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralrano.model.main.MPSMainPager;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the daily reminder, as the alarm (or a boot) delivers it to AlarmsReceiver. */
public class AlarmsReceiverTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ongoing-plan request exactly as the server log records it, with method, path and query.
     * The tests compare against it with equals, so any change to the query breaks the counts.
     */
    private static final String ONGOING = "GET /api/v2/notification/learner/usertask/ongoing-plan/?count=6&cat_id=";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The one alarm armed: for AlarmsReceiver by name, with the alarm action, at 21:00 next. */
    private void assertRearmed() {
        // Exactly one alarm must be scheduled, so re-arming has to replace the previous alarm
        // rather than add a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmsReceiver.class.getName(), ring.getComponent().getClassName());
        assertEquals(AlarmsReceiver.ACTION_ALARM_RECEIVER, ring.getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Fails if the receiver arms today's 21:00 after that time has already passed.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    private Intent ring() {
        return new Intent(app, AlarmsReceiver.class).setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
    }

    @Test
    public void alarmPostsAReminderThatOpensTheMainScreenAndRearmsOnce() throws Exception {
        signIn("learner");
        // 21 * 60 = 1260 is stored, and assertRearmed expects hour 21, minute 0, so the value is
        // read as minutes after midnight.
        Preferences.putInt("my_alarm_id", 21 * 60);
        app.sendBroadcast(ring());
        waitUntil("reminder", () -> shadowOf(notifications()).size() == 1);

        // The open tasks of user 101 (status below 3) are taken from the server's own store. The
        // ticker text is then expected to name the first task's title and give the count of open
        // tasks.
        List<JSONObject> open = server.store.where("usertasks", "ue_id", 101).stream()
                .filter(g -> g.optInt("status") < 3).collect(Collectors.toList());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(ralrano.core.R.string.alarm_clock_worn, open.get(0).optString("title"), open.size()),
                n.tickerText.toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MPSMainPager.class.getName(), opens.getComponent().getClassName());
        assertRearmed();

        // The armed alarm firing again replaces the reminder and the alarm: no doubles.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Waits until the second firing has made its own ongoing-plan request. The settle that
        // follows lets its notification be posted before the count is checked.
        waitUntil("second request", () -> server.log.stream().filter(ONGOING::equals).count() == 2);
        settle();
        assertEquals(1, shadowOf(notifications()).size());
        assertRearmed();
    }

    @Test
    public void remindersOffPostNothingAndBootOnlyRearms() throws Exception {
        signIn("learner");
        Preferences.putInt("my_alarm_id", 21 * 60);
        Preferences.putBoolean("can_alarm", false);
        app.sendBroadcast(ring());
        waitUntil("request", () -> server.log.contains(ONGOING));
        settle();
        assertEquals(0, shadowOf(notifications()).size());
        assertRearmed();

        // getNextScheduledAlarm removes the alarm from the schedule, unlike peek. This lets
        // assertRearmed's count of one prove that the boot broadcast armed a new alarm.
        alarms().getNextScheduledAlarm();
        server.log.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The log was cleared just before the boot broadcast, so any ongoing-plan entry here would
        // have come from the boot.
        assertFalse(server.log.contains(ONGOING));
        assertRearmed();
    }
}
