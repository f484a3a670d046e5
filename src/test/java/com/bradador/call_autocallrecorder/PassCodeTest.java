/*
 * Walks the passcode flows that the settings screen starts: switching the passcode on (enter, then
 * confirm), changing it (old code first), switching it off (old code only), and the four-digit
 * length rule. Each flow clicks a settings row, takes the intent it started and builds
 * EditPassCodeActivity from it. Digits are then typed on the PasswordView keypad by their tags,
 * and Next is pressed. Results are read from CallRecorderPrefs, where NULL_VALUE_MARKER means no
 * code is saved, and from the hint text and the shake animation on the indicator dots.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradador.call_autocallrecorder.view.PasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The passcode jobs, from the settings rows through EditPassCodeActivity's keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens settings, clicks the row and builds the passcode screen it started. */
    private EditPassCodeActivity openFromSettings(ActivityController<SettingActivity> settings, int row) {
        settings.get().findViewById(row).performClick();
        // The screen is built from the intent the row click started, so the mode it opens in is
        // whatever that row put in the intent.
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(EditPassCodeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditPassCodeActivity.class, started).setup().get();
    }

    /** Presses the digit keys of code on the keypad, then Next. */
    private void enter(EditPassCodeActivity activity, String code) {
        PasswordView keypad = activity.findViewById(R.id.password_view);
        for (char digit : code.toCharArray()) {
            // Each key is found by a tag equal to its digit, for example "1".
            keypad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        // Next submits the digits typed so far; until then, nothing is checked.
        activity.findViewById(R.id.tv_next).performClick();
    }

    private String hint(EditPassCodeActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_hint)).getText().toString();
    }

    /**
     * Sets the same state that a completed switch-on leaves behind: the code and the enabled flag.
     */
    private void setSaved(String code) {
        CallRecorderPrefs.setPassword(app, code);
        CallRecorderPrefs.setPassEnabled(app, true);
    }

    @Test
    public void switchingOnAsksTwiceAndSavesThenSettingsShowsIt() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals(View.GONE, settings.get().findViewById(R.id.layout_change_password).getVisibility());
        EditPassCodeActivity pass = openFromSettings(settings, R.id.ll_password_enable);
        assertEquals(app.getString(R.string.enter_a_passcode), hint(pass));

        enter(pass, "1234");
        assertEquals(app.getString(R.string.confirm_passcode), hint(pass));
        // The first entry saves nothing; the code is only stored once the confirmation matches.
        assertEquals(CallRecorderPrefs.NULL_VALUE_MARKER, CallRecorderPrefs.getPassword(app));
        enter(pass, "1234");
        assertTrue(pass.isFinishing());
        assertEquals("1234", CallRecorderPrefs.getPassword(app));
        assertTrue(CallRecorderPrefs.isPassEnabled(app));

        // Pausing and resuming makes the settings screen show the stored state again: the toggle
        // is checked and the change row appears.
        settings.pause().resume();
        assertTrue(((ToggleButton) settings.get().findViewById(R.id.toggle_pass_enable)).isChecked());
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.layout_change_password).getVisibility());
    }

    @Test
    public void wrongConfirmationShakesAndKeepsAskingUntilItMatches() {
        // Clicking the toggle itself starts the same create flow as clicking the row.
        EditPassCodeActivity pass = openFromSettings(Robolectric.buildActivity(SettingActivity.class).setup(), R.id.toggle_pass_enable);
        enter(pass, "1234");
        View dots = pass.findViewById(R.id.layout_indicator_group);
        assertNull(dots.getAnimation());

        enter(pass, "4321");
        assertNotNull(dots.getAnimation());
        assertFalse(pass.isFinishing());
        // A mismatch saves nothing and keeps asking for confirmation. The third entry, "1234",
        // matches the first, so the first code stays the one to confirm.
        assertEquals(CallRecorderPrefs.NULL_VALUE_MARKER, CallRecorderPrefs.getPassword(app));
        assertFalse(CallRecorderPrefs.isPassEnabled(app));

        enter(pass, "1234");
        assertTrue(pass.isFinishing());
        assertEquals("1234", CallRecorderPrefs.getPassword(app));
    }

    @Test
    public void changeAsksForTheOldCodeFirst() {
        setSaved("1234");
        EditPassCodeActivity pass = openFromSettings(Robolectric.buildActivity(SettingActivity.class).setup(), R.id.layout_change_password);
        assertEquals(app.getString(R.string.enter_old_passcode), hint(pass));

        enter(pass, "9999");
        // A wrong old code leaves the screen on the old-code step and shakes the dots.
        assertEquals(app.getString(R.string.enter_old_passcode), hint(pass));
        assertNotNull(pass.findViewById(R.id.layout_indicator_group).getAnimation());

        enter(pass, "1234");
        assertEquals(app.getString(R.string.enter_a_passcode), hint(pass));
        enter(pass, "5678");
        enter(pass, "5678");
        assertTrue(pass.isFinishing());
        assertEquals("5678", CallRecorderPrefs.getPassword(app));
        assertTrue(CallRecorderPrefs.isPassEnabled(app));
    }

    @Test
    public void switchingOffAsksForTheOldCodeAndClearsIt() {
        setSaved("1234");
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        EditPassCodeActivity pass = openFromSettings(settings, R.id.ll_password_enable);
        assertEquals(app.getString(R.string.enter_old_passcode), hint(pass));

        // Switching off takes only the old code, with no confirmation, and clears both the code
        // and the flag.
        enter(pass, "1234");
        assertTrue(pass.isFinishing());
        assertEquals(CallRecorderPrefs.NULL_VALUE_MARKER, CallRecorderPrefs.getPassword(app));
        assertFalse(CallRecorderPrefs.isPassEnabled(app));

        settings.pause().resume();
        assertFalse(((ToggleButton) settings.get().findViewById(R.id.toggle_pass_enable)).isChecked());
        assertEquals(View.GONE, settings.get().findViewById(R.id.layout_change_password).getVisibility());
    }

    @Test
    public void onlyFourDigitsAreTaken() {
        EditPassCodeActivity pass = openFromSettings(Robolectric.buildActivity(SettingActivity.class).setup(), R.id.ll_password_enable);
        String tooLong = app.getString(R.string.too_long_pass);

        enter(pass, "123");
        // Three digits are rejected with the too_long_pass toast, and the hint doesn't move on.
        assertEquals(tooLong, ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.enter_a_passcode), hint(pass));

        ShadowToast.reset();
        // Clear empties the digits typed so far before the next attempt.
        pass.findViewById(R.id.tv_clear).performClick();
        enter(pass, "56789");
        assertEquals(tooLong, ShadowToast.getTextOfLatestToast());
        // Five digits still show the toast, yet the screen moves on to confirmation. Confirming
        // with "5678" then saves it, so the first four digits were taken.
        assertEquals(app.getString(R.string.confirm_passcode), hint(pass));
        enter(pass, "5678");
        assertTrue(pass.isFinishing());
        assertEquals("5678", CallRecorderPrefs.getPassword(app));
    }
}
