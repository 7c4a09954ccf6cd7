/*
 * Handles JPush broadcasts, acting only when the user opens a notification; the other recognised
 * actions do nothing. It takes the payload string from the JPush extra and checks whether the top
 * running task belongs to this app. If so, it starts GikooJPushAlert with the payload and the
 * simple name of the top activity so the user can confirm; otherwise it hands the payload straight
 * to LogicUtils.doJPushAlert with a null running name. Both helper methods query
 * getRunningTasks(1) through mActivityManager, which onReceive sets first.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushReceiver extends BroadcastReceiver {

	/**
	 * Assigned at the start of each onReceive; the two helper methods depend on it being set
	 * before they run.
	 */
	private ActivityManager mActivityManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// "activity" is the value of Context.ACTIVITY_SERVICE.
		mActivityManager = (ActivityManager) context.getSystemService("activity");
		
		Bundle bundle = intent.getExtras();
		// Broadcasts without extras are dropped before any action is checked.
		if(bundle == null) {
			return;
		}
		
		// 注册极光推送的系统消息		   
        if(JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        	
        } 
        // 接受自定义的消息内容
        else if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

        } 
        // 收到推送通知
        else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	
        } 
        // 用户点击了通知：MPS在前台时弹出提示框，否则直接处理推送内容
        else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            String jpushInfo = null;
        	// jpushInfo stays null when the extra is absent; the foreground path still starts the
        	// alert, which then finishes on the empty payload.
        	for(String key : bundle.keySet()) {
        		if(key.equals(JPushInterface.EXTRA_EXTRA)) {
        			jpushInfo = bundle.getString(key);
        		}
        	}
        	
        	if(isMPSRunningInForeground()) {
        		String runningName = getMPSRunningActivityName();
        		
        		Intent pendingIntent = new Intent(context, GikooJPushAlert.class);
        		pendingIntent.putExtra("jpush_info", jpushInfo);
        		pendingIntent.putExtra("running_name", runningName);
                // Starting an activity from a receiver's context requires a new task flag.
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(pendingIntent);
                
        	} else if(jpushInfo != null) {
        		JSONObject jsonObj = null;
                try {
					jsonObj = new JSONObject(jpushInfo.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
                LogicUtils.getInstance().doJPushAlert(context, jsonObj, null);
        	}

        }
        
        // 富媒体推送的回调
        else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

        }
	}

	/**
	 * 判断当前前台任务是否属于本应用
	 */
	private boolean isMPSRunningInForeground() {
		// Only the single most recent task is inspected.
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if (cn != null) {
				String currentPackage = cn.getPackageName();
				if (currentPackage.equals(AppConfig.getPackage())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 获取前台Activity的简单类名
	 */
	private String getMPSRunningActivityName() {
		String runningName = null;
		
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if (cn != null) {
				String className = cn.getClassName();
				if(className != null) {
					// Example: "a.b.MainPager" has its last dot at index 3, so substring(4) gives
					// "MainPager"; with no dot, -1 + 1 = 0 keeps the whole name.
					int index = className.lastIndexOf(".") + 1;
					runningName = className.substring(index);
				}
			}
		}
		return runningName;
	}
}
