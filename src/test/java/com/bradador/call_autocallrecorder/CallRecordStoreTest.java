/*
 * Checks that a folder scan rebuilds database entries from files made by RecordFiles. Two files
 * are written with known numbers, directions and byte counts. RecordingScanTask scans the save
 * folder, and CacheRefreshTask then runs inline on the test thread. The records read back from the
 * day groups are matched by file path and expect the phone without spaces, call type 0 for
 * incoming and 1 for outgoing, the written size, and no duration.
 */
package com.bradador.call_autocallrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.model.ContactRecords;
import com.bradador.call_autocallrecorder.task.CacheRefreshTask;
import com.bradador.call_autocallrecorder.task.RecordingScanTask;
import com.bradador.call_autocallrecorder.utils.RecordFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The folder scan reads back what RecordFiles names: number, direction and size of each file.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordStoreTest {

    @Test
    public void scanImportsRecordFilesWithNumberDirectionAndSize() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The spaced number checks that the stored phone comes back with its spaces removed, as
        // "+15550100".
        File in = recordFile(ctx, "+1 555 0100", true, 1234);
        File out = recordFile(ctx, "5550200", false, 567);

        String folder = CallRecorderPrefs.getSavePath(ctx);
        // scanRecordings is called directly on the test thread, so its rows exist before the cache
        // refresh below reads them.
        new RecordingScanTask(ctx, folder).scanRecordings(folder);
        // Must come before execute: it runs the AsyncTask's background step inline, and the main
        // looper idle that follows delivers the completion callbacks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new CacheRefreshTask(ctx).execute();
        shadowOf(getMainLooper()).idle();

        // Keyed by absolute path because the day groups give the records in no fixed order; a size
        // of 2 shows both files, and nothing else, were imported.
        Map<String, CallRecord> byLink = new HashMap<>();
        CallDatabaseHelper store = CallRecorderApplication.getInstance().getDatabase();
        for (ContactRecords day : store.getAllGroups()) {
            for (CallRecord rec : day.getRecords()) byLink.put(rec.getLink(), rec);
        }
        assertEquals(2, byLink.size());
        CallRecord incoming = byLink.get(in.getAbsolutePath()), outgoing = byLink.get(out.getAbsolutePath());
        assertEquals("+15550100", incoming.getPhone());
        assertEquals(0, incoming.getCallType());
        assertEquals(1234, incoming.getFileSize());
        assertNull(incoming.getDuration());
        assertEquals("5550200", outgoing.getPhone());
        assertEquals(1, outgoing.getCallType());
        assertEquals(567, outgoing.getFileSize());
        assertNull(outgoing.getDuration());
    }

    /**
     * RecordFiles builds the name from number and direction in the folder the scan reads. The file
     * is then filled with size zero bytes so the scan has that size to read back.
     */
    private static File recordFile(Context ctx, String number, boolean incoming, int size) throws Exception {
        File file = RecordFiles.createRecordFile(ctx, PreferenceManager.getDefaultSharedPreferences(ctx), number, incoming);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(new byte[size]);
        }
        return file;
    }
}
