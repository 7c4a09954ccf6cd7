/*
 * Robolectric tests of the settings screen, which opens when the avatar in the main screen's side
 * menu is clicked, run against the test server inherited from AppTest. Each test first calls
 * open(), which signs in, builds the main activity, clicks the avatar and keeps the settings
 * fragment's view in root. The tests then click rows, fill the resulting dialogs through
 * confirmDialog, and check the outcome twice: in Preferences on the device side and in the
 * server's stored user record. A change only passes when both sides agree.
 */
package com.ralrano.model.settings;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 settings and J4 sign-out, reached from the side menu's avatar. */
public class MPSSettingFragmentTest extends AppTest {

    /**
     * Kept from open() so the tests can reach system services and the queue of started activities.
     */
    private MPSMainPager main;
    private View root;

    private void open() throws Exception {
        signIn("learner");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.headDefaultIcon).performClick();
        // The tag lookup below needs the fragment that the avatar click adds to be in place, so
        // pending work runs first; without it, getView would be called on a missing fragment.
        settle();
        root = main.getSupportFragmentManager().findFragmentByTag(MPSSettingFragment.TAG).getView();
    }

    /** Fills the latest dialog's fields and presses its confirm button. */
    private void confirmDialog(int[] fields, String... values) {
        // Fields and values are paired by index, so values needs at least as many entries as
        // fields. The dialog must already be showing, because only the most recent alert is used.
        Dialog dialog = latestAlert();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
    }

    @Test
    public void showsTheUserAndChangesEmailAndPassword() throws Exception {
        open();
        assertEquals("Li Lei", ((TextView) root.findViewById(R.id.setting_account)).getText().toString());
        TextView org = (TextView) root.findViewById(R.id.setting_department);
        // The organisation arrives from the server after the screen opens, so this line waits for
        // it instead of asserting at once.
        waitUntil("organisation", () -> "Sales".equals(org.getText().toString()));

        // An e-mail another account uses is refused after the check; a free one is saved.
        root.findViewById(R.id.setting_email_layout).performClick();
        confirmDialog(new int[] {R.id.change_user_name}, "hanmei@test.example");
        // The request log shows that the availability check ran for the taken address. settle then
        // lets any follow-up work finish before the test asserts that the stored e-mail stayed as
        // it was.
        waitUntil("taken", () -> server.log.stream().anyMatch(l -> l.contains("check/?email=hanmei")));
        settle();
        assertEquals("learner@test.example", server.store.find("users", "username", "learner").optString("email"));

        root.findViewById(R.id.setting_email_layout).performClick();
        confirmDialog(new int[] {R.id.change_user_name}, "lilei@test.example");
        // For the free address the test waits on the local preference, then confirms the server
        // record holds the same value.
        waitUntil("saved", () -> "lilei@test.example".equals(Preferences.getString("email", "")));
        assertEquals("lilei@test.example", server.store.find("users", "username", "learner").optString("email"));

        root.findViewById(R.id.setting_password_layout).performClick();
        // Old, new and repeated passwords go to the three fields in that order; the new and
        // repeated values match.
        confirmDialog(new int[] {R.id.old_pwd, R.id.new_pwd, R.id.re_pwd}, "learner123", "secret99", "secret99");
        waitUntil("password", () -> "secret99".equals(Preferences.getString("password", "")));
        assertEquals("secret99", server.store.find("users", "username", "learner").optString("password"));
    }

    @Test
    public void croppedAvatarIsUploadedAndSaved() throws Exception {
        open();
        // An 8x8 bitmap in the "data" extra imitates a crop result and is handed straight to the
        // activity's onActivityResult with request code 2.
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        main.onActivityResult(2, Activity.RESULT_OK, cropped);
        waitUntil("icon saved", () -> !Preferences.getString("icon", "").isEmpty());
        String icon = Preferences.getString("icon", "");
        assertEquals(icon, server.store.find("users", "username", "learner").optString("icon"));
        // The saved icon is a URL. Its last path segment, URL-decoded, is the key of the uploaded
        // file on the server; for example ".../a%20b.png" gives "a b.png".
        String key = java.net.URLDecoder.decode(icon.substring(icon.lastIndexOf('/') + 1), "UTF-8");
        assertTrue(server.store.files.get(key).length > 0);
    }

    @Test
    public void switchesReminderAboutAndSignOut() throws Exception {
        open();
        ((CompoundButton) root.findViewById(R.id.setting_push_switch)).setChecked(false);
        // The default of true means a missing key fails the check, so only an actual write of
        // false passes.
        assertFalse(Preferences.getBoolean("can_push", true));

        root.findViewById(R.id.setting_alarm_btn).performClick();
        root.findViewById(R.id.setting_alarm_ok).performClick();
        int minutes = Preferences.getInt("my_alarm_id", -1);
        // my_alarm_id holds minutes since midnight. For 510 the expected text is "8:30"; the shown
        // "08:30" becomes "8:30" once the regex drops the leading zero of each two-digit part.
        // Likewise 605 gives "10:5" and "10:05" becomes "10:5".
        assertEquals(minutes / 60 + ":" + minutes % 60, ((TextView) root.findViewById(R.id.setting_alarm_time))
                .getText().toString().replaceAll("0(\\d)", "$1"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is scheduled, and its PendingIntent targets AlarmsReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent ring = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmsReceiver.class.getName(), ring.getComponent().getClassName());

        root.findViewById(R.id.setting_aboutus_layout).performClick();
        // The about page is child 5 of the view flipper, and its back button returns to child 0.
        assertEquals(5, ((ViewFlipper) root.findViewById(R.id.view_flipper)).getDisplayedChild());
        root.findViewById(R.id.setting_about_title_leftbtn).performClick();
        assertEquals(0, ((ViewFlipper) root.findViewById(R.id.view_flipper)).getDisplayedChild());

        // The token is read before sign-out so the test can later prove the server no longer knows
        // it.
        String token = Preferences.getString("token", "");
        root.findViewById(R.id.setting_logout_btn).performClick();
        latestAlert().findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        waitUntil("signed out", () -> main.isFinishing());
        assertEquals("", Preferences.getString("token", ""));
        assertTrue(server.store.userByToken(token) == null);
        Intent login = shadowOf(main).getNextStartedActivity();
        // Other screens the main page started are skipped until the login screen's intent is
        // reached.
        while (!MPSLoginPager_Custom.class.getName().equals(login.getComponent().getClassName())) {
            login = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(login.getBooleanExtra("if_login_out", false));
        assertNotNull(login);
    }
}
