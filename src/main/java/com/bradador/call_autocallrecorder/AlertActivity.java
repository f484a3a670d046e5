package com.bradador.call_autocallrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Modal notice that can only be closed with the OK button.
 */
public class AlertActivity extends Activity {

    Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);

        // Together with the empty onBackPressed, this leaves OK as the only way out.
        setFinishOnTouchOutside (false);
        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

	}

	/**
	 * Intentionally empty, so the back key cannot dismiss the alert.
	 */
	@Override
	public void onBackPressed() {

	}



}
