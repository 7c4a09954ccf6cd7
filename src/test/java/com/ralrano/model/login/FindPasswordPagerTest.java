/*
 * Drives the password-reset screen under Robolectric against the server held by AppTest. Each test
 * opens the activity with fixed extras, taps for a code, and waits until the server's reset_codes
 * collection has an entry and the receive view shows a number. The first test starts the countdown
 * service itself from the intent the page launched. It advances the main looper a second at a time
 * until the code button's label ends with "S", enters the stored code, and checks that the sent
 * password matches the user record. The second test enters a wrong code and checks the toast and
 * the unchanged password.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.services.QuickExperienceCountDownService;
import com.ralrano.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: a password reset by a code sent to the account's phone. */
public class FindPasswordPagerTest extends AppTest {

    /**
     * Clears the static countdown flag before building the activity, because a static field keeps
     * its value between tests run in the same process.
     */
    private FindPasswordPager open() {
        // A countdown left running by an earlier screen would block a new code, as it does on a device.
        QuickExperienceCountDownService.isCountDowning = false;
        Intent intent = new Intent().putExtra("method", 1).putExtra("address", "")
                .putExtra("account", "learner").putExtra("domain", "test");
        // setup() runs create, start and resume, so the page's views exist when the returned
        // activity is used.
        return Robolectric.buildActivity(FindPasswordPager.class, intent).setup().get();
    }

    private String askForCode(FindPasswordPager page) {
        page.findViewById(R.id.get_mask_btn).performClick();
        // Both conditions are needed, because the stored code alone can appear before the page has
        // handled the reply and filled the receive view.
        waitUntil("code sent", () -> !server.store.coll("reset_codes").isEmpty()
                && ((TextView) page.findViewById(R.id.receive_tv)).getText().length() > 0);
        // Reads the first stored code, so the collection must have been empty before the click;
        // any leftover entry would be returned instead.
        return server.store.coll("reset_codes").get(0).optString("code");
    }

    @Test
    public void codeIsSentCountedDownAndConfirmed() throws Exception {
        FindPasswordPager page = open();
        String code = askForCode(page);
        assertEquals("13800000001", ((TextView) page.findViewById(R.id.receive_tv)).getText().toString());

        // Robolectric records started services instead of running them, so the test takes the
        // recorded intent and starts the service by hand.
        Intent countdown = shadowOf(page).getNextStartedService();
        assertEquals(QuickExperienceCountDownService.class.getName(), countdown.getComponent().getClassName());
        assertEquals(5, countdown.getFlags());
        Robolectric.buildService(QuickExperienceCountDownService.class, countdown).create().startCommand(0, 1);
        waitUntil("countdown", () -> {
            // Each poll moves the main looper's clock on by one second, which lets the countdown
            // post its next tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ((Button) page.findViewById(R.id.get_mask_btn)).getText().toString().endsWith("S");
        });

        ((EditText) page.findViewById(R.id.passwd_mask_code_edt)).setText(code);
        page.findViewById(R.id.passwd_confirm_btn).performClick();
        waitUntil("new password sent", () -> !server.store.coll("sent_passwords").isEmpty());
        // The wait needs a dialog that contains the passwd_lable2 view, so an unrelated earlier
        // dialog cannot satisfy it.
        waitUntil("confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.passwd_lable2) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.passwd_lable2)).getText().toString().endsWith("13800000001"));
        JSONObject sent = server.store.coll("sent_passwords").get(0);
        // The password sent and the one now stored for the user must be the same string.
        assertEquals(sent.getString("password"), server.store.find("users", "username", "learner").getString("password"));
    }

    @Test
    public void wrongCodeShowsTheCodeError() {
        FindPasswordPager page = open();
        askForCode(page);
        ((EditText) page.findViewById(R.id.passwd_mask_code_edt)).setText("not-a-code");
        page.findViewById(R.id.passwd_confirm_btn).performClick();
        waitUntil("error", () -> page.getString(ralrano.core.R.string.passwd_mask_cod_invalid)
                .equals(ShadowToast.getTextOfLatestToast()));
        // learner123 is the password the sign-in tests use, so an unchanged value shows that the
        // wrong code reset nothing.
        assertEquals("learner123", server.store.find("users", "username", "learner").optString("password"));
    }
}
