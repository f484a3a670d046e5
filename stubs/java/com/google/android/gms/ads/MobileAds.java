/*
 * Stand-in for the Google Mobile Ads SDK's start-up call: there is no ad server here, so there is
 * nothing to initialize.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
