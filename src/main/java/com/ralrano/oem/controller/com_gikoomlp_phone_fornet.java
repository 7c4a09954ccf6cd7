/*
 * Configures the fornet build: it reads the stored sign-in domain, falls back to "test" when none
 * is stored, and builds the v1, v2, v3 and custom API base URLs from that domain.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

public class com_gikoomlp_phone_fornet extends BaseConfig {

	public com_gikoomlp_phone_fornet() {
		super();
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.gikoomlp.phone.fornet");

		String domain = Preferences.getString("domain", "");
		if (GeneralTools.isEmpty(domain)) {
			domain = "test";
		}
		setAppDomain(domain);

		setAppHost("http://" + getAppDomain()+ ".learning.example/api/v1/");
		setAppHostV2("http://" + getAppDomain()+ ".learning.example/api/v2/");
		setAppHostV3("http://" + getAppDomain()+ ".learning.example/api/v3/");
		setAppCustomHost("http://" + getAppDomain() + ".learning.example/api/custom/"); // 定制

		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
	}
}
