package com.ralrano.utils;

import android.os.Environment;

import java.io.File;

/** The state of the device's external storage. */
public class GKSDCardUtils {

	/** Space a capture needs at least. */
	private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 0 ready, 1 not enough free space, 2 not writable (not mounted or no permission). */
	public static int checkSDCard() {
		if (!isSDCardAvailable()) {
			return 2;
		}
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || !dir.canWrite()) {
			return 2;
		}
		if (dir.getUsableSpace() < MIN_FREE_BYTES) {
			return 1;
		}
		return 0;
	}
}
