/*
 * Holds one build's package name, domain, four server base URLs and theme style ids as plain
 * mutable fields. Each subclass fills them in its initConfig(), which the subclass shown calls
 * from its own constructor, so the values are ready as soon as AppConfig creates it by reflection
 * through the no-argument constructor. That reflective lookup means a subclass needs a public
 * no-argument constructor and a class name that matches its package.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.fornet.R;

/**
 * One OEM build's settings: its package, server hosts and themes. Each build has a subclass named after its package
 * (dots as underscores) that fills them in initConfig().
 */
public abstract class BaseConfig {

	private String appPackageName;
	private String appDomain;
	private String appHost;
	private String appHostV2;
	private String appHostV3;
	private String appCustomHost;
	/**
	 * The theme ids start at the default styles, so a subclass that sets none of them still gets a
	 * usable theme; the subclass shown never sets the login theme, so it keeps this default.
	 */
	private int mainThemeResId = R.style.ManagerTheme_defaut;
	private int msgCenterThemeResId = R.style.MessegeCenter_defaut;
	private int noticeThemeResId = R.style.NoticeTheme_defaut;
	private int loginThemeResId = R.style.LoginPager_default;

	public abstract void initConfig();

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAppDomain() {
		return appDomain;
	}

	public void setAppDomain(String appDomain) {
		this.appDomain = appDomain;
	}

	public String getAppHost() {
		return appHost;
	}

	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	public String getAppHostV2() {
		return appHostV2;
	}

	public void setAppHostV2(String appHostV2) {
		this.appHostV2 = appHostV2;
	}

	public String getAppHostV3() {
		return appHostV3;
	}

	public void setAppHostV3(String appHostV3) {
		this.appHostV3 = appHostV3;
	}

	public String getAppCustomHost() {
		return appCustomHost;
	}

	public void setAppCustomHost(String appCustomHost) {
		this.appCustomHost = appCustomHost;
	}

	public int getMainThemeResId() {
		return mainThemeResId;
	}

	public void setMainThemeResId(int mainThemeResId) {
		this.mainThemeResId = mainThemeResId;
	}

	public void setMsgCenterThemeResId(int msgCenterThemeResId) {
		this.msgCenterThemeResId = msgCenterThemeResId;
	}

	public void setNoticeThemeResId(int noticeThemeResId) {
		this.noticeThemeResId = noticeThemeResId;
	}

	public int getLoginThemeResId() {
		return loginThemeResId;
	}

	public void setLoginThemeResId(int loginThemeResId) {
		this.loginThemeResId = loginThemeResId;
	}
}
