/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into null text.
 */
package ralrano.core.utils;

import android.util.Log;

/** Debug log. */
public class Trace {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
