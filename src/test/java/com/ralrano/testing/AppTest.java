package com.ralrano.testing;

import android.os.Looper;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.stub.StubServer;
import com.ralrano.utils.LoginTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh stand-in server for each test, reached through the JVM proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Leaves the app signed in as the seed user, as a successful sign-in on the login page does. */
    protected JSONObject signIn(String username) throws Exception {
        JSONObject session = server.signIn(username);
        LoginTools.saveUserInfoOnLoginSuccessed(session, username, session.optString("password_plain"),
                session.optString("domain"), true);
        AppConfig.initConfig();
        return session;
    }

    /** Runs the main looper (and waits for background answers) until the condition holds; fails after 10 s. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for: " + what);
    }

    /** Lets pending requests finish and their listeners run (for checks that something did NOT happen). */
    protected void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
