/*
 * Runs as a foreground service that records one call with MediaRecorder into a file made by
 * RecordFiles, hands the file to RecordingSaveTask and updates the notification. onStartCommand
 * reads the number and direction from the intent, configures and starts the recorder, and on
 * failure retries with other audio sources. If every attempt fails, it deletes the file, shows the
 * alert, sets the extension pref to 4 and starts RecordMp3WavService instead. onDestroy stops and
 * releases the recorder. The static isIdle flag is shared across instances so that a new start can
 * wait briefly for the previous recording; onError and onTaskRemoved also end the recording.
 */
package com.bradador.call_autocallrecorder.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.CallRecorderPrefs;
import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.task.RecordingSaveTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.NotificationHelper;
import com.bradador.call_autocallrecorder.utils.RecordFiles;
import com.tools.audio.callrecorder.RecordMp3WavService;

import java.io.File;

public class RecordService extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private MediaRecorder mediaRecorder = null;
    /**
     * Kept together with phoneNumber so that onError can pass both to the MP3 service.
     */
    private boolean incomingCall = false;
    private File currentFile;
    private File recordFile = null;
    /**
     * Set to this in onStartCommand, so it stays null until the first start command arrives;
     * onError and onDestroy read it.
     */
    private Context serviceContext;
    private String phoneNumber = "";
    /**
     * False from the start of recorder setup until the recorder is released or setup is abandoned;
     * onStartCommand briefly waits on it.
     */
    public static boolean isIdle = true;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shows the foreground notification at creation; onStartCommand shows it again on every
        // start.
        NotificationHelper.showForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        // The recorder is released and isIdle is reset even when stop throws.
        if (this.mediaRecorder != null) {
            try {
                this.mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
            isIdle = true;
        }
        try {
            // The end-of-call notification is posted only when the number is not excluded, the
            // in-call recording pref is on and notifications are enabled; any exception here is
            // printed and destruction continues.
            if (!CallUtils.isNumberInList(this.phoneNumber, CallRecorderApplication.getInstance().getDatabase().getExcludedPhones()) && CallRecorderPrefs.isRecordInCall(this.serviceContext) && CallRecorderPrefs.isShowNotification(this.serviceContext)) {
                NotificationHelper.updateNotification(this.serviceContext, this.phoneNumber, false);
               
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder error ends this recording. The extension pref is set to 4 and the same number
        // and direction go to RecordMp3WavService, so later broadcasts in PhonecallReceiver also
        // select the MP3 service.
        try {
            isIdle = true;
            CallRecorderPrefs.setFileExtension(this.serviceContext, 4);
            startMp3Service(this.serviceContext, this.incomingCall, this.phoneNumber);
            stopSelf();
            mr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceContext = this;
        NotificationHelper.showForegroundNotification(this);
        if (intent != null) {
            // commandType 10 comes from the alarm set in onTaskRemoved and stops this service
            // without recording.
            if (intent.getIntExtra("commandType", 0) == 10) {
                stopService(new Intent(this, RecordService.class));
                return START_NOT_STICKY;
            }
            // An intent without extras carries no number or direction, so nothing is recorded.
            if (intent.getExtras() == null) {
                return START_NOT_STICKY;
            }
            // wait briefly for a previous recording to finish
            for (int i = 0; !isIdle && i < 2; i++) {
                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Setup goes ahead after at most two 40 ms waits, 80 ms in all, whether or not the
            // previous recording went idle, and then claims the flag for this recording.
            isIdle = false;
            // A recorder still open from a previous start is stopped and released first.
            if (this.mediaRecorder != null) {
                try {
                    this.mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
            this.mediaRecorder = new MediaRecorder();
            Context applicationContext = getApplicationContext();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            // Read once per start; a later change of the pref by onError or the last fallback
            // affects only later starts.
            int fileExtension = CallRecorderPrefs.getFileExtension(this.serviceContext);
            int audioSourcePreference = CallRecorderPrefs.getAudioSource(applicationContext);
            String number = intent.getExtras().getString("number_phone");
            boolean incoming = intent.getExtras().getBoolean("call_type");
            // An absent or empty number becomes the unknown_number string resource, which then
            // names the file and the notification.
            if (number == null || number.isEmpty()) {
                number = getString(R.string.unknown_number);
            }
            this.phoneNumber = number;
            this.incomingCall = incoming;
            // A null file ends this start: the service stops at once and resets isIdle, so a later
            // start does not wait on it.
            this.recordFile = RecordFiles.createRecordFile(this.serviceContext, defaultSharedPreferences, number, incoming);
            this.currentFile = this.recordFile;
            if (this.recordFile == null) {
                try {
                    stopService(new Intent(this, RecordService.class));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                isIdle = true;
                stopSelf();
                return START_NOT_STICKY;
            }
            try {
                // VOICE_CALL is used when the preference is 1, otherwise MIC.
                // If the call source cannot be set, MIC is used.
                this.mediaRecorder.setAudioSource(audioSourcePreference == 1 ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.MIC);
            } catch (Exception e3) {
                this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                e3.printStackTrace();
            }
            // MediaRecorder needs the audio source before the output format, and the format before
            // the encoder and the output file. The saved extension is passed straight through as
            // the format.
            this.mediaRecorder.setOutputFormat(fileExtension);
            try {
                // Every attempt uses AMR-NB; here a failure to set it is printed and setup
                // continues.
                this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.mediaRecorder.setOutputFile(this.recordFile.getAbsolutePath());
            this.mediaRecorder.setOnInfoListener(this);
            this.mediaRecorder.setOnErrorListener(this);
            try {
                // A prepare failure is only printed; MediaRecorder.start then throws
                // IllegalStateException, which leads into the retry path below.
                this.mediaRecorder.prepare();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                this.mediaRecorder.start();
                try {
                    // The save task gets the path and name as soon as recording starts, long
                    // before the call ends; a failure to start it does not stop the recording.
                    new RecordingSaveTask(this.serviceContext, number, this.recordFile.getAbsolutePath(), this.recordFile.getName(), incoming).execute();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                if (CallRecorderPrefs.isShowNotification(this.serviceContext)) {
                    // Replaces the foreground notification with the per-number recording
                    // notification only when notifications are enabled.
                    NotificationHelper.cancelForegroundNotification(this);
                    NotificationHelper.updateNotification(this.serviceContext, number, true);
                }
            } catch (Exception e5) {
                e5.printStackTrace();
                // retry with a fresh recorder and fallback audio sources
                try {
                    if (this.mediaRecorder != null) {
                        this.mediaRecorder.release();
                        this.mediaRecorder = null;
                    }
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
                // The second attempt uses MIC, or DEFAULT if MIC cannot be set.
                this.mediaRecorder = new MediaRecorder();
                try {
                    this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                } catch (Exception e7) {
                    this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    e7.printStackTrace();
                }
                this.mediaRecorder.setOutputFormat(fileExtension);
                this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                this.mediaRecorder.setOutputFile(this.recordFile.getAbsolutePath());
                this.mediaRecorder.setOnInfoListener(this);
                this.mediaRecorder.setOnErrorListener(this);
                try {
                    this.mediaRecorder.prepare();
                } catch (Exception e8) {
                    e8.printStackTrace();
                }
                try {
                    this.mediaRecorder.start();
                } catch (Exception e10) {
                    try {
                        // The configured recorder is reset before DEFAULT is set up again.
                        this.mediaRecorder.reset();
                        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                        this.mediaRecorder.setOutputFormat(fileExtension);
                        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        this.mediaRecorder.setOutputFile(this.recordFile.getAbsolutePath());
                        try {
                            this.mediaRecorder.prepare();
                        } catch (Exception e11) {
                        }
                        this.mediaRecorder.start();
                        e10.printStackTrace();
                    } catch (Exception e9) {
                        // Last fallback, as in onError but also deleting the unused file and
                        // showing the alert: the recorder is released, the extension is set to 4
                        // and RecordMp3WavService takes over this call.
                        e9.printStackTrace();
                        try{
                            this.recordFile.delete();
                        }catch(Exception ie){
                            ie.printStackTrace();
                        }
                        try{
                            new CallUtils().showAlertAfterDelay(this.serviceContext);
                        }catch(Exception ie){
                            ie.printStackTrace();
                        }
                        this.mediaRecorder.release();
                        this.mediaRecorder = null;
                        isIdle = true;
                        CallRecorderPrefs.setFileExtension(this.serviceContext, 4);
                        startMp3Service(this.serviceContext, incoming, number);
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
                // Reached only after a retry succeeded; unlike the first path, it cancels the
                // notification when notifications are turned off.
                new RecordingSaveTask(this.serviceContext, number, this.recordFile.getAbsolutePath(), this.recordFile.getName(), incoming).execute();
                if (CallRecorderPrefs.isShowNotification(this.serviceContext)) {
                    NotificationHelper.updateNotification(this.serviceContext, number, true);
                } else {
                    NotificationHelper.cancelNotification(this.serviceContext, true);
                }
            }
            
            // START_STICKY lets the system recreate the service after it is killed; the
            // redelivered null intent then returns START_NOT_STICKY below without recording.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // The alarm fires 1000 ms after removal on the ELAPSED_REALTIME clock, which does not wake
        // the device, and sends commandType 10 so that onStartCommand stops the service.
        // FLAG_ONE_SHOT lets the PendingIntent fire once.
        Intent stopIntent = new Intent(getApplicationContext(), getClass());
        stopIntent.putExtra("commandType", 10);
        stopIntent.setPackage(getPackageName());
        // schedule a stop command shortly after the task is removed
        ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, PendingIntent.getService(getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_ONE_SHOT));
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Uses the same extras, commandType 2 and API 26 split as PhonecallReceiver uses for the MP3
     * service, so that service gets the same start request from either place.
     */
    private void startMp3Service(Context context, boolean callType, String phoneNumber) {
        Intent intent = new Intent(context, RecordMp3WavService.class);
        intent.putExtra("call_type", callType);
        intent.putExtra("number_phone", phoneNumber);
        intent.putExtra("commandType", 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
