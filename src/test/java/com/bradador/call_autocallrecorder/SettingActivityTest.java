/*
 * Checks that SettingActivity's rows write to CallRecorderPrefs and that a freshly opened
 * SettingActivity shows the saved values. Toggle rows flip their preference on each click, and the
 * allow-record switch hides or shows the incoming and outgoing rows. The file-type and
 * audio-source rows open dialogs: the chosen radio button is saved, shown on the row, closes the
 * dialog and is preselected the next time.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static boolean checked(SettingActivity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    /** Clicks a row that opens a choice dialog and returns the dialog's radio group. */
    private static Dialog openDialog(SettingActivity a, int row) {
        a.findViewById(row).performClick();
        // The latest dialog is the one the row click just created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void toggleRowsSaveAndShowAgain() {
        SettingActivity a = open();
        View inRow = a.findViewById(R.id.layout_record_in_call);
        View outRow = a.findViewById(R.id.layout_record_out_call);
        // Starting from the defaults, where all three read true, one click on each row stores
        // false.
        inRow.performClick();
        outRow.performClick();
        a.findViewById(R.id.layout_show_notification).performClick();
        assertFalse(CallRecorderPrefs.isRecordInCall(app));
        assertFalse(CallRecorderPrefs.isRecordOutCall(app));
        assertFalse(CallRecorderPrefs.isShowNotification(app));

        // Turning off allow-record hides both record rows, while their own preferences stay false.
        a.findViewById(R.id.layout_allow_record).performClick();
        assertFalse(CallRecorderPrefs.isAllowRecord(app));
        assertEquals(View.GONE, inRow.getVisibility());
        assertEquals(View.GONE, outRow.getVisibility());

        // A new instance reads everything back from the preferences, not from the first activity's
        // views.
        SettingActivity again = open();
        assertFalse(checked(again, R.id.toggle_allow_record));
        assertFalse(checked(again, R.id.toggle_record_in_call));
        assertFalse(checked(again, R.id.toggle_record_out_call));
        assertFalse(checked(again, R.id.toggle_show_notification));
        assertEquals(View.GONE, again.findViewById(R.id.layout_record_in_call).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layout_record_out_call).getVisibility());

        again.findViewById(R.id.layout_allow_record).performClick();
        assertTrue(CallRecorderPrefs.isAllowRecord(app));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_record_in_call).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_record_out_call).getVisibility());
        // Once allow-record is back on, the in-call row works again, and one click flips its
        // preference to true.
        again.findViewById(R.id.layout_record_in_call).performClick();
        assertTrue(CallRecorderPrefs.isRecordInCall(app));
    }

    @Test
    public void fileTypeDialogStoresChoiceAndPreselectsIt() {
        SettingActivity a = open();
        Dialog dialog = openDialog(a, R.id.layout_audio_extension);
        RadioGroup group = dialog.findViewById(R.id.rad_group_file_type);
        // With nothing stored, the mp3 button is preselected.
        assertEquals(R.id.rad_mp3, group.getCheckedRadioButtonId());
        // .3gp is never offered from Android 6.0 on.
        assertEquals(View.GONE, dialog.findViewById(R.id.rad_3gp).getVisibility());

        dialog.findViewById(R.id.rad_wav).performClick();
        // The wav choice is stored as 6, and the row text changes to ".wav".
        assertEquals(6, CallRecorderPrefs.getFileExtension(app));
        assertEquals(".wav", ((TextView) a.findViewById(R.id.tv_current_audio_extension)).getText().toString());
        assertFalse(dialog.isShowing());

        dialog = openDialog(a, R.id.layout_audio_extension);
        assertEquals(R.id.rad_wav, ((RadioGroup) dialog.findViewById(R.id.rad_group_file_type)).getCheckedRadioButtonId());
        // A freshly opened screen also shows ".wav", so the choice was read back from the
        // preferences.
        assertEquals(".wav", ((TextView) open().findViewById(R.id.tv_current_audio_extension)).getText().toString());
    }

    @Test
    public void audioSourceDialogStoresChoiceAndPreselectsIt() {
        SettingActivity a = open();
        Dialog dialog = openDialog(a, R.id.layout_audio_source);
        assertEquals(R.id.rad_voice_call, ((RadioGroup) dialog.findViewById(R.id.rad_group_audio_source)).getCheckedRadioButtonId());

        dialog.findViewById(R.id.rad_mic).performClick();
        // The mic choice is stored as 0, and the row text changes to "MIC".
        assertEquals(0, CallRecorderPrefs.getAudioSource(app));
        assertEquals("MIC", ((TextView) a.findViewById(R.id.tv_current_audio_source)).getText().toString());
        assertFalse(dialog.isShowing());

        dialog = openDialog(a, R.id.layout_audio_source);
        assertEquals(R.id.rad_mic, ((RadioGroup) dialog.findViewById(R.id.rad_group_audio_source)).getCheckedRadioButtonId());
        assertEquals("MIC", ((TextView) open().findViewById(R.id.tv_current_audio_source)).getText().toString());
    }
}
