/*
 * Populates a BaseConfig for one build with a fixed package name and domain, four API base URLs
 * derived from that domain, and four theme resource IDs.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.fornet.R;

public class com_ralrano_phone_eagle extends BaseConfig {
	/**
	 * Applies initConfig right after super(), so the object is configured when returned.
	 */
	public com_ralrano_phone_eagle() {
		super();
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.eagle");
		setAppDomain("pi-client");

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
