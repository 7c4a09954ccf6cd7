/*
 * Fills a BaseConfig with fixed settings for this build: package name, server domain, four
 * versioned or custom API base URLs derived from the domain, and four theme resource IDs.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.fornet.R;

public class com_gikoomlp_phone_shunfengtest extends BaseConfig {

	/**
	 * initConfig runs once super() has finished, so the fields below are populated when the object
	 * is returned.
	 */
	public com_gikoomlp_phone_shunfengtest() {
		super();
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.gikoomlp.phone.shunfeng");
		setAppDomain("alpha-client");

		setAppHost("http://" + getAppDomain() + ".learning.example/api/v1/");
		setAppHostV2("http://" + getAppDomain() + ".learning.example/api/v2/");
		setAppHostV3("http://" + getAppDomain() + ".learning.example/api/v3/");
		setAppCustomHost("http://" + getAppDomain() + ".learning.example/api/custom/"); // 定制

		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_grey);
	}

}
