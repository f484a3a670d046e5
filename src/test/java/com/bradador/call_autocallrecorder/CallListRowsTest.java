/*
 * Checks under Robolectric how rows of the first tab get their content. A small provider
 * registered under the contacts authority answers name and photo lookups. A recording saved the
 * way the recorders save one is then shown with the contact's name, a cropped photo and a duration
 * read from the file's metadata, and those values are written back to the database. Work finishes
 * on other threads and posts to the main looper, so waitFor polls by idling that looper. The last
 * test checks that one search query produces 500 records whose files exist.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradador.call_autocallrecorder.adapter.CallListAdapter;
import com.bradador.call_autocallrecorder.task.RecordingSaveTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The call list: rows with the contact's name, photo and duration, and the hidden
 * "tohcreatedata" search.
 */
@RunWith(RobolectricTestRunner.class)
public class CallListRowsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One contact, "Anna" (id 7) at 0909123, with a 40 x 20 photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor keeps the caller's projection, so every requested column exists. An
            // unknown number gets no row, and getContactName then returns the number itself, as
            // the first test checks.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A phone lookup URI ends in the number, so the last path segment is compared with it.
            if (uri.getPathSegments().get(0).equals("phone_lookup") && uri.getLastPathSegment().equals("0909123")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _ID gets 7, the id used in the photo URI below; every other requested
                    // column, such as the display name, gets Anna.
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? "7" : "Anna";
                }
                cursor.addRow(row);
            } else if (uri.toString().equals("content://com.android.contacts/contacts/7/photo")) {
                // The photo query gets one row whose only column holds PNG bytes of a 40 x 20
                // bitmap, wider than tall so the centre crop can be measured.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                cursor.addRow(new Object[]{png.toByteArray()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by these tests; the other operations return empty results.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Background tasks post their results to the main looper: run it until done, at most ~5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 passes of 10 ms give about 5 s. It returns as soon as done holds and never fails
        // itself, leaving that to the caller's asserts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no rows;
     * try-with-resources closes the cursor.
     */
    private static String dbValue(String sql, String... args) {
        try (Cursor c = CallRecorderApplication.getInstance().getDatabase().getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The first tab's list of a MainActivity past its splash. */
    private static ListView firstTab() {
        // setup runs the activity through create, start and resume; seven seconds of main-looper
        // time then carry it past the splash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager's fragment adapter tags each page android:switcher:<pager id>:<position>, so
        // position 0 is the first tab.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0")
                .getView().findViewById(R.id.listview_call);
    }

    @Test
    public void contactNameOrTheNumberItself() {
        // Registers Contacts for the contacts authority so CallUtils' lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        assertEquals("Anna", CallUtils.getContactName(app, "0909123"));
        assertEquals("0909999", CallUtils.getContactName(app, "0909999"));
    }

    @Test
    public void rowShowsContactNamePhotoAndDurationItFilledIn() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The file is created empty; its duration comes only from the metadata registered on the
        // next line.
        File audio = new File(app.getFilesDir(), "0909123_20200305101010_in.amr");
        assertTrue(audio.createNewFile());
        // 65000 ms is 65 s, which the row shows as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(audio.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // stored the way the recorders store a new call: the number as name, no duration
        new RecordingSaveTask(app, "0909123", audio.getAbsolutePath(), audio.getName(), true).execute();

        ListView list = firstTab();
        // The list loads in the background, so this waits until it holds the one saved row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        TextView duration = row.findViewById(R.id.tv_call_duration);
        ImageView avatar = row.findViewById(R.id.image_avatar);
        // the photo, cut to the centre square of the contact's 40 x 20 one
        BooleanSupplier photoShown = () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 20;
        // The row's photo and duration are filled in after it is first built, so this waits for
        // both the cropped photo and the duration text.
        waitFor(() -> photoShown.getAsBoolean() && "01:05".equals(duration.getText().toString()));

        assertEquals("Anna", ((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals("01:05", duration.getText().toString());
        assertTrue(photoShown.getAsBoolean());
        // The centre square of a 40 x 20 image has side 20, so width and height are both 20.
        assertEquals(20, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
        // the DB helper closes its connection after each call: let other rows' tasks finish first
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(5, TimeUnit.SECONDS));
        // Both values were written back to call_table, not only shown: the duration as 01:05 and
        // the avatar column as 1.
        assertEquals("01:05", dbValue("SELECT duration FROM call_table"));
        assertEquals("1", dbValue("SELECT avatar FROM call_table"));
    }

    @Test
    public void searchingTohcreatedataFillsTheListWith500RecordsAndTheirFiles() throws Exception {
        ListView list = firstTab();
        CallListAdapter adapter = (CallListAdapter) list.getAdapter();
        // This query makes the adapter create 500 records with files; the wait covers that
        // background work and the reload.
        adapter.applyFilter("tohcreatedata");
        waitFor(() -> adapter.getCount() == 500);

        assertEquals(500, adapter.getCount());
        File folder = new File(CallRecorderPrefs.getSavePath(app));
        // Each record's link must name an existing file directly inside the configured save
        // folder.
        for (int i = 0; i < 500; i++) {
            File file = new File(adapter.getRecord(i).getLink());
            assertTrue(file.isFile());
            assertEquals(folder, file.getParentFile());
        }
    }
}
