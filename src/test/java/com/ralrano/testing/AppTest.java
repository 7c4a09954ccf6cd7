package com.ralrano.testing;

import android.app.Dialog;
import android.os.Looper;

import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.stub.StubServer;
import com.ralrano.utils.LoginTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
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

    /** Screens whose static listener hubs would otherwise keep the previous test's screens. */
    private static final String[] HUBS = {
            "com.ralrano.model.admin.history.MPSSuperHistoryFragment",
            "com.ralrano.model.history.MPSHistoryPager",
            "com.ralrano.model.history.MPSHistoryFragment",
            "com.ralrano.model.task.MPSTaskFragment",
            "com.ralrano.model.zhiliao.MPSZhiliaoFragment",
            "com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager",
            "com.ralrano.model.settings.MPSSettingFragment",
            "com.ralrano.model.news.MPSNewsFragment",
            "com.ralrano.model.news.MPSNewsDetailPager",
            "com.ralrano.model.news.MPSNewsCommentPager",
            "com.ralrano.model.home.MPSHomeSearchPager",
            "com.ralrano.model.home.MPSHomeFragment",
            "com.ralrano.model.main.MPSSlideMenuFragment",
            "com.ralrano.model.main.MPSMainPager",
            "com.ralrano.model.dashboard.MPSDashCostFragment",
            "com.ralrano.model.dashboard.MPSDashSupportFragment",
            "com.ralrano.model.dashboard.MPSDashActiveFragment",
            "com.ralrano.model.dashboard.MPSDashMployeesFragment",
            "com.ralrano.retain.SBCourseFragment",
            "com.ralrano.retain.ShunFeng_NoticeFragment",
            "com.ralrano.retain.SBCourseCatalogFragment",
            "com.ralrano.retain.SBUniversityFragment"};

    @After
    public void stopServer() throws Exception {
        server.stop();
        for (String name : HUBS) {
            ((MPSMonitorProxy) Class.forName(name).getField("listeners").get(null)).removeAllListeners();
        }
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

    /** The newest alert (a dialog with a confirm button) still showing, or null; wait dialogs are passed over. */
    protected static Dialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(ralrano.core.R.id.mps_dialog_positive) != null) {
                return d;
            }
        }
        return null;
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
