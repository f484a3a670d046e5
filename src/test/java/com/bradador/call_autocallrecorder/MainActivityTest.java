/*
 * Exercises the main screen and app-wide behaviour under Robolectric: app start launching
 * RegistReceiverService, the splash timing, the exit dialog and its never-show-again flag, the pro
 * prompt counter kept in the PREF_PRO_VERSION preferences, permission-denial handling, and the
 * close-system-dialogs broadcast that finishes open screens. Most tests get past the splash
 * through pastSplash, which idles the main looper for seven seconds of fake time. Pro prompt tests
 * preset the counter before building the activity, because startup reads it and raises it by one
 * when every permission is granted.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradador.call_autocallrecorder.service.RegistReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The five runtime permissions the screen deals with. The pro counter only advances when all
     * of them are granted, and denying CALL_PHONE alone is enough to hold it.
     */
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity pastSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven fake seconds are enough for the splash countdown to end:
        // mainScreenShowsSplashThenFourTabs sees the splash visible before this same idle and gone
        // after it.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        return activity;
    }

    private SharedPreferences proPrefs() {
        return app.getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
    }

    /** Starts the main screen with all permissions after presetting the prompt count; returns the prompt or null. */
    private AlertDialog promptAt(int count) {
        // commit writes before returning, so the activity built next reads the preset count.
        proPrefs().edit().putInt("PREF_PRO_COUNT_VALUE", count).commit();
        // Clears the dialogs recorded so far, so an alert from an earlier iteration can't be taken
        // for this start's prompt.
        ShadowAlertDialog.reset();
        pastSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every call checks that startup raised the counter by exactly one, whether or not the
        // prompt showed; for example, a preset of 3 ends at 4.
        assertEquals(count + 1, proPrefs().getInt("PREF_PRO_COUNT_VALUE", 0));
        // The prompt only counts if the latest alert is still showing and carries the msg_buy_pro
        // text, so an unrelated alert isn't mistaken for it.
        boolean shown = dialog != null && dialog.isShowing()
                && app.getString(R.string.msg_buy_pro).equals(shadowOf(dialog).getMessage().toString());
        return shown ? dialog : null;
    }

    @Test
    public void appStartRegistersPhoneReceiverThroughItsService() {
        assertNotNull(CallRecorderApplication.getInstance().getDatabase());
        // The test starts no service itself, so this intent must have been queued when the
        // application started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistReceiverService.class.getName(), started.getComponent().getClassName());
        // Taken before the service exists, this count covers only the receivers that are already
        // registered. Creating the service adds exactly one, and destroying it removes that one
        // again.
        int manifestOnly = CallRecorderTest.phoneReceivers();
        ServiceController<RegistReceiverService> service = Robolectric.buildService(RegistReceiverService.class, started).create();
        assertEquals(manifestOnly + 1, CallRecorderTest.phoneReceivers());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        service.destroy();
        assertEquals(manifestOnly, CallRecorderTest.phoneReceivers());
    }

    @Test
    public void mainScreenShowsSplashThenFourTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.rl_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"All", "Outgoing", "Incoming", "Important"};
        assertEquals(4, pager.getAdapter().getCount());
        // The tab strip is the first child of the tabs view, with one child per tab. Titles are
        // compared ignoring case, since the tab text may be shown in a different case from the
        // adapter's title.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertTrue(titles[i].equalsIgnoreCase(((TextView) strip.getChildAt(i)).getText().toString()));
        }
    }

    @Test
    public void exitDialogStoresCheckboxAndNoStaysYesFinishes() {
        MainActivity activity = pastSplash();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each checkbox click writes the preference at once: the first click stores true and the
        // second stores false.
        dialog.findViewById(R.id.cb_never_show_again).performClick();
        SharedPreferences exitPrefs = app.getSharedPreferences("EXIT_APP_PREF_call_recorder", Context.MODE_PRIVATE);
        assertTrue(exitPrefs.getBoolean("EXIT_APP_SEL_call_recorder", false));
        dialog.findViewById(R.id.cb_never_show_again).performClick();
        assertFalse(exitPrefs.getBoolean("EXIT_APP_SEL_call_recorder", true));

        dialog.findViewById(R.id.btn_no).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        // Yes finishes the activity only after a delay: it is not finishing after 100 ms of fake
        // time, but it is by 160 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void neverShowAgainLetsLaterBackExitWithoutTheDialog() {
        MainActivity activity = pastSplash();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cb_never_show_again).performClick();
        dialog.findViewById(R.id.btn_no).performClick();
        activity.onBackPressed();
        // With the flag stored, back finishes at once, and the latest dialog is still the old one,
        // so no new dialog was built.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeDuringSplashStopsTheSplashCountdown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        // The activity finished before the countdown could complete, and it never asked for a
        // permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void proPromptShowsOnFourthStartThenEveryFifth() {
        shadowOf(app).grantPermissions(PERMS);
        boolean[] expected = {false, true, false, false, true, false, true};
        // Each preset is the count before startup. The prompt shows for presets 4, 9 and 14, five
        // apart starting at 4, but not for 3, 5, 8 or 13.
        int[] counts = {3, 4, 5, 8, 9, 13, 14};
        for (int i = 0; i < counts.length; i++) {
            assertEquals("count " + counts[i], expected[i], promptAt(counts[i]) != null);
        }
        // Without every permission the prompt waits, and the count stays.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        proPrefs().edit().putInt("PREF_PRO_COUNT_VALUE", 4).commit();
        ShadowAlertDialog.reset();
        pastSplash();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, proPrefs().getInt("PREF_PRO_COUNT_VALUE", 0));
    }

    @Test
    public void proPromptButtonsStoreWhetherToContinue() {
        shadowOf(app).grantPermissions(PERMS);
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // Positive and negative store false for PREF_PRO_CONTINUE_SHOW_DIALOG, and neutral stores
        // true; the default read at the check is always the opposite, so a missing key fails.
        boolean[] keepsShowing = {false, false, true};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing the preferences gives every button the same start: no stored flag, and a
            // count preset to 4 that becomes 5.
            proPrefs().edit().clear().commit();
            AlertDialog dialog = promptAt(4);
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(keepsShowing[i], proPrefs().getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", !keepsShowing[i]));
            assertEquals(5, proPrefs().getInt("PREF_PRO_COUNT_VALUE", 0));
            Intent store = shadowOf(app).getNextStartedActivity();
            // Only the positive button opens the store page for the pro package; the other two
            // start no activity.
            if (i == 0) {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.bradador.call_autocallrecorder.pro", store.getDataString());
            } else {
                assertNull(store);
            }
        }
        // Once stopped, the prompt no longer shows on a due start.
        proPrefs().edit().putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", false).putInt("PREF_PRO_COUNT_VALUE", 9).commit();
        ShadowAlertDialog.reset();
        pastSplash();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionsShowToastAndSettingsDialogUnlessRationale() {
        // Every entry is PERMISSION_DENIED. The all-zero array passed later means every permission
        // is granted, since PERMISSION_GRANTED is 0.
        int[] denied = new int[PERMS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(123, PERMS, denied);
        assertEquals(app.getString(R.string.some_permission_denied), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.some_permission_denied), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button opens this app's details page in the system settings,
        // addressed as "package:" plus the package name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // With rationale for every permission only the toast shows; all granted shows nothing.
        for (String p : PERMS) {
            // Once rationale should be shown for every permission, a denial only gives the toast
            // and no settings dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        activity.onRequestPermissionsResult(123, PERMS, denied);
        assertEquals(app.getString(R.string.some_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowToast.reset();
        activity.onRequestPermissionsResult(123, PERMS, new int[PERMS.length]);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAndRecentKeysFinishOpenScreens() throws Exception {
        // Each reason builds five fresh screens. "homekey" and "recentapps" finish all of them,
        // while "globalactions" finishes none.
        for (String reason : new String[]{"homekey", "recentapps", "globalactions"}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            IgnoreCallActivity ignore = Robolectric.buildActivity(IgnoreCallActivity.class).setup().get();
            EditPassCodeActivity pass = Robolectric.buildActivity(EditPassCodeActivity.class,
                    new Intent(app, EditPassCodeActivity.class).putExtra("action", "passcode_action_create_new")).setup().get();
            FilePlayActivity player = Robolectric.buildActivity(FilePlayActivity.class, ScreensTest.playerIntent(app)).setup().get();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            // Idling delivers the broadcast to each screen's receiver before finishing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            boolean closes = !reason.equals("globalactions");
            assertEquals(reason, closes, main.isFinishing());
            assertEquals(reason, closes, setting.isFinishing());
            assertEquals(reason, closes, ignore.isFinishing());
            assertEquals(reason, closes, pass.isFinishing());
            assertEquals(reason, closes, player.isFinishing());
        }
    }
}
