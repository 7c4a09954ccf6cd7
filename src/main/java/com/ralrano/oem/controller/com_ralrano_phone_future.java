/*
 * Fills a BaseConfig with a fixed package name and server domain, four API base URLs built from
 * that domain, and the theme resource IDs for four screens.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.fornet.R;

public class com_ralrano_phone_future extends BaseConfig {
	/**
	 * The constructor calls initConfig after super(), so all fields are set once it returns.
	 */
	public com_ralrano_phone_future() {
		super();
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.future");
		setAppDomain("rho-client");

		setAppHost("http://" + getAppDomain()+ ".learning.example/api/v1/");
		setAppHostV2("http://" + getAppDomain()+ ".learning.example/api/v2/");
		setAppHostV3("http://" + getAppDomain()+ ".learning.example/api/v3/");
		setAppCustomHost("http://" + getAppDomain()+ ".learning.example/api/custom/");

		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_default);
	}
}
