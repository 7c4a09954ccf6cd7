package com.ralrano.oem.controller;

import com.ralrano.app.MPSApplication;
import com.ralrano.persistence.DBManager;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/**
 * The running build's settings. The active config is the class named after the app's package
 * (com.ralrano.oem.controller. + package with dots as underscores); hosts come from it and the stored domain.
 */
public class AppConfig {

	public static final int DEFAULT_HTTP_TIMEOUT = 15000;
	public static final int MIDDLE_HTTP_TIMEOUT = 30000;
	public static final int LARGE_HTTP_TIMEOUT = 60000;

	public static final String PKG_BASE = "com.ralrano.phone";
	public static final String FORNET_PACKAGE = "com.gikoomlp.phone.fornet";
	public static final String SHUNFENG_PACKAGE = "com.gikoomlp.phone.shunfeng";
	public static final String WIWJ_PACKAGE = "com.gikoomlp.phone.wiwj";
	public static final String WUYUTAI_PACKAGE = "com.gikoomlp.phone.wuyutai";
	public static final String YIXIN_PACKAGE = "com.gikoomlp.phone.yixin";
	public static final String BCVC_PACKAGE = "com.ralrano.phone.bcvc";
	public static final String CCFALM_PACKAGE = "com.ralrano.phone.ccfalm";
	public static final String CITIC_PACAKGE = "com.ralrano.phone.citic";
	public static final String CKO_PACKAGE = "com.ralrano.phone.cko";
	public static final String FUTURE_PACKAGE = "com.ralrano.phone.future";
	// Builds that have no config class in this tree.
	public static final String PKG_STARBUCKS = "com.ralrano.phone.starbucks";
	public static final String QHTF_PACKAGE = "com.ralrano.phone.qhtf";
	public static final String JRJR_PACAKGE = "com.ralrano.phone.jrjr";
	public static final String GOOANN_PACKAGE = "com.ralrano.phone.gooann";
	public static final String NUCTECH_PACKAGE = "com.ralrano.phone.nuctech";
	public static final String FS_PACKAGE = "com.ralrano.phone.fs";
	public static final String YYZC_PACKAGE = "com.ralrano.phone.yyzc";
	public static final String CFETC_PACKAGE = "com.ralrano.phone.cfetc";
	public static final String LGXZ_PACKAGE = "com.ralrano.phone.lgxz";
	public static final String RYBBABY_PACKAGE = "com.ralrano.phone.rybbaby";
	public static final String NUSKIN_PACKAGE = "com.ralrano.phone.nuskin";
	public static final String ZIZHU_PACKAGE = "com.ralrano.phone.zizhu";

	private static BaseConfig sConfig;
	private static DBManager sDBManager;

	/** (Re)builds the active config; called at start and after a sign-in stores a new domain. */
	public static void initConfig() {
		String name = MPSApplication.instance().getPackageName().replace('.', '_');
		sDBManager = null;
		try {
			sConfig = (BaseConfig) Class.forName("com.ralrano.oem.controller." + name).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("no config class for " + name, e);
		}
	}

	public static BaseConfig getConfig() {
		if (sConfig == null) {
			initConfig();
		}
		return sConfig;
	}

	public static String getPackage() {
		return getConfig().getAppPackageName();
	}

	public static String getDomain() {
		return getConfig().getAppDomain();
	}

	public static String getHost() {
		return getConfig().getAppHost();
	}

	public static String getHostV2() {
		return getConfig().getAppHostV2();
	}

	public static String getHostV3() {
		return getConfig().getAppHostV3();
	}

	public static String getCustomHost() {
		return getConfig().getAppCustomHost();
	}

	public static String getToken() {
		return Preferences.getString("token", "");
	}

	/** The name to show for the signed-in user: the real name, else the account name. */
	public static String getShowName() {
		String name = Preferences.getString("real_name", "");
		return name.trim().length() > 0 ? name : Preferences.getString("account_name", "");
	}

	/** Builds with their own login page (the default page is for the base build, which asks for a domain). */
	public static boolean isCustomLoginPage() {
		return !PKG_BASE.equals(getPackage());
	}

	/** The share app id of a build; no build here has one. */
	public static String getWXShareAppID(String pkg) {
		return "";
	}

	public static VolleyRequestHelper getRequestHelper(String tag) {
		return new VolleyRequestHelper(tag);
	}

	public static DBManager getDBManager() {
		if (sDBManager == null) {
			sDBManager = new DBManager(MPSApplication.instance());
		}
		return sDBManager;
	}
}
