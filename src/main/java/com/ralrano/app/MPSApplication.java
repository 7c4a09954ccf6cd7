package com.ralrano.app;

import android.app.Application;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.BaseConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/** The app: sets up the stored settings, the build's config, the HTTP queue and the image loader. */
public class MPSApplication extends Application {

	/** Whether the admin guide was shown in this run. */
	public static boolean hasShowSuperGuide = false;

	private static MPSApplication sInstance;

	public static MPSApplication instance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		Preferences.init(this);
		GeneralTools.init(this);
		AppConfig.initConfig();
		VolleyRequestHelper.init(this);
		MPSImageLoader.init(this);
	}

	public BaseConfig getAppConfig() {
		return AppConfig.getConfig();
	}
}
