/*
 * Covers matching numbers against the excluded list with spaces ignored, the receiver skipping an
 * excluded caller, the error broadcast opening AlertActivity after a delay, record file names
 * parsed back by the folder scan, and dates formatted for the list's day headers. Broadcasts go
 * through callState, which idles the main looper so receivers run before each check.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bradador.call_autocallrecorder.listener.CallErrorReceiver;
import com.bradador.call_autocallrecorder.listener.PhonecallReceiver;
import com.bradador.call_autocallrecorder.service.RegistReceiverService;
import com.bradador.call_autocallrecorder.task.RecordingScanTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.RecordFiles;
import com.tools.audio.callrecorder.RecordMp3WavService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Excluded numbers, the recorder error alert, record file names and the list's day headers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void callState(String state, String number) {
        // The number goes under the standard incoming-number extra, and the receivers run before
        // the method returns.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void numbersMatchIgnoringSpaces() {
        // The null entry checks that an empty slot is skipped, with neither a match nor an
        // exception.
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList(null, "+84 98 123"));
        assertTrue(CallUtils.isNumberInList("+8498123", excluded));
        // Spaces are ignored on both sides: a spaced list entry matches a plain number, and a
        // differently spaced number matches a plain entry.
        assertTrue(CallUtils.isNumberInList("+84 981 23", new ArrayList<>(Arrays.asList("+8498123"))));
        assertFalse(CallUtils.isNumberInList("+8498124", excluded));
    }

    @Test
    public void excludedNumberStartsNoRecording() {
        // Resets the receiver's static call state, as CallRecorderTest.resetReceiver does, so an
        // earlier test's call does not carry over.
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "lastState", 0);
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "incomingNumber", null);
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "incomingCall", false);
        // The excluded entry is stored with spaces, while the broadcast number has none.
        CallRecorderApplication.getInstance().getDatabase().addExcludedNumber("+84 98 123");
        Robolectric.buildService(RegistReceiverService.class).create();
        // Drops the intents queued while the service was created, so the next check sees only this
        // call's.
        shadowOf(app).clearStartedServices();

        // Answered with no prior ring, so the number comes on the off-hook broadcast itself.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+8498123");
        assertNull(shadowOf(app).getNextStartedService());

        // another number's call is recorded (default file type 4: the MP3 service)
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0909123");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordMp3WavService.class.getName(), started.getComponent().getClassName());
        assertEquals("0909123", started.getStringExtra("number_phone"));
    }

    @Test
    public void recorderErrorOpensTheAlertAfterTheDelay() {
        // The alert is not started on receipt; it waits until the main looper's clock moves on.
        app.sendBroadcast(new Intent(CallErrorReceiver.errorAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advancing the clock by one second lets the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
    }

    /** CallRecordStoreTest covers numbers and directions; here the type setting and an "_" in the number. */
    @Test
    public void recordFileTypeAndUnderscoredNumberParseBackInTheScan() {
        // Setting 6 gives a WAV file, named with "_out.wav" for an outgoing call.
        CallRecorderPrefs.setFileExtension(app, 6);
        // The expected stored phone is "0909-123", so an underscore in the number comes back as a
        // hyphen after the scan.
        File out = RecordFiles.createRecordFile(app, PreferenceManager.getDefaultSharedPreferences(app), "0909_123", false);
        assertTrue(out.isFile());
        assertTrue(out.getName().endsWith("_out.wav"));

        String folder = CallRecorderPrefs.getSavePath(app);
        // Run directly on the test thread, the scan's rows can be queried right after.
        new RecordingScanTask(app, folder).scanRecordings(folder);
        try (Cursor c = CallRecorderApplication.getInstance().getDatabase().getReadableDatabase()
                .rawQuery("SELECT phone, call_type, file_name FROM call_table", null)) {
            assertTrue(c.moveToFirst());
            // Joining phone, call type (1 for outgoing) and file name puts all three into a single
            // failure message.
            assertEquals("0909-123 1 " + out.getName(), c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
            // One row only: the file was imported once.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void dayHeaderFromTheStoredDate() {
        // A "05 03 2020" date gains its weekday, since 5 March 2020 was a Thursday, while a string
        // in another form, such as an ISO date, comes back unchanged.
        assertEquals("Thu, 05 Mar 2020", CallUtils.formatDate("05 03 2020"));
        assertEquals("2020-03-05", CallUtils.formatDate("2020-03-05"));
    }
}
