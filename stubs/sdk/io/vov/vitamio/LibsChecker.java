/*
 * Stand-in for Vitamio's LibsChecker (the Vitamio SDK is not served). The stand-in player is plain Java,
 * so there are no native libraries to unpack: the check always passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    /** True when the player libraries are ready; the caller returns from onCreate when false. */
    public static boolean checkVitamioLibs(Activity ctx) {
        return ctx != null;
    }
}
