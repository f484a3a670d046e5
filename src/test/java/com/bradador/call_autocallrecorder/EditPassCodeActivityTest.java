/*
 * Drives EditPassCodeActivity through its keypad, clicking keys found by tag inside the password
 * view. One test tries to remove a stored passcode with the wrong digits and expects a shake
 * animation on the dot row, the passcode and its switch unchanged, and the screen still open. The
 * other test types three digits, deletes one, and checks which dot drawables show.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Removing the passcode: a wrong one typed on the keypad is refused with a shake (PassCodeTest
 * covers the right one). The dots follow the digits typed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPassCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wrongPasscodeShakesTheDotsAndKeepsIt() {
        CallRecorderPrefs.setPassword(app, "1234");
        CallRecorderPrefs.setPassEnabled(app, true);
        // "passcode_action_destroy" opens the screen in its remove-passcode mode.
        Intent intent = new Intent(app, EditPassCodeActivity.class).putExtra("action", "passcode_action_destroy");
        EditPassCodeActivity screen = Robolectric.buildActivity(EditPassCodeActivity.class, intent).setup().get();
        View keypad = screen.findViewById(R.id.password_view);
        // Four presses of "1" type 1111, which differs from the stored 1234.
        for (int i = 0; i < 4; i++) {
            keypad.findViewWithTag("1").performClick();
        }
        // Confirms the entry; the wrong code must leave an animation set on the indicator group.
        screen.findViewById(R.id.tv_next).performClick();

        assertNotNull(screen.findViewById(R.id.layout_indicator_group).getAnimation());
        assertEquals("1234", CallRecorderPrefs.getPassword(app));
        assertTrue(CallRecorderPrefs.isPassEnabled(app));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingADigitReopensItsDot() {
        // Create-new mode needs no stored code, so the keypad can be tried on its own.
        Intent intent = new Intent(app, EditPassCodeActivity.class).putExtra("action", "passcode_action_create_new");
        EditPassCodeActivity screen = Robolectric.buildActivity(EditPassCodeActivity.class, intent).setup().get();
        View keypad = screen.findViewById(R.id.password_view);
        for (String key : new String[]{"1", "2", "3", "delete"}) {
            keypad.findViewWithTag(key).performClick();
        }
        // After 1, 2, 3 and delete, pass_display_indicator_2 must still be filled and
        // pass_display_indicator_3 open again.
        assertEquals(R.drawable.dot_fill, shadowOf(screen.findViewById(R.id.pass_display_indicator_2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_open, shadowOf(screen.findViewById(R.id.pass_display_indicator_3).getBackground()).getCreatedFromResId());
    }
}
