/*
 * Stand-in for the app maker's cross-promotion library (feature switch and store link): there is
 * no promotion service here; a feature is on once its start date has passed, and "more apps"
 * opens the developer's store page.
 */
package com.banana.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class PromoHelper {
    private PromoHelper() {
    }

    /**
     * True once isoDate (UTC, like "2017-06-25T09:27:37Z") has passed; false if it can't be read.
     * key and count are not used.
     */
    public static boolean isFeatureEnabled(Context context, String key, String isoDate, int count) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(isoDate).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    public static void openMoreApps(Context context) {
        try {
            context.startActivity(storeIntent(context, "market://search?q=pub:Example+Studio"));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(storeIntent(context, "https://play.google.com/store/apps/developer?id=Example+Studio"));
        }
    }

    private static Intent storeIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
