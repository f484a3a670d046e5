package com.bradador.call_autocallrecorder;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.service.RegistReceiverService;

/**
 * Holds the process-wide database helper and application instance for static access.
 */
public class CallRecorderApplication extends Application {

    private static CallRecorderApplication instance;

    private static CallDatabaseHelper database;

    public static CallRecorderApplication getInstance() {
        return instance;
    }

    public CallDatabaseHelper getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        database = new CallDatabaseHelper(this);
        // Excluded numbers are loaded before any other component can read the database.
        database.loadExcludedNumbers();

        instance = this;

        // Replaces the VM policy with an empty one, so no VM-level StrictMode checks are active.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // On Android O and later, receivers must be registered from a foreground service. That
        // service must call startForeground soon after this start, or the system stops the app.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Intent intent = new Intent(this, RegistReceiverService.class);
            startForegroundService(intent);
        }
    }
}
