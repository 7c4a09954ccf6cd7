/*
 * Checks the custom sign-in screen by typing into the username and password fields and tapping the
 * login button. A right account starts the main screen and stores the user's profile and token in
 * Preferences. A wrong password shows the account error toast, starts no activity and keeps the
 * token empty. An empty field shows the empty-input toast, and nothing reaches the server log.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.widget.EditText;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: signing in with the stand-in's accounts. */
public class MPSLoginPagerTest extends AppTest {

    private MPSLoginPager_Custom open() {
        return Robolectric.buildActivity(MPSLoginPager_Custom.class).setup().get();
    }

    /**
     * Fills both fields and then clicks; an empty string is passed through as is, which the third
     * test uses to reach the empty-field check.
     */
    private void type(MPSLoginPager_Custom page, String user, String password) {
        ((EditText) page.findViewById(R.id.login_username_edt)).setText(user);
        ((EditText) page.findViewById(R.id.login_password_edt)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void rightAccountKeepsTheUserAndOpensTheMainScreen() {
        MPSLoginPager_Custom page = open();
        type(page, "learner", "learner123");
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        waitUntil("main screen", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MPSMainPager.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("report_device_info", false));
        assertEquals("Li Lei", Preferences.getString("real_name", ""));
        assertEquals("Test Company", Preferences.getString("company_name", ""));
        // The saved token must map to a live session in the server store, not merely be non-empty.
        assertTrue(server.store.userByToken(Preferences.getString("token", "")) != null);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        MPSLoginPager_Custom page = open();
        type(page, "learner", "nope");
        waitUntil("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // The token is still the empty default, so the failed attempt stored nothing under that
        // key.
        assertEquals("", Preferences.getString("token", ""));
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() {
        MPSLoginPager_Custom page = open();
        type(page, "learner", "");
        // settle lets the click's work run; an empty server.log then shows that the check happens
        // before any request is made.
        settle();
        assertEquals(page.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.log.isEmpty());
    }
}
