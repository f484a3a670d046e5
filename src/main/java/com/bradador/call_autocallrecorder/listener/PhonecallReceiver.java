/*
 * Turns phone-state and outgoing-call broadcasts into start and stop commands for one of two
 * recording services, RecordService or RecordMp3WavService. onReceive checks the allow-record
 * pref, picks the service from the saved file extension, stores the dialled number from
 * NEW_OUTGOING_CALL, and maps EXTRA_STATE strings to TelephonyManager call states for
 * onCallStateChanged. That method acts only on a change of state. Ringing remembers the caller.
 * Off-hook waits for a running recorder, then starts incoming or outgoing recording depending on
 * whether the previous state was ringing. Idle stops the recording. The exclusion list and the
 * per-direction prefs gate each start.
 */
package com.bradador.call_autocallrecorder.listener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradador.call_autocallrecorder.AppFlags;
import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.CallRecorderPrefs;
import com.bradador.call_autocallrecorder.FilePlayActivity;
import com.bradador.call_autocallrecorder.service.RecordService;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.tools.audio.callrecorder.RecordMp3WavService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Follows the call state across broadcasts and starts or stops a recording service. The state is
 * kept in static fields so it survives between receiver instances, since registerPhoneListener
 * creates a new instance each time and the manifest's receiver gets each broadcast as well.
 */
public class PhonecallReceiver extends BroadcastReceiver {
    private static int lastState;
    private static String incomingNumber;
    private static boolean incomingCall;
    
    /**
     * Set again at every broadcast, in onReceive, from the saved file extension.
     */
    private boolean useMp3Service;

    /**
     * Registers a new receiver for both outgoing-call and phone-state broadcasts and returns it.
     * Exceptions from either call are swallowed, so a failed registration is silent.
     */
    public static PhonecallReceiver registerPhoneListener(Context ctx) {
        PhonecallReceiver phonecallReceiver = new PhonecallReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        // Priority is 1000 when AppFlags.proUnlocked is true, else 999; for the ordered
        // NEW_OUTGOING_CALL broadcast, higher-priority receivers are called first.
        intentFilter.setPriority(AppFlags.proUnlocked ? 1000 : 999);
        try {
            ctx.unregisterReceiver(phonecallReceiver);
        } catch (Exception e) {
        }
        try {
            ctx.registerReceiver(phonecallReceiver, intentFilter);
        } catch (Exception e) {
        }
        return phonecallReceiver;
    }
    /**
     * Sends the same call_type and number_phone extras that RecordService reads, plus commandType
     * 2. On Android 8.0 (API 26) and later it uses startForegroundService, which obliges the
     * service to call startForeground soon after starting.
     */
    private void startMp3Recording(Context context, boolean callType, String phoneNumber) {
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

    /**
     * Compares the fully qualified class name with each entry from getRunningServices, asking for
     * up to Integer.MAX_VALUE entries so the list is not cut short.
     */
    private boolean isServiceRunning(Context context, Class<?> cls) {
        for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) 
            if (cls.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        return false;
    }

    /**
     * The choice follows useMp3Service as set by the current broadcast, not by the broadcast that
     * started the recording.
     */
    private void stopRecording(Context context) {
        if (this.useMp3Service) {
            stopMp3Recording(context);
        } else {
            context.stopService(new Intent(context, RecordService.class));
        }
    }

    private void stopMp3Recording(Context context) {
        Intent intent = new Intent(context, RecordMp3WavService.class);
        intent.putExtra("commandType", 3);
        context.stopService(intent);
    }

    public void onCallStateChanged(Context context, int state, Intent intent) {
        // lastState is static and starts at 0, which is CALL_STATE_IDLE, so an idle broadcast
        // before any call does nothing, and a state repeated by a second receiver instance is
        // handled once.
        if (lastState != state) {
            String loggedNumber;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (incomingNumber != null) {
                        loggedNumber = incomingNumber;
                    } else {
                        loggedNumber = "NULL";
                    }
                    // Going idle ends whichever recording is running, incoming or outgoing, and
                    // drops the call's number so that it does not carry into the next call.
                    stopRecording(context);
                    incomingNumber = null;
                    if (incomingCall) {
                        Log.d("incoming call end", "" + ":" + loggedNumber);
                    } else {
                        Log.d("Out Going call end", "" + ":" + loggedNumber);
                    }
                    
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingCall = true;
                    // The extra may be absent, which leaves incomingNumber null; off-hook then
                    // falls back to the saved outgoing number or a generated name.
                    incomingNumber = intent.getExtras().getString("incoming_number");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // give a still running recorder a moment to stop before starting a new one
                    try {
                        // RecordService gets two 40 ms sleeps, 80 ms in all, and
                        // RecordMp3WavService gets 100, about 4 s. If either is still running
                        // after its wait, this off-hook is dropped before lastState is updated, so
                        // a later off-hook broadcast can try again.
                        if (isServiceRunning(context, RecordService.class)) {
                            for (int i = 0; i < 2; i++) {
                                try {
                                    Thread.sleep(40);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isServiceRunning(context, RecordService.class)) {
                                return;
                            }
                        }
                        if (isServiceRunning(context, RecordMp3WavService.class)) {
                            for (int i = 0; i < 100; i++) {
                                
                                try {
                                    Thread.sleep(40);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isServiceRunning(context, RecordMp3WavService.class)){
                                return;
                            }
                            
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An off-hook without a number keeps the one saved from NEW_OUTGOING_CALL.
                    // When there is none, a name is built from the prefix and a
                    // yy_MM_dd_HH_mm_ss_SSS timestamp; Locale.US keeps the digits ASCII.
                    if (intent.getExtras().getString("incoming_number") != null) {
                        incomingNumber = intent.getExtras().getString("incoming_number");
                    }
                    Log.d("PhoneCallReceiver", "phonenumber:"+incomingNumber);
                    if (incomingNumber == null) {
                        incomingNumber = "Unknow_Number_" + new SimpleDateFormat("yy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date());
                    }
                    String number = "" + incomingNumber;
                    // The previous state decides the direction. For example, RINGING then OFFHOOK
                    // is an answered incoming call and goes to startIncomingRecording, while IDLE
                    // then OFFHOOK goes to startOutgoingRecording.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        incomingCall = false;
                        startOutgoingRecording(context, number);
                    } else {
                        incomingCall = true;
                        startIncomingRecording(context, number);
                    }
                    try {
                        // Sends FilePlayActivity.ACTION_INCOMING_CALL through
                        // LocalBroadcastManager, so it stays inside this process; it is sent even
                        // when the exclusion list or prefs stopped the recording from starting.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FilePlayActivity.ACTION_INCOMING_CALL));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FilePlayActivity.ACTION_INCOMING_CALL));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            // Reached only when the state changed and no early return happened, so a skipped
            // off-hook leaves the old state in place.
            lastState = state;
        }

    }

    /**
     * Records only when the number is not in the database's excluded list and in-call recording is
     * enabled. The MP3 path returns early; otherwise RecordService gets call_type true and the
     * number.
     */
    protected void startIncomingRecording(Context context, String phoneNumber) {
        CallRecorderApplication instance = CallRecorderApplication.getInstance();
        if (!CallUtils.isNumberInList(phoneNumber, instance.getDatabase().getExcludedPhones())) {
            if (CallRecorderPrefs.isRecordInCall(context)) {
                if (this.useMp3Service) {
                    startMp3Recording(context, true, phoneNumber);
                    return;
                }
                Intent intent = new Intent(context, RecordService.class);
                intent.putExtra("call_type", true);
                intent.putExtra("number_phone", phoneNumber);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Mirrors startIncomingRecording, but checks the outgoing-call pref and sends call_type false.
     */
    protected void startOutgoingRecording(Context context, String phoneNumber) {
        CallRecorderApplication instance = CallRecorderApplication.getInstance();
        if (!CallUtils.isNumberInList(phoneNumber, instance.getDatabase().getExcludedPhones())) {
            if (CallRecorderPrefs.isRecordOutCall(context)) {
                if (this.useMp3Service) {
                    startMp3Recording(context, false, phoneNumber);
                    return;
                }
                Intent intent = new Intent(context, RecordService.class);
                intent.putExtra("call_type", false);
                intent.putExtra("number_phone", phoneNumber);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With recording disabled, the whole broadcast is ignored, including the outgoing number,
        // so none of the static state changes.
        if (!CallRecorderPrefs.isAllowRecord(context)) {
            return;
        }
        int fileExtension = CallRecorderPrefs.getFileExtension(context);
        // A saved extension of 5 is rewritten to 4 in the prefs on every broadcast that gets past
        // the allow check.
        if (fileExtension == 5) {
            CallRecorderPrefs.setFileExtension(context, 4);
        }
        // Extensions 4 and 6 select the MP3 service, any other RecordService. Only this branch
        // reads the pref again, so a value just rewritten from 5 counts as 4 here. In the else
        // branch the local value is still 5 and does not select it.
        this.useMp3Service = false;
        // The first branch runs when the API is below 23 or isSoundFxEnabled is false, and the
        // device is not an API 22 board whose name contains "msm89". For example, on API 22 with
        // board msm8916 the else branch runs, so a saved 5 does not select MP3 at this broadcast.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !CallUtils.isSoundFxEnabled(context)) && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1 || !Build.BOARD.contains("msm89"))) {
            fileExtension = CallRecorderPrefs.getFileExtension(context);
            if (fileExtension == 4 || fileExtension == 6) {
                this.useMp3Service = true;
            }
        } else if (fileExtension == 4 || fileExtension == 6) {
            this.useMp3Service = true;
        }
        int callState = TelephonyManager.CALL_STATE_IDLE;
        // NEW_OUTGOING_CALL only stores the dialled number in the static field; the next
        // PHONE_STATE off-hook picks it up when that broadcast carries no number.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            incomingNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            Log.d("gotnumber", "phone:"+incomingNumber);
            return;
        }
        // EXTRA_STATE must be present; any value other than OFFHOOK or RINGING, including IDLE,
        // maps to CALL_STATE_IDLE.
        String extraState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        if (!extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                callState = TelephonyManager.CALL_STATE_RINGING;
            }
        }
        onCallStateChanged(context, callState, intent);
    }

}
