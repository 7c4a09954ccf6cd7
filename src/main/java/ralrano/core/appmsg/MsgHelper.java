/*
 * Turns a string resource into an AppMsg for the given activity; the caller still has to call
 * show().
 */
package ralrano.core.appmsg;

import android.app.Activity;

/** Builds AppMsg bars. */
public class MsgHelper {

    public static AppMsg createSimpleMsg(Activity activity, int textRes, AppMsg.Style style) {
        return new AppMsg(activity, activity.getText(textRes), style);
    }
}
