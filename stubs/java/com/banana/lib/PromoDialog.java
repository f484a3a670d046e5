/*
 * Stand-in for the app maker's cross-promotion library (promotion dialog): there is no promotion
 * service here, so instead of a dialog it opens the developer's store page.
 */
package com.banana.lib;

import android.content.Context;

public final class PromoDialog {
    private PromoDialog() {
    }

    public static void show(Context context) {
        PromoHelper.openMoreApps(context);
    }
}
