/*
 * Signs in, ends that session in the server store, and then opens the main screen so that its
 * first requests meet an expired token. It counts the shown dialogs whose message view holds the
 * token_invalid text and expects exactly one. It then taps the positive button and finds the
 * intent that restarts MPSMainPager with CLEAR_TOP. It delivers that intent with newIntent and
 * expects the sign-in page to start and the main screen to finish.
 */
package com.ralrano.model.main;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: an expired token shows the re-login alert once, and re-login reaches the sign-in page. */
public class TokenExpiryTest extends AppTest {

    @Test
    public void expiredTokenAsksOnceThenSignsInAgain() throws Exception {
        signIn("learner");
        server.store.endSession(Preferences.getString("token", ""));
        ActivityController<MPSMainPager> controller = Robolectric.buildActivity(MPSMainPager.class).setup();
        MPSMainPager main = controller.get();
        // Waits for both the Preferences flag and a dialog; the settle that follows lets later
        // replies arrive, so a second alert would be counted.
        waitUntil("alert", () -> Preferences.getBoolean("do_token_expired", false) && ShadowDialog.getLatestDialog() != null);
        settle();
        String invalid = main.getString(ralrano.core.R.string.token_invalid);
        // Dialogs without the message view give null here and are filtered out before the text is
        // compared.
        long alerts = ShadowDialog.getShownDialogs().stream()
                .map(d -> (TextView) d.findViewById(ralrano.core.R.id.mps_dialog_message))
                .filter(t -> t != null && invalid.equals(t.getText().toString())).count();
        assertEquals(1, alerts);

        Dialog alert = ShadowDialog.getLatestDialog();
        alert.findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        // Skips other started activities until one targets MPSMainPager; getNextStartedActivity
        // returns null once the queue is empty, so the loop then fails with a null pointer.
        while (!MPSMainPager.class.getName().equals(again.getComponent().getClassName())) {
            again = shadowOf(main).getNextStartedActivity();
        }
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Hands the intent to the running activity as the system does for CLEAR_TOP, which runs
        // its onNewIntent.
        controller.newIntent(again);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(MPSLoginPager_Custom.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
