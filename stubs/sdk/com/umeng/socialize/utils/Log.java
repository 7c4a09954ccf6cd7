/* Stand-in for Umeng's log helper (the Umeng SDK is not served): it writes to the Android log. */
package com.umeng.socialize.utils;

public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
