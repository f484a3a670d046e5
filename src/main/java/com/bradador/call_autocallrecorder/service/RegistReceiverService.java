/*
 * Keeps a runtime-registered PhonecallReceiver alive for as long as this service lives, under a
 * foreground notification. The notification is shown at creation and on every start command, and
 * cancelled in onDestroy. onStartCommand returns Service's default result.
 */
package com.bradador.call_autocallrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradador.call_autocallrecorder.listener.PhonecallReceiver;
import com.bradador.call_autocallrecorder.utils.NotificationHelper;

public class RegistReceiverService extends Service {
    private PhonecallReceiver phoneReceiver;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        NotificationHelper.showForegroundNotification(this);
        // Every onCreate registers another receiver instance, and onDestroy unregisters it.
        phoneReceiver = PhonecallReceiver.registerPhoneListener(this);
    }

    @Override
    public void onDestroy() {
        NotificationHelper.cancelForegroundNotification(this);
        try {
            // Unregister failures, for example after a registration that failed silently in
            // onCreate, are ignored.
            unregisterReceiver(phoneReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }
}
