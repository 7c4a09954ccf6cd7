package com.ralrano.utils;

import android.content.Context;

import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSSlideMenuFragment;

/** Date formatting, unit conversion and the app's skin. */
public class GKUtils {

	/** A server time ("2026-12-01T08:30:00..." or "2026-12-01 08:30:00") as "2026-12-01 08:30". */
	public static String getFormatDate(Context context, String time) {
		if (GeneralTools.isEmpty(time)) {
			return "";
		}
		String t = time.replace('T', ' ');
		return t.length() > 16 ? t.substring(0, 16) : t;
	}

	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** Stores the skin and tells the main screen and the menu to apply it. */
	public static void updateAppTheme(int skinId) {
		Preferences.putInt("theme_id", skinId);
		for (Object l : new Object[] { MPSMainPager.listeners.getListener(), MPSSlideMenuFragment.listeners.getListener() }) {
			if (l != null) {
				((OnThemeChangeListener) l).onThemeChanged(skinId);
			}
		}
	}
}
