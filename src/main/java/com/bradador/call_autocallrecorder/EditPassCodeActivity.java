package com.bradador.call_autocallrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.view.PasswordView;

/**
 * Passcode screen driven by the "action" extra. The flow is create_new then confirm. Change goes
 * verify, then create_new, then confirm. Destroy goes verify, then clear.
 */
public class EditPassCodeActivity extends Activity {

    private String action = "passcode_action_create_new";
    private String password = "";
    private String confirmPassword = "";
    private String currentPassword = "";
    private String savedPassword = "";
    private long lastTouchTime;

    private PasswordView passwordView;
    private PasswordView.PasswordListener passwordListener;
    private TextView clearView;
    private TextView nextView;
    private TextView hintView;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private ImageView indicator4;
    private ImageView[] indicators;
    private LinearLayout indicatorGroup;

    public static EditPassCodeActivity instance;

    public static EditPassCodeActivity getInstance() {

    	return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.k_activity_edit_pass_code);

        // The NULL_VALUE_MARKER means no passcode is set. In that case savedPassword stays "", so
        // verification only matches empty input.
        if (!CallRecorderPrefs.getPassword(this).equals(CallRecorderPrefs.NULL_VALUE_MARKER)) {

            savedPassword = CallRecorderPrefs.getPassword(this);

        }

        Bundle bundle = this.getIntent().getExtras();
        // The "action" extra is required. Without extras, bundle is null and this line throws.
        action = bundle.getString("action");

        passwordView = (PasswordView)findViewById(R.id.password_view);
        clearView = (TextView)findViewById(R.id.tv_clear);
        nextView = (TextView)findViewById(R.id.tv_next);
        hintView = (TextView)findViewById(R.id.tv_hint);
        indicatorGroup = (LinearLayout)findViewById(R.id.layout_indicator_group);

        indicator1 = (ImageView)findViewById(R.id.pass_display_indicator_1);
        indicator2 = (ImageView)findViewById(R.id.pass_display_indicator_2);
        indicator3 = (ImageView)findViewById(R.id.pass_display_indicator_3);
        indicator4 = (ImageView)findViewById(R.id.pass_display_indicator_4);

        indicators = new ImageView[4];
        indicators[0] = indicator1;
        indicators[1] = indicator2;
        indicators[2] = indicator3;
        indicators[3] = indicator4;

        passwordListener = new PasswordInputHandler();
        passwordView.setListener(passwordListener);

        // An unknown action leaves the hint unchanged, and the Next button then does nothing.
        if (action.equals("passcode_action_create_new")) {

            hintView.setText(getString(R.string.enter_a_passcode));

        } else {

            if (action.equals("passcode_action_destroy") || action.equals("passcode_action_change")) {

                hintView.setText(getString(R.string.enter_old_passcode));

            } else {

                Log.d("Oncreat", "Dont know action");

            }
        }

        clearView.setOnClickListener(clearListener);
        nextView.setOnClickListener(nextListener);

        // The static reference is set only after the views are ready and cleared in onDestroy.
        instance = this;

    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private OnClickListener clearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            passwordView.clearPassword();
            trimPassword();
            resetDots();
        }
    };

    private OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (action.equals("passcode_action_create_new")) {

                // Exactly 4 digits are required. The same toast is shown for too short and too
                // long input.
                if (passwordView.getPassword().length() != 4) {

                    showToast(getString(R.string.too_long_pass));
                    return;

                    } else {

                        password = passwordView.getPassword();

                        nextView.setText(getString(R.string.common_str_done));

                        hintView.setText(R.string.confirm_passcode);

                        passwordView.clearPassword();
                        trimPassword();
                        // The entered code is kept in `password` until the confirm step compares
                        // against it.
                        action = "passcode_action_confirm";
                }

            } else if (action.equals("passcode_action_confirm")) {

                nextView.setText(R.string.common_str_done);

                confirmPassword = passwordView.getPassword();

                // On a mismatch, the confirm step stays active and the user retries against the
                // same first entry.
                if (matchPasswords(password, confirmPassword)) {

                    CallRecorderPrefs.setPassword(EditPassCodeActivity.this, confirmPassword);
                    CallRecorderPrefs.setPassEnabled(EditPassCodeActivity.this, true);

                    finish();

                }

                passwordView.clearPassword();
                trimPassword();

            } else if (action.equals("passcode_action_change")) {

                currentPassword = passwordView.getPassword();

                if (verifyOldPassword(currentPassword, savedPassword)) {

                    // A successful old-code check restarts the flow as a new passcode, so it must
                    // still be confirmed.
                    action = "passcode_action_create_new";
                    passwordView.clearPassword();
                    trimPassword();
                    resetDots();

                    nextView.setText(R.string.common_str_next);

                    hintView.setText(R.string.enter_a_passcode);

                } else {

                    passwordView.clearPassword();
                    trimPassword();

                }

            } else if (action.equals("passcode_action_destroy")) {

                currentPassword = passwordView.getPassword();

                if (verifyOldPassword(currentPassword, savedPassword)) {

                    clearPasscode();

                    finish();

                } else {

                    passwordView.clearPassword();
                    trimPassword();

                }
            } else {
                // Unknown actions return early so the dots are left as they are.
                return;
            }
            // Every handled branch ends with open dots, including after a failed attempt.
            resetDots();
        }
    };

    private void clearPasscode() {

        CallRecorderPrefs.setPassEnabled(this, false);
        // The marker is stored instead of removing the key, matching the check in onCreate.
        CallRecorderPrefs.setPassword(this, CallRecorderPrefs.NULL_VALUE_MARKER);

    }

    private boolean verifyOldPassword(String password1, String password2) {

        if (password1.equals(password2)) {
            return true;
        }

        // Shake the dots to indicate a wrong password
        CallUtils.shakeView(getApplicationContext(), indicatorGroup);

        return false;
    }

    private boolean matchPasswords(String password1, String password2) {

        if (password1.equals(password2)) {

            return true;

        }

        // Shake the dots to indicate a wrong password
        CallUtils.shakeView(getApplicationContext(), indicatorGroup);

        return false;
    }

    /**
     * num must be at most 4, the length of indicators. Callers keep input at 4 characters through
     * trimPassword and onPasswordChanged.
     */
    private void fillDots(int num) {

        for (int i = 0; i < 4; i++) {
            indicators[i].setBackgroundResource(i < num ? R.drawable.dot_fill : R.drawable.dot_open);
        }

    }

    private void resetDots() {

        for (int i = 0; i < 4; i++) {
            indicators[i].setBackgroundResource(R.drawable.dot_open);
        }

    }

    private void updateIndicators(String passwordText) {
        fillDots(passwordText.length());
    }

    private void trimPassword() {
        String inputPassword = passwordView.getPassword();
        // Trim the input down to its first 4 digits
        if (inputPassword.length() >= 4) {
            inputPassword = inputPassword.substring(0, 4);
            passwordView.setPassword(inputPassword);
        }
        updateIndicators(passwordView.getPassword());
    }

    Toast toast;

    /**
     * A single Toast is reused so that rapid messages replace each other instead of queueing.
     */
    public void showToast(String message)
    {
        try
        {
            // Throws while no toast has been created yet
            toast.getView().isShown();
            toast.setText(message);
        } catch (Exception e)
        {
            toast = Toast.makeText(EditPassCodeActivity.this, message,
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private class PasswordInputHandler implements PasswordView.PasswordListener {

        @Override
        public void onInputStarted() {
            // Recorded but not read anywhere in this class.
            lastTouchTime = System.nanoTime();
        }

        @Override
        public void onPasswordChanged(String passwordText) {

            // Input is truncated to 4 characters before the dots update, so fillDots never indexes
            // past the 4 indicators. For example, "12345" becomes "1234" and fills 4 dots.
            if ( passwordText.length() > 4 ) {

                passwordText = passwordText.substring(0, 4);
                passwordView.setPassword(passwordText);

                showToast(getString(R.string.too_long_pass));

            }
            updateIndicators(passwordText);

        }

        @Override
        public void onInputConfirmed() {

        }

        @Override
        public void onPasswordCleared() {

            trimPassword();

        }

        @Override
        public void onPasswordDeleted() {

            trimPassword();

        }

        @Override
        public void onInputCancelled() {

        }

    }

}
