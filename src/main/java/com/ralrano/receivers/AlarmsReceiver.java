/*
 * Schedules a daily wake-up alarm and, when it fires, fetches the user's ongoing tasks from the
 * server and posts a status-bar notification about them. onReceive dispatches on the action: the
 * custom alarm action fetches tasks and then re-arms the alarm, while boot completion only re-arms
 * it. setRingTime reads the alarm time as minutes since midnight from the "my_alarm_id" preference
 * and does nothing when it is -1. getTaskDatas sends an asynchronous Volley GET whose success
 * listener builds the text and hands it to showNotification, which obeys the "can_alarm"
 * preference.
 */
package com.ralrano.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import io.vov.vitamio.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmsReceiver extends BroadcastReceiver {

    public static final String TAG = AlarmsReceiver.class.getSimpleName();
    /**
     * Put on the intent built in setRingTime and matched in onReceive, so a fired alarm is told
     * apart from a boot broadcast.
     */
    public static final String ACTION_ALARM_RECEIVER = "com.ralrano.phone.fornet.action.alarm.receiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        GeneralTools.dazhi("闹钟接收的action---->" + action);
        if (ACTION_ALARM_RECEIVER.equals(action)) {
            getTaskDatas(context);
            // AlarmManager.set fires once, so the alarm must be scheduled again after each firing
            // to repeat daily.
            setRingTime(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms registered with AlarmManager are cleared on reboot, so boot only reschedules
            // and does not fetch tasks.
            setRingTime(context);
        }
    }

    /**
     * 设置闹钟时间
     * 
     * @param context
     */
    private void setRingTime(Context context) {
        // Minutes since midnight; -1 is the default and means no alarm has been set.
        int alarmMinutes = Preferences.getInt("my_alarm_id", -1);
        if(alarmMinutes != -1){
            Calendar calendar = Calendar.getInstance();
            // 将当前时间设置为要执行的时间, 如: 24小时制的 17:30 , 相应的 毫秒数
            calendar.set(Calendar.HOUR_OF_DAY, alarmMinutes / 60);
            // Example: 1050 gives hour 1050 / 60 = 17 and minute 1050 % 60 = 30, so 17:30.
            calendar.set(Calendar.MINUTE, alarmMinutes % 60);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // 若设置的时间在当前时刻之前， 则变成下一天
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                // When re-armed right as the alarm fires at 17:30:00.x, today's 17:30:00.000 is
                // already past, so the next alarm lands on tomorrow instead of firing again at
                // once.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            Intent ringIntent = new Intent(context, AlarmsReceiver.class);
            ringIntent.setAction(ACTION_ALARM_RECEIVER);
            // Same component, action and request code 0 each time yield a matching PendingIntent,
            // so each set replaces the earlier alarm instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, ringIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // 设置闹钟执行ringIntent所指定的任务
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    //推送后设置通知栏
    private void showNotification(Context context, String text) {
        NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Defaults to true; when false the fetched tasks produce no notification at all.
        boolean alarmable = Preferences.getBoolean("can_alarm", true);
        if (alarmable) {
            Notification notification = new Notification();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;// 在通知到达时，LED指示灯闪烁
            notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除通知
            notification.defaults = Notification.DEFAULT_ALL;// 使用默认的声音，震动，指示灯
            notification.when = System.currentTimeMillis();
            notification.icon = R.drawable.ic_launcher;
            notification.tickerText = text;
            Intent intent = new Intent(context, MPSMainPager.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
            notification.setLatestEventInfo(context, context.getString(com.zf.myzxing.R.string.app_name), text, pi);
            // The icon resource id is used as the notification id, so each new notification from
            // here replaces the previous one.
            mNotifMan.notify(notification.icon, notification);
        }
    }

    /**
     * 获取推送任务
     * 
     * @param context
     */
    private void getTaskDatas(final Context context) {
        // Without a network the fetch is skipped; onReceive still re-arms the alarm afterwards.
        if (GeneralTools.isNetworkConnected()) {
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObj) {
                    // The converted object may be null, which is checked before reading "count".
                    jsonObj = JSONDataConverter.convertTaskAndHistoryJson(jsonObj);
                    GeneralTools.dazhi("闹钟获取的任务列表---->" + String.valueOf(jsonObj));
                    if (jsonObj != null) {
                        int count = jsonObj.optInt("count");
                        if (count > 0) {
                            String title = "";
                            JSONArray jsonArr = jsonObj.optJSONArray("results");
                            if (jsonArr != null) {
                                // Only the first result's title is shown, while count is the
                                // total; if "results" is missing the title stays empty.
                                title = jsonArr.optJSONObject(0).optString("title");
                            }
                            if (TextUtils.isEmpty(title)) {
                                // An empty title falls back to a fixed message with no count.
                                showNotification(context, context.getString(ralrano.core.R.string.alarm_clock_worn1));
                            } else {
                                String sInfoFormat = context.getString(ralrano.core.R.string.alarm_clock_worn);
                                // The format takes the title then the count, e.g. title "Math" and
                                // count 3 fill the two placeholders in that order.
                                String sFinalInfo = String.format(sInfoFormat, title, count);
                                showNotification(context, sFinalInfo);
                            }
                            
                        }
                    }
                }
            };
            // Failed requests are ignored, so no notification is shown for that alarm.
            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };
            VolleyRequestHelper mRequestHelper = AppConfig.getRequestHelper(TAG);
            final String url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=6&cat_id=";
            // The request runs asynchronously; the listeners above run later using the captured
            // context.
            mRequestHelper.getJSONObject4Get(url, AppConfig.LARGE_HTTP_TIMEOUT, true, success, error);
        }
    }
}
