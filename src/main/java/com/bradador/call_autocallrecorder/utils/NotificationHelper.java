/*
 * Builds and posts the app's notifications on one low-importance channel that newBuilder sets up
 * on Android O and later before each build. Three fixed ids keep them apart: the foreground one is
 * bound to a service through startForeground and stopForeground, while the call notifications go
 * through NotificationManager and replace earlier ones of the same id. A call moves from
 * "recording" to "recorded" by calling updateNotification again with recording false.
 */
package com.bradador.call_autocallrecorder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bradador.call_autocallrecorder.CallRecorderPrefs;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.R;

/**
 * The services' foreground notification and the "recording" / "recorded" notifications for a
 * call. Callers check CallRecorderPrefs.isShowNotification before showing the call ones.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "call_recorder";
    /**
     * Fixed ids make each new call notification replace the previous one of its kind instead of
     * stacking.
     */
    private static final int FOREGROUND_ID = 1;
    private static final int RECORDING_ID = 2;
    private static final int RECORDED_ID = 3;

    private static Notification.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name, so doing it for every
            // notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    public static void showForegroundNotification(Service service) {
        Notification notification = newBuilder(service)
                .setSmallIcon(R.drawable.ic_notiff_recording)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.notification_running))
                .build();
        service.startForeground(FOREGROUND_ID, notification);
    }

    public static void cancelForegroundNotification(Service service) {
        // true also removes the foreground notification.
        service.stopForeground(true);
    }

    /**
     * Shows "recording" for the number, or "recorded" in place of it when recording is false.
     * Either opens MainActivity.
     */
    public static void updateNotification(Context context, String number, boolean recording) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23; newer Android versions require a mutability flag
            // on every PendingIntent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same intent every time, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for both kinds.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), flags);
        Notification notification = newBuilder(context)
                .setSmallIcon(R.drawable.ic_notiff_recording)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(recording ? R.string.notification_recording : R.string.notification_recorded, number))
                .setContentIntent(contentIntent)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "recording" notification is removed before "recorded" is posted, so the two are not
        // shown together for one call.
        if (!recording) {
            manager.cancel(RECORDING_ID);
        }
        manager.notify(recording ? RECORDING_ID : RECORDED_ID, notification);
    }

    /**
     * Cancels the "recording" notification when recording is true, otherwise the "recorded" one.
     */
    public static void cancelNotification(Context context, boolean recording) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(recording ? RECORDING_ID : RECORDED_ID);
    }

    /**
     * After the settings switch: with notifications now off, both call notifications go.
     */
    public static void refreshNotification(Context context, boolean unused) {
        // Nothing happens while notifications stay on; the unused flag plays no part.
        if (!CallRecorderPrefs.isShowNotification(context)) {
            cancelNotification(context, true);
            cancelNotification(context, false);
        }
    }
}
