/*
 * Stand-in for the app maker's cross-promotion library (exit prompt): there is no promotion
 * service here, so it shows nothing and reports so; the caller then opens its own exit dialog.
 */
package com.banana.lib;

import android.app.Activity;

public final class ExitPromptHelper {
    private ExitPromptHelper() {
    }

    /**
     * Returns whether a prompt was shown: never, here.
     */
    public static boolean show(Activity activity, int mode, String email, String appName) {
        return false;
    }
}
