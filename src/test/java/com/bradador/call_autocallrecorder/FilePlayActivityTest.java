/*
 * Opens FilePlayActivity on a record inserted through the database helper, backed by a 2048-byte
 * file that ShadowMediaPlayer reports as ten minutes long. Each test clicks the screen's controls
 * and checks one or more of: the MediaPlayer read from the activity by reflection, the call_table
 * row queried with raw SQL, the file on disk, and the intents the activity starts.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.bradador.call_autocallrecorder.model.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The player screen opened on a stored record: its playback controls, star, share and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPlayer and checked by the tests afterwards.
     */
    private File file;
    private CallRecord record;

    /** A recording of 10 min, stored through the DB helper, opened in the player. */
    private FilePlayActivity openPlayer() throws Exception {
        file = new File(app.getFilesDir(), "0909123_20200305101010_in.amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The shadow player finds the media by this path's URI; MediaInfo gives 600000 ms, the ten
        // minutes, and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        record = new CallRecord();
        record.setName("Anna");
        record.setPhone("0909123");
        record.setCreatedAt("05 03 2020");
        record.setLink(file.getAbsolutePath());
        record.setFileName(file.getName());
        // insertCall gives the record the id that the star and delete checks query by.
        CallRecorderApplication.getInstance().getDatabase().insertCall(record);
        // The record is passed whole in the intent rather than looked up by id.
        Intent intent = new Intent(app, FilePlayActivity.class).putExtra(FilePlayActivity.EXTRA_CONTACT_INFO, record);
        return Robolectric.buildActivity(FilePlayActivity.class, intent).setup().get();
    }

    private static String dbValue(String sql, String... args) {
        try (Cursor c = CallRecorderApplication.getInstance().getDatabase().getReadableDatabase().rawQuery(sql, args)) {
            // Null when the query returns no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The texts are ScreensTest's. The file path's marquee runs the clock on while the screen
     * shows, so skips are relative; seeks complete on idle.
     */
    @Test
    public void playPauseAndSkipsDriveThePlayer() throws Exception {
        FilePlayActivity player = openPlayer();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        // Playback has started by the time setup returns.
        assertTrue(mediaPlayer.isPlaying());
        player.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(mediaPlayer.isPlaying());
        // The clock keeps running while the screen shows, so the skips are checked against this
        // position rather than a fixed time.
        int pausedAt = mediaPlayer.getCurrentPosition();
        for (int button : new int[]{R.id.btn_forward, R.id.btn_forward, R.id.btn_rewind}) {
            player.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two forwards and one rewind must net exactly 3000 ms from the paused position.
        assertEquals(pausedAt + 3000, mediaPlayer.getCurrentPosition());
        player.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void starIsSavedAndConfirmedDeleteRemovesRowAndFile() throws Exception {
        FilePlayActivity player = openPlayer();
        String id = String.valueOf(record.getId());
        // Starring writes importent = 1 to the row straight away.
        player.findViewById(R.id.layout_favorite).performClick();
        assertEquals("1", dbValue("SELECT importent FROM call_table WHERE id = ?", id));

        player.findViewById(R.id.image_del).performClick();
        // Nothing is deleted until the confirmation dialog's positive button is pressed.
        assertTrue(file.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the delete before the row, the file and the finishing state
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", dbValue("SELECT COUNT(*) FROM call_table WHERE id = ?", id));
        assertFalse(file.exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws Exception {
        FilePlayActivity player = openPlayer();
        player.findViewById(R.id.image_upload).performClick();
        // The share starts an ACTION_CHOOSER wrapping an ACTION_SEND.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + file.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
