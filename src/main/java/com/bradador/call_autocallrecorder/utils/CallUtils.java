/*
 * Static helpers for contacts, recording files, texts, dialogs, animation and ads, none of which
 * keep state in the class. The contact helpers chain: getContactPhoto asks getContactId for the
 * id, and both that and getContactName go through lookupContact, so a failed lookup comes back as
 * null, -1 or the number itself instead of an exception. Only showAlertAfterDelay is an instance
 * method, so it needs a CallUtils object.
 */
package com.bradador.call_autocallrecorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.bradador.call_autocallrecorder.AlertActivity;
import com.bradador.call_autocallrecorder.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Contact lookups, file and date texts, dialogs and ad views shared by the screens and services.
 */
public class CallUtils {

    /**
     * Numbers are compared with their spaces removed.
     */
    public static boolean isNumberInList(String number, ArrayList<String> list) {
        // A null number gives a null target, which never equals an entry, so the result is false.
        // Example: "555 12 34" matches an entry "5551234".
        String target = removeSpaces(number);
        for (String entry : list) {
            if (entry != null && removeSpaces(entry).equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static String removeSpaces(String s) {
        // \s matches any whitespace, so tabs and line breaks are removed as well as spaces.
        return s == null ? null : s.replaceAll("\\s", "");
    }

    /**
     * Reads one column of the contact whose number matches, or returns null.
     */
    private static String lookupContact(Context context, String number, String column) {
        Cursor cursor = null;
        try {
            // Uri.encode keeps characters such as + or # from breaking the path; the phone-lookup
            // filter does the number matching, not an exact string compare.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, so when several contacts share a number the
                // provider's first one wins.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The number itself is returned when no contact matches.
     */
    public static String getContactName(Context context, String number) {
        // Null or empty numbers skip the query and come back unchanged.
        if (number == null || number.isEmpty()) {
            return number;
        }
        String name = lookupContact(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        return name == null ? number : name;
    }

    /**
     * -1 when no contact matches.
     */
    public static long getContactId(Context context, String number) {
        String id = lookupContact(context, number, ContactsContract.PhoneLookup._ID);
        // The id is read with getString, hence the parse back to a long.
        return id == null ? -1 : Long.parseLong(id);
    }

    public static Bitmap getContactPhoto(Context context, String number, boolean highRes) {
        long id = getContactId(context, number);
        if (id < 0) {
            return null;
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // try-with-resources skips close for a null stream, so a contact without a photo just
        // returns null.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, highRes)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The centre square of the photo, cut to a circle.
     */
    public static Bitmap createAvatarBitmap(Context context, Bitmap src, boolean unused) {
        // Example: a 400x300 photo gives size 300 and a translate of (-50, 0), so the middle
        // 300x300 of the photo lands on the new bitmap.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // A shader-painted circle shows the photo only inside it; the corners stay transparent
        // because a new ARGB_8888 bitmap starts fully transparent.
        new Canvas(avatar).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return avatar;
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on; "00:00" when the length can't be read.
     */
    public static String getAudioDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // The duration metadata is milliseconds as text; a null value makes parseLong throw
            // and lands in the catch. Integer division drops the rest: 61999 ms becomes 61 s.
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            if (seconds >= 3600) {
                // Example: 3725 s gives "1:02:05"; the hour part is not padded.
                return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            }
            // Example: 125 s gives "02:05".
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "00:00";
        } finally {
            try {
                // Runs on success and failure alike; its own error is only logged so the returned
                // text stands.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getFileSizeText(String filePath) {
        // File.length is 0 for a missing file, so a bad path reads as "0 B" instead of failing.
        long bytes = new File(filePath).length();
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // Example: 1536 bytes gives "1.5 KB"; Locale.US keeps the decimal point a dot.
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    /**
     * A stored "dd MM yyyy" date as a day header; the input itself when it can't be parsed.
     */
    public static String formatDate(String date) {
        try {
            // Day, month number and year are parsed, then printed with a short weekday and month
            // name; a null or malformed input lands in the catch.
            return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(new SimpleDateFormat("dd MM yyyy", Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // False also when the file is already gone, so callers can't tell that from a failed
        // delete.
        return file.exists() && file.delete();
    }

    public static boolean isSoundFxEnabled(Context context) {
        // Reads the system-wide touch-sound setting; a missing value counts as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0) == 1;
    }

    public static void shakeView(Context context, View view) {
        // The 8 dp shift is converted to pixels with the screen density, so the shake looks the
        // same size at any density.
        TranslateAnimation shake = new TranslateAnimation(0, 8 * context.getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(400);
        // CycleInterpolator(4) turns the single move into four back-and-forth swings within the
        // 400 ms.
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    /**
     * OK opens the app's settings page, where the denied permissions can be granted.
     */
    public static void showPermissionDialog(final Activity activity) {
        // The package URI points the settings intent at this app's own details page.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_warning)
                .setMessage(R.string.some_permission_denied)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static AdView createAdView(Context context, AdSize adSize, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        // The request is sent at creation; the view still has to be added to a layout to appear.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, AdSize.BANNER, adUnitId, listener);
    }

    public static AdView createMediumRectangleAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    public static InterstitialAd loadInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // Only starts loading; nothing here shows the ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * Opens AlertActivity a second later, from the main thread.
     */
    public void showAlertAfterDelay(final Context context) {
        // Posting to the main looper lets callers on any thread use this; the delay is 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(context, AlertActivity.class);
            // Needed to start an activity from a context that is not an activity, such as a
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }, 1000);
    }
}
