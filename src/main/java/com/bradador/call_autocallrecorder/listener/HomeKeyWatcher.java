/*
 * Detects Home and Recent Apps presses by listening for the system's CLOSE_SYSTEM_DIALOGS
 * broadcast and reading its "reason" extra. A caller first sets a HomeKeyCallback with
 * setListener, which also creates the inner receiver. It then calls startWatching to register that
 * receiver on the context given to the constructor, and stopWatching to unregister it. The
 * receiver reaches the callback through the outer instance's listener field, so a later
 * setListener call changes where events go.
 */
package com.bradador.call_autocallrecorder.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {
    private Context context;
    private HomeKeyCallback listener;
    private SystemDialogReceiver receiver;
    private IntentFilter closeDialogsFilter;

    public HomeKeyWatcher(Context ctx) {
        this.context = ctx;
        this.closeDialogsFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    }

    /**
     * Does nothing until setListener has created the receiver, so call order is setListener, then
     * startWatching.
     */
    public void startWatching() {
        if (this.receiver != null) {
            this.context.registerReceiver(this.receiver, this.closeDialogsFilter);
        }
    }

    /**
     * Each call creates a new receiver, so calling it while watching leaves the registered
     * instance in place and stopWatching then unregisters only the newer one.
     */
    public void setListener(HomeKeyCallback listener) {
        this.listener = listener;
        this.receiver = new SystemDialogReceiver();
    }

    public void stopWatching() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }
    }

    public interface HomeKeyCallback {
        void onHomeKeyPressed();
        void onRecentAppsPressed();
    }

    class SystemDialogReceiver extends BroadcastReceiver {
        final String reasonKey;
        final String globalActionsReason;
        final String recentAppsReason;
        final String homeKeyReason;

        SystemDialogReceiver() {
            this.reasonKey = "reason";
            this.globalActionsReason = "globalactions";
            this.recentAppsReason = "recentapps";
            this.homeKeyReason = "homekey";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("HomeWatcher", "receive action:" + action + ",reason:" + reason);
                    // Only "homekey" and "recentapps" reach the callback; any other reason, such
                    // as "globalactions", is logged and ignored, and a missing reason is not
                    // logged at all.
                    if (HomeKeyWatcher.this.listener != null) {
                        if (reason.equals("homekey")) {
                            HomeKeyWatcher.this.listener.onHomeKeyPressed();
                        } else if (reason.equals("recentapps")) {
                            HomeKeyWatcher.this.listener.onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }
}
