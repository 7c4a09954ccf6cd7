/*
 * Robolectric tests of the admin host activity MPSSuperPager. A "material" push handled by
 * LogicUtils.doJPushAlert starts the host on its material tab, and a second push that names the
 * host while it runs brings a tab switched away from back to material. Clicking the create tab
 * leaves the home tab checked and shows a choice dialog whose first item starts
 * SuperCreateCoursePager. Each test signs in through AppTest first.
 */
package com.ralrano.model.admin.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;


import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.testing.AppTest;
import com.ralrano.utils.LogicUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The admin host as the app reaches it (the "material" push) and its create tab. */
public class MPSSuperPagerTest extends AppTest {

    /**
     * Returns the id of the checked button in the tab radio group, or -1 when no button is
     * checked.
     */
    private static int checked(MPSSuperPager p) {
        return ((RadioGroup) p.findViewById(R.id.super_tab_group)).getCheckedRadioButtonId();
    }

    @Test
    public void materialPushOpensTheHostOnTheMaterialTabOrSwitchesTheRunningOne() throws Exception {
        signIn("learner");
        JSONObject push = new JSONObject().put("type", "material");
        android.app.Application app = RuntimeEnvironment.getApplication();
        LogicUtils.getInstance().doJPushAlert(app, push, null);
        // The push is handled with the application as context, so the new screen is recorded on
        // the shadow application rather than on an activity.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MPSSuperPager.class.getName(), open.getComponent().getClassName());
        // The activity is built from the exact intent the push produced, so whatever that intent
        // carries decides the first tab.
        MPSSuperPager admin = Robolectric.buildActivity(MPSSuperPager.class, open).setup().get();
        settle();
        assertEquals(R.id.super_tab_material, checked(admin));
        assertNotNull(admin.findViewById(R.id.super_matrial_tabs));

        ((RadioButton) admin.findViewById(R.id.super_tab_record)).performClick();
        // The running admin is now the context and its simple name is passed, so the push is
        // expected to switch this activity's tab rather than start a new one.
        LogicUtils.getInstance().doJPushAlert(admin, push, MPSSuperPager.class.getSimpleName());
        assertEquals(R.id.super_tab_material, checked(admin));
    }

    @Test
    public void createTabKeepsThePageAndOffersTheCreateScreens() throws Exception {
        signIn("learner");
        MPSSuperPager admin = Robolectric.buildActivity(MPSSuperPager.class).setup().get();
        ((RadioButton) admin.findViewById(R.id.super_tab_create)).performClick();
        // Tapping create shows a choice but does not check the create tab; home stays checked.
        assertEquals(R.id.super_tab_home, checked(admin));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        Intent create = shadowOf(admin).getNextStartedActivity();
        assertEquals(SuperCreateCoursePager.class.getName(), create.getComponent().getClassName());
    }
}
