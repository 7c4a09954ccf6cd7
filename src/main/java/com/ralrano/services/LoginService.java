package com.ralrano.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrano.utils.LogicUtils;

/**
 * Started at launch when a user is stored: signs in again in the background with the stored account, which
 * refreshes the stored user and reports the device (LogicUtils.doRefreshUserInfoByLogin).
 */
public class LoginService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogicUtils.getInstance().doRefreshUserInfoByLogin(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
