/*
 * Drives the ignore list end to end: two numbers are put straight into the database, the settings
 * row opens IgnoreCallActivity, and tapping a row removes that number, so the next call to it
 * starts the recorder service again. The started-service queue is emptied before any call is
 * simulated, so the closing check sees only the intent from the last call.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.service.RegistReceiverService;
import com.tools.audio.callrecorder.RecordMp3WavService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ignore list opened from settings: it lists the excluded numbers, and tapping one lets its
 * calls be recorded again.
 */
@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

    @Test
    public void removingANumberLetsItsCallsBeRecordedAgain() throws Exception {
        CallRecorderTest.resetReceiver();
        CallDatabaseHelper db = CallRecorderApplication.getInstance().getDatabase();
        db.addExcludedNumber("0123456789");
        db.addExcludedNumber("0555");
        Robolectric.buildService(RegistReceiverService.class).create();
        // Pops every started-service intent queued so far, such as any from creating
        // RegistReceiverService, so none of them can be mistaken for the recorder start checked at
        // the end.
        while (shadowOf(CallRecorderApplication.getInstance()).getNextStartedService() != null) {
        }
        // While the number is excluded, this incoming call returns null; after removal, the same
        // call returns a recorder intent.
        assertNull(CallRecorderTest.call(true, "0123456789"));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_ignore_list).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(IgnoreCallActivity.class, started).setup().get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the order the numbers were added: the first one added is at position 0.
        assertEquals("0123456789", list.getItemAtPosition(0));
        assertEquals("0555", list.getItemAtPosition(1));

        // One tap is enough: right after it, the adapter has shrunk and the database no longer
        // holds the number, with no further step in between.
        shadowOf(list).performItemClick(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0555", list.getItemAtPosition(0));
        assertFalse(db.getExcludedPhones().contains("0123456789"));

        Intent recorder = CallRecorderTest.startCall(true, "0123456789");
        assertEquals(RecordMp3WavService.class.getName(), recorder.getComponent().getClassName());
        assertEquals("0123456789", recorder.getStringExtra("number_phone"));
    }
}
