/*
 * Turns a start command into a running capture. onStartCommand creates the output file, opens and
 * starts AudioRecord, picks an encoder and writes its header, then hands reading to a background
 * thread that feeds each positive read to the encoder until the stopped flag is set. onDestroy
 * sets that flag and joins the thread. It then stops and releases AudioRecord and only after that
 * finishes the encoder, so the thread and finish never use the encoder at once. The number is kept
 * in a field because onDestroy needs it for the end-of-call notification.
 */
package com.tools.audio.callrecorder;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.CallRecorderPrefs;
import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.task.RecordingSaveTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.NotificationHelper;
import com.bradador.call_autocallrecorder.utils.RecordFiles;
import com.jalvolin.record.RecordingHelper;

import java.io.File;

/**
 * Records a call from AudioRecord as 44.1 kHz mono 16-bit PCM into a WAV file (extension 6,
 * WaveFileWriter) or an MP3 file (any other extension, Mp3FileWriter). Started with commandType 2
 * and the call_type and number_phone extras; stopService ends the recording.
 */
public class RecordMp3WavService extends Service {
    /**
     * The AudioRecord buffer query, the recorder itself and the encoder's startEncoding all use
     * this rate, so the written file matches the capture.
     */
    private static final int SAMPLE_RATE = 44100;
    private AudioRecord audioRecord = null;
    private PcmEncoder encoder = null;
    private Thread recordThread = null;
    /**
     * Written by onDestroy on the main thread and polled by the recording thread's loop; volatile
     * so the loop sees the change and exits.
     */
    private volatile boolean stopped = false;
    /**
     * Starts empty so onDestroy has a non-null number to check even when onStartCommand returned
     * before setting it.
     */
    private String phoneNumber = "";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound: returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.showForegroundNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown again on every start command, including ones turned away just below.
        NotificationHelper.showForegroundNotification(this);
        // Only commandType 2 starts a recording. A null intent, as a sticky restart delivers, or
        // one without extras returns before anything is opened.
        if (intent == null || intent.getExtras() == null || intent.getIntExtra("commandType", 0) != 2) {
            return START_NOT_STICKY;
        }
        String number = intent.getExtras().getString("number_phone");
        boolean incoming = intent.getExtras().getBoolean("call_type");
        // An absent or empty number becomes the unknown-number string, which is then passed to
        // file creation, the save task and the notifications.
        if (number == null || number.isEmpty()) {
            number = getString(R.string.unknown_number);
        }
        this.phoneNumber = number;
        File file = RecordFiles.createRecordFile(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), number, incoming);
        // Without a file there is nothing to write to, so the service stops before the recorder is
        // created.
        if (file == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Minimum buffer in bytes for 44.1 kHz mono 16-bit. It sizes the AudioRecord and, halved,
        // each read.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // VOICE_CALL when the preference is 1, otherwise MIC, as in RecordService.
        int audioSource = CallRecorderPrefs.getAudioSource(getApplicationContext()) == 1 ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.MIC;
        try {
            this.audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            // The constructor can return a recorder that is not initialized; throwing here sends
            // that case to the same cleanup as a failed start.
            if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            // startPhaseOne gets the recorder and the buffer size in samples before
            // startRecording; startPhaseTwo follows it.
            RecordingHelper helper = new RecordingHelper();
            helper.startPhaseOne(this.audioRecord, minBufferSize / 2, 0);
            this.audioRecord.startRecording();
            helper.startPhaseTwo();
        } catch (Exception e) {
            // No recording is possible, so the file is deleted and the user is alerted.
            e.printStackTrace();
            file.delete();
            new CallUtils().showAlertAfterDelay(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Extension value 6 selects the WAV writer; every other value gives MP3.
        this.encoder = CallRecorderPrefs.getFileExtension(this) == 6 ? new WaveFileWriter() : new Mp3FileWriter();
        // minBufferSize is in bytes: one read of minBufferSize / 2 samples fills the encoder's buffer.
        final int bufferSamples = minBufferSize / 2;
        // Audio format 1 is WAV's PCM code, with one channel at 16 bits; the data length is passed
        // as 0.
        this.encoder.startEncoding((short) 1, (short) 1, SAMPLE_RATE, (short) 16, 0, minBufferSize, file.getAbsolutePath());
        // The header goes out before any samples reach the encoder, as PcmEncoder requires; for
        // MP3 it does nothing.
        this.encoder.writeHeader();
        try {
            // The record is saved with the file's path and name before any audio is written; a
            // failure is only logged and recording goes on.
            new RecordingSaveTask(this, number, file.getAbsolutePath(), file.getName(), incoming).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With notifications on, the foreground notification is swapped for one about this number;
        // onDestroy later calls the same update with false.
        if (CallRecorderPrefs.isShowNotification(this)) {
            NotificationHelper.cancelForegroundNotification(this);
            NotificationHelper.updateNotification(this, number, true);
        }
        // Each pass reads up to bufferSamples samples, blocking in read, and passes on only
        // positive counts, so negative error codes and empty reads are skipped. Example: a
        // 3528-byte minimum buffer gives reads of up to 1764 samples, 40 ms at 44.1 kHz.
        this.recordThread = new Thread(() -> {
            while (!stopped) {
                PcmChunk chunk = new PcmChunk();
                chunk.samples = new short[bufferSamples];
                chunk.count = audioRecord.read(chunk.samples, 0, bufferSamples);
                if (chunk.count > 0) {
                    encoder.writeSamples(chunk.samples, chunk.count);
                }
            }
        });
        this.recordThread.start();
        // START_STICKY lets Android restart the service after it is killed; that restart arrives
        // with a null intent, which the check above turns away.
        return START_STICKY;
    }

    /**
     * Waits for the recording thread so every read sample is written before the file is finished.
     */
    @Override
    public void onDestroy() {
        // Set first so the loop ends after its current read; the join then waits for that last
        // write to the encoder.
        stopped = true;
        try {
            if (this.recordThread != null) {
                this.recordThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stopped and released only after the join, so the thread never reads from a released
        // recorder.
        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.audioRecord.release();
            this.audioRecord = null;
        }
        // Null when onStartCommand returned before choosing an encoder. Otherwise finish runs
        // after the thread has written its last chunk.
        if (this.encoder != null) {
            this.encoder.finish();
        }
        // Kept in a try because it reaches the database and preferences; a failure here only loses
        // the end-of-call notification.
        try {
            // Same condition as RecordService for the end-of-call notification.
            if (!CallUtils.isNumberInList(this.phoneNumber, CallRecorderApplication.getInstance().getDatabase().getExcludedPhones()) && CallRecorderPrefs.isRecordInCall(this) && CallRecorderPrefs.isShowNotification(this)) {
                NotificationHelper.updateNotification(this, this.phoneNumber, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
