/*
 * Checks NotificationHelper through the notifications held by the shadow NotificationManager,
 * reading each one's EXTRA_TEXT. For a single number, the text changes from "Recording" to
 * "Recorded" while only one notification stays. Saving the show-notification preference as off and
 * then refreshing leaves none shown.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bradador.call_autocallrecorder.utils.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "Recording" / "Recorded" notifications of a call, and switching them off in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" rather than throwing, so a
            // notification without text shows up as a mismatch.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void recordingThenRecordedForTheNumber() {
        NotificationHelper.updateNotification(app, "0909123", true);
        assertEquals(Arrays.asList("Recording 0909123"), shownTexts());
        NotificationHelper.updateNotification(app, "0909123", false);
        // Still a single entry: the second update for the same number replaces the first instead
        // of adding one.
        assertEquals(Arrays.asList("Recorded 0909123"), shownTexts());
    }

    @Test
    public void switchingNotificationsOffRemovesBoth() {
        NotificationHelper.updateNotification(app, "0909123", false);
        // Two different numbers give two notifications, one "Recorded" and one "Recording".
        NotificationHelper.updateNotification(app, "0909124", true);
        assertEquals(2, shownTexts().size());
        CallRecorderPrefs.setShowNotification(app, false);
        // This refresh is called after the preference is saved; together the two leave no
        // notification of either kind.
        NotificationHelper.refreshNotification(app, true);
        assertEquals(0, shownTexts().size());
    }
}
