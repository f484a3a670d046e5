/*
 * Opens the settings, player, about and alert screens and checks what they display. playerIntent
 * builds the intent the player needs: it writes a 2048-byte file in the save folder, registers it
 * with ShadowMediaPlayer as 65000 ms long, and wraps a CallRecord for it in EXTRA_CONTACT_INFO.
 * MainActivityTest also uses it to open the player.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradador.call_autocallrecorder.model.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A player intent for a 2 KB recording in the save folder that the player reads as 65 s long. */
    static Intent playerIntent(Application app) throws Exception {
        File file = new File(CallRecorderPrefs.getSavePath(app), "5550100_1_out.mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The duration only reaches the player if it opens a data source equal to this one, built
        // from the same path. The second argument is a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        CallRecord record = new CallRecord();
        record.setName("Alice");
        record.setPhone("5550100");
        record.setLink(file.getPath());
        record.setFileName(file.getName());
        record.setImportant(1);
        return new Intent(app, FilePlayActivity.class).putExtra(FilePlayActivity.EXTRA_CONTACT_INFO, record);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOpensWithItsRows() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With default preferences, settings shows the save path, ".mp3" and "VOICE CALL"; both
        // record rows are visible, and the change-password and quality rows are hidden.
        assertEquals(CallRecorderPrefs.getSavePath(app), text(a, R.id.tv_file_location));
        assertEquals(".mp3", text(a, R.id.tv_current_audio_extension));
        assertEquals("VOICE CALL", text(a, R.id.tv_current_audio_source));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_record_in_call).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_record_out_call).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_change_password).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_ajust_quaity).getVisibility());
        a.findViewById(R.id.ll_ignore_list).performClick();
        assertEquals(IgnoreCallActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.layout_about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerOpensWithTheRecordAndPlaysIt() throws Exception {
        // The marquee of the file name would run frames (and the clock) on its own: frames follow the clock here.
        ShadowChoreographer.setPaused(true);
        FilePlayActivity a = Robolectric.buildActivity(FilePlayActivity.class, playerIntent(app)).setup().get();
        assertEquals("Alice", text(a, R.id.tv_name));
        assertEquals("5550100", text(a, R.id.tv_phone));
        assertEquals("5550100_1_out.mp3", text(a, R.id.tv_file_name));
        // 2048 bytes show as "2.0 KB", and 65000 ms shows as "01:05" and is also the seek bar's
        // maximum.
        assertEquals("2.0 KB", text(a, R.id.tv_file_size));
        assertTrue(text(a, R.id.tv_file_path).endsWith("/5550100_1_out.mp3"));
        assertEquals("01:05", text(a, R.id.duration_time));
        assertEquals(65000, ((SeekBar) a.findViewById(R.id.progress_seekbar)).getMax());
        // The pause icon shows that playback started as soon as the screen opened.
        assertEquals(R.drawable.btn_pause_selector,
                shadowOf(((ImageView) a.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_next).getVisibility());
        assertEquals(a, FilePlayActivity.getInstance());

        // While playing, the elapsed time and the seek bar follow the position.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2050));
        assertEquals("00:02", text(a, R.id.elapse_time));
        assertTrue(((SeekBar) a.findViewById(R.id.progress_seekbar)).getProgress() >= 2000);
        a.findViewById(R.id.btn_play_pause).performClick();
        // One click on the button pauses playback and switches it to the play icon.
        assertEquals(R.drawable.btn_play_selector,
                shadowOf(((ImageView) a.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsNameAndVersionLine() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name), text(a, R.id.project_name));
        // The version line is the common_str_version text, a space and "1.0".
        assertEquals(app.getString(R.string.common_str_version) + " 1.0", text(a, R.id.version));
        assertNotNull(a.findViewById(R.id.img_bar_settings));
    }

    @Test
    public void alertClosesOnlyWithOk() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // Back leaves the screen open; only the OK button finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
    }
}
