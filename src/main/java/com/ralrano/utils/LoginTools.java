package com.ralrano.utils;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;

import org.json.JSONObject;

/** Keeps what a sign-in returns (the user, the token, the permissions) and clears it on sign-out. */
public class LoginTools {

	private static final String[] STRING_KEYS = { "token", "ue_id", "u_id", "account_name", "real_name", "icon",
			"phone", "email", "company_name", "org_id", "org_name", "role_name" };
	private static final String[] BOOLEAN_KEYS = { "creat_permisson", "check_repord_permisson",
			"check_group_permisson", "check_material_permisson", "check_member_permisson" };
	private static final String[] INT_KEYS = { "company_flag", "skin_id" };

	/**
	 * Stores the user of a sign-in answer with the account that signed in. With isFirst the chosen organisation
	 * starts as the user's own.
	 */
	public static void saveUserInfoOnLoginSuccessed(JSONObject user, String username, String password,
			String domain, boolean isFirst) {
		for (String key : STRING_KEYS) {
			Preferences.putString(key, user.isNull(key) ? "" : user.optString(key));
		}
		if (GeneralTools.isEmpty(Preferences.getString("u_id", ""))) {
			Preferences.putString("u_id", user.optString("id"));
		}
		for (String key : BOOLEAN_KEYS) {
			Preferences.putBoolean(key, user.optBoolean(key, false));
		}
		for (String key : INT_KEYS) {
			Preferences.putInt(key, user.optInt(key, 0));
		}
		Preferences.putString("username", username);
		Preferences.putString("password", password);
		Preferences.putString("domain", domain);
		Preferences.putBoolean("do_token_expired", false);
		if (isFirst || GeneralTools.isEmpty(Preferences.getString("org_checked_id", ""))) {
			Preferences.putString("org_checked_id", Preferences.getString("org_id", ""));
			Preferences.putString("org_checked_name", Preferences.getString("org_name", ""));
		}
		Constants.EXAM_SURVEY_CACHE_KEY = "gk_exam_or_survey_cache_" + Preferences.getString("ue_id", "");
		AppConfig.initConfig();
	}

	/** Forgets the signed-in user; the account name stays to fill in the next sign-in. */
	public static void clearUserInfoOnLogoutSuccessed() {
		for (String key : STRING_KEYS) {
			Preferences.putString(key, "");
		}
		for (String key : BOOLEAN_KEYS) {
			Preferences.putBoolean(key, false);
		}
		Preferences.putString("password", "");
		Preferences.putString("org_checked_id", "");
		Preferences.putString("org_checked_name", "");
		Preferences.putString("device_id", "");
	}
}
