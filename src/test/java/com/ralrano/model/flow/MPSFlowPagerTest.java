/*
 * Checks the launcher's choice of first screen. With no stored user it starts the sign-in page and
 * finishes. Once signIn has stored a user, it starts the main screen plus the login service, and
 * the test then runs that service to confirm it signs in again against the test server.
 */
package com.ralrano.model.flow;

import android.content.Intent;

import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.services.LoginService;
import com.ralrano.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher opens the sign-in page without a stored token, the main screen with one. */
public class MPSFlowPagerTest extends AppTest {

    @Test
    public void withoutTokenOpensTheLoginPage() {
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        // Pending main-thread work is run first, so the started activity can be read.
        settle();
        Intent next = shadowOf(flow).getNextStartedActivity();
        assertEquals(MPSLoginPager_Custom.class.getName(), next.getComponent().getClassName());
        assertTrue(flow.isFinishing());
    }

    @Test
    public void withTokenOpensTheMainScreenAndSignsInAgainInTheBackground() throws Exception {
        signIn("learner");
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        ShadowActivity shadow = shadowOf(flow);
        assertEquals(MPSMainPager.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Intent service = shadow.getNextStartedService();
        assertEquals(LoginService.class.getName(), service.getComponent().getClassName());

        // The service refreshes the stored user through POST user/login/ with the stored account.
        Robolectric.buildService(LoginService.class, service).create().startCommand(0, 1);
        // Robolectric does not start services by itself, so the service is built and started by
        // hand; the request shows up in the server log once its background call ends.
        waitUntil("silent sign-in", () -> server.log.contains("POST /api/v1/user/login/"));
    }
}
