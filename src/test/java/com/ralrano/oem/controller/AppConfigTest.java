/*
 * Checks that AppConfig picks the config class of the running package and its default hosts, and
 * that storing a domain followed by initConfig rebuilds every versioned and custom host from it.
 */
package com.ralrano.oem.controller;

import com.ralrano.testing.AppTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The config of the running package, with hosts from the stored domain. */
public class AppConfigTest extends AppTest {

    @Test
    public void picksThisPackagesConfigAndBuildsHostsFromTheDomain() {
        assertTrue(AppConfig.getConfig() instanceof com_gikoomlp_phone_fornet);
        assertEquals(AppConfig.FORNET_PACKAGE, AppConfig.getPackage());
        assertEquals("http://test.learning.example/api/v1/", AppConfig.getHost());

        Preferences.putString("domain", "acme");
        AppConfig.initConfig();
        assertEquals("http://acme.learning.example/api/v2/", AppConfig.getHostV2());
        assertEquals("http://acme.learning.example/api/v3/", AppConfig.getHostV3());
        assertEquals("http://acme.learning.example/api/custom/", AppConfig.getCustomHost());
    }
}
