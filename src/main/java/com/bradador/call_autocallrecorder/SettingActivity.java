/*
 * Settings screen for the call recorder: each row mirrors a stored preference in
 * CallRecorderPrefs, and tapping a row flips its toggle, whose change listener writes the new
 * value back. onCreate binds views, loads stored values into the toggles and only then attaches
 * listeners, so the initial sync writes nothing. onResume re-reads the file type, audio source and
 * passcode state, which other screens may have changed. File type and audio source are picked in
 * small radio dialogs that save the choice and refresh the summary text. Banner ads load with up
 * to two fallback ad ids, and PromoHelper decides whether pro-version prompts appear in the rows
 * and menu.
 */
package com.bradador.call_autocallrecorder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.banana.lib.PromoHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.bradador.call_autocallrecorder.utils.NotificationHelper;
import com.bradador.call_autocallrecorder.utils.CallUtils;

/**
 * Keeps no setting values of its own; each value shown is read from CallRecorderPrefs and each
 * change is written straight back, so a recreated activity shows the same state.
 */
public class SettingActivity extends Activity {
    /**
     * toggleAllowRecord, toggleRecordInCall, toggleRecordOutCall and toggleShowNotification are
     * loaded and wired in onCreate; togglePassEnable is loaded and wired in onResume instead.
     */
    private ToggleButton toggleRecordInCall, toggleRecordOutCall, toggleAllowRecord, toggleShowNotification,
            togglePassEnable, toggleAdjustQuality;

    /**
     * Clickable rows; most forward a tap to their toggle or open a dialog or another screen, so
     * the whole row acts as the control.
     */
    private LinearLayout ignoreListLayout, allowRecordLayout, recordOutCallLayout, recordInCallLayout
            , audioExtensionLayout, shareLayout, aboutLayout, rateMeLayout
            , passwordEnableLayout, notificationLayout, changePasswordLayout, removeAdsLayout,
            audioSourceLayout, adjustQualityLayout;
    /**
     * Summary labels under the file type and audio source rows, refreshed from preferences in
     * onResume and after each dialog choice.
     */
    private TextView audioExtensionText, audioSourceText;
    private SeekBar volumeSeekBar;
    /**
     * Last created instance, set at the end of onCreate and handed out by getInstance; null until
     * the first onCreate.
     */
    public static SettingActivity instance;
    /**
     * proVersionKey, proVersionDate and proVersionCount are always passed together to
     * PromoHelper.isFeatureEnabled, whose answer decides whether the remove-ads row, the pro menu
     * and the pro store link are used.
     */
    String proVersionKey = "KEY_ENABLE_PRO_VERSION_APPEAR";
    String proVersionDate = "2017-06-25T09:27:37Z";
    int proVersionCount = 0;
    /**
     * Set to this activity in onCreate; the listeners use it for preference, notification and
     * string calls.
     */
    private Context context;
    public static int sessionCount = 0;
    public static String SHOW_FULL_ADS_KEY = "KEY_ENABLE_SHOW_FULL_ADS";
    public static String fullAdsDate = "2017-07-10T09:27:37Z";
    /**
     * Current banner view, replaced on every loadAd call and null until the first one.
     */
    private AdView adView;
    /**
     * How many fallback banner ids have been tried since the last success or give-up; stays
     * between 0 and 2.
     */
    private int adRetryCount = 0;
    /**
     * Container that receives the banner once it loads, through refreshAd.
     */
    LinearLayout adsLayout = null;
    /**
     * Opens the ignore list screen.
     */
    View.OnClickListener ignoreListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, IgnoreCallActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Saves the outgoing-call switch; the debug log reads the value back from preferences to show
     * what was actually stored.
     */
    CompoundButton.OnCheckedChangeListener outCallCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallRecorderPrefs.setRecordOutCall(SettingActivity.this, isChecked);
            Log.d("Check", CallRecorderPrefs.isRecordOutCall(SettingActivity.this) + "");
        }
    };
    /**
     * Recording master switch: besides saving, it shows or hides the incoming and outgoing rows to
     * match.
     */
    CompoundButton.OnCheckedChangeListener allowRecordCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallRecorderPrefs.setAllowRecord(SettingActivity.this, isChecked);
            // Reads the stored value back rather than using isChecked, so the visible rows follow what was
            // actually saved.
            int visibility = CallRecorderPrefs.isAllowRecord(SettingActivity.this) ? View.VISIBLE : View.GONE;
            recordInCallLayout.setVisibility(visibility);
            recordOutCallLayout.setVisibility(visibility);
        }
    };
    CompoundButton.OnCheckedChangeListener inCallCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallRecorderPrefs.setRecordInCall(SettingActivity.this, isChecked);
        }
    };
    /**
     * Row listeners flip their toggle, which fires the matching check listener, so tapping the row
     * or the switch itself goes through the same save path.
     */
    View.OnClickListener allowRecordRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleAllowRecord.setChecked(!toggleAllowRecord.isChecked());
        }
    };
    View.OnClickListener inCallRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordInCall.setChecked(!toggleRecordInCall.isChecked());
        }
    };
    View.OnClickListener outCallRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordOutCall.setChecked(!toggleRecordOutCall.isChecked());
        }
    };
    View.OnClickListener audioExtensionRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFileTypeDialog();
        }
    };
    /**
     * Saves the choice, then redraws the ongoing notification through NotificationHelper; any
     * exception from that call is swallowed, so the saved value stands even if the refresh fails.
     */
    CompoundButton.OnCheckedChangeListener notificationCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallRecorderPrefs.setShowNotification(SettingActivity.this, isChecked);
            try {
                NotificationHelper.refreshNotification(context, true);
            } catch (Exception e) {
            }
        }
    };
    View.OnClickListener notificationRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleShowNotification.setChecked(!toggleShowNotification.isChecked());
        }
    };
    /**
     * Saves nothing itself: turning on opens EditPassCodeActivity to create a passcode, turning
     * off opens it to remove one. Whatever that screen stores, onResume resets the toggle to the
     * stored flag on return, so the switch ends up matching CallRecorderPrefs.isPassEnabled rather
     * than the tap.
     */
    CompoundButton.OnCheckedChangeListener passCodeCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Intent intent;
            if (isChecked) {
                intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
                intent.putExtra("action", "passcode_action_create_new");
            } else {
                intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
                intent.putExtra("action", "passcode_action_destroy");
            }
            startActivity(intent);

        }
    };
    /**
     * Flips relative to the stored passcode flag, not the toggle's current state; the toggle's
     * listener then opens the passcode screen.
     */
    View.OnClickListener passwordRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePassEnable.setChecked(!CallRecorderPrefs.isPassEnabled(SettingActivity.this));
        }
    };
    /**
     * Opens the passcode screen in change mode; this row is visible only while a passcode is
     * enabled.
     */
    View.OnClickListener changePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
            intent.putExtra("action", "passcode_action_change");
            startActivity(intent);
        }
    };
    /**
     * Opens the audio source dialog.
     */
    View.OnClickListener audioSourceRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAudioSourceDialog();
        }
    };

    /**
     * Order matters: views are bound, toggles are loaded from preferences, and only afterwards are
     * check listeners attached, so the initial setChecked calls neither write values back nor
     * trigger side effects such as the notification refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActionBar actionBar = getActionBar();
        // A transparent drawable hides the action bar icon; the home button enabled below is
        // handled as back in onOptionsItemSelected.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        context = this;
        ignoreListLayout = (LinearLayout) findViewById(R.id.ll_ignore_list);
        ignoreListLayout.setOnClickListener(ignoreListClickListener);

        allowRecordLayout = (LinearLayout) findViewById(R.id.layout_allow_record);
        recordOutCallLayout = (LinearLayout) findViewById(R.id.layout_record_out_call);
        recordInCallLayout = (LinearLayout) findViewById(R.id.layout_record_in_call);
        toggleAllowRecord = (ToggleButton) findViewById(R.id.toggle_allow_record);
        toggleRecordOutCall = (ToggleButton) findViewById(R.id.toggle_record_out_call);
        toggleRecordInCall = (ToggleButton) findViewById(R.id.toggle_record_in_call);
        audioExtensionLayout = (LinearLayout) findViewById(R.id.layout_audio_extension);
        audioExtensionText = (TextView) findViewById(R.id.tv_current_audio_extension);
        notificationLayout = (LinearLayout) findViewById(R.id.layout_show_notification);
        toggleShowNotification = (ToggleButton) findViewById(R.id.toggle_show_notification);
        audioSourceLayout = (LinearLayout) findViewById(R.id.layout_audio_source);
        audioSourceText = (TextView) findViewById(R.id.tv_current_audio_source);
        adsLayout = (LinearLayout) findViewById(R.id.ll_ads);
        removeAdsLayout = (LinearLayout) findViewById(R.id.ll_remove_ads);

        if (AppFlags.proUnlocked) {
            removeAdsLayout.setVisibility(View.GONE);
        }
        adjustQualityLayout = (LinearLayout) findViewById(R.id.layout_ajust_quaity);
        toggleAdjustQuality = (ToggleButton) findViewById(R.id.toggle_ajust_quaity);
        volumeSeekBar = (SeekBar) findViewById(R.id.seek_volume);
        passwordEnableLayout = (LinearLayout) findViewById(R.id.ll_password_enable);
        togglePassEnable = (ToggleButton) findViewById(R.id.toggle_pass_enable);
        changePasswordLayout = (LinearLayout) findViewById(R.id.layout_change_password);
        rateMeLayout = (LinearLayout) findViewById(R.id.layout_rate_me);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        aboutLayout = (LinearLayout) findViewById(R.id.layout_about);

        TextView locationText = (TextView) findViewById(R.id.tv_file_location);
        // Shows where recordings are saved; read once here and not refreshed in onResume.
        locationText.setText(CallRecorderPrefs.getSavePath(context));

        toggleAllowRecord.setChecked(CallRecorderPrefs.isAllowRecord(this));
        toggleRecordOutCall.setChecked(CallRecorderPrefs.isRecordOutCall(this));
        toggleRecordInCall.setChecked(CallRecorderPrefs.isRecordInCall(this));
        toggleShowNotification.setChecked(CallRecorderPrefs.isShowNotification(this));
        // The change-password row follows the passcode flag; onResume recomputes the same
        // visibility after returning from the passcode screen.
        if (!CallRecorderPrefs.isPassEnabled(this)) {
            changePasswordLayout.setVisibility(View.GONE);
        } else {
            changePasswordLayout.setVisibility(View.VISIBLE);
        }
        // Initial visibility of the incoming and outgoing rows, matching what
        // allowRecordCheckListener sets on later changes.
        if (CallRecorderPrefs.isAllowRecord(this)) {
            recordInCallLayout.setVisibility(View.VISIBLE);
            recordOutCallLayout.setVisibility(View.VISIBLE);
        } else {
            recordInCallLayout.setVisibility(View.GONE);
            recordOutCallLayout.setVisibility(View.GONE);
        }

        // From here on, each toggle change writes to preferences.
        toggleAllowRecord.setOnCheckedChangeListener(allowRecordCheckListener);
        toggleRecordOutCall.setOnCheckedChangeListener(outCallCheckListener);
        toggleRecordInCall.setOnCheckedChangeListener(inCallCheckListener);
        toggleShowNotification.setOnCheckedChangeListener(notificationCheckListener);
        allowRecordLayout.setOnClickListener(allowRecordRowListener);
        recordInCallLayout.setOnClickListener(inCallRowListener);
        recordOutCallLayout.setOnClickListener(outCallRowListener);
        notificationLayout.setOnClickListener(notificationRowListener);
        passwordEnableLayout.setOnClickListener(passwordRowListener);
        changePasswordLayout.setOnClickListener(changePasswordListener);
        audioExtensionLayout.setOnClickListener(audioExtensionRowListener);
        audioSourceLayout.setOnClickListener(audioSourceRowListener);
        // Opens the store app's listing for this package through the market scheme; if no activity
        // can handle it, the web listing is tried, and a second failure is only logged.
        rateMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
                } catch (Exception e1) {
                    try {
                        e1.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName())));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
        // Shares a plain-text message carrying this package's store link, with the app name as
        // subject, through a chooser.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = "The best app for call recorder https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName();
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                intentShare.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(intentShare, getResources().getString(R.string.app_name)));
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // Decides the final remove-ads row visibility: shown only when the build is not pro and
        // PromoHelper enables the pro prompt; this overrides the earlier pro check.
        if (!AppFlags.proUnlocked && PromoHelper.isFeatureEnabled(this, proVersionKey, proVersionDate, proVersionCount)) {
            removeAdsLayout.setVisibility(View.VISIBLE);
        } else {
            removeAdsLayout.setVisibility(View.GONE);
        }
        // Opens the pro package's store listing; a failure is only logged.
        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradador.call_autocallrecorder.pro")));
                } catch (Exception e1) {
                    try {
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
        // The quality row is always hidden on this screen.
        adjustQualityLayout.setVisibility(View.GONE);
        // Published only after all views are bound, so callers of getInstance get an activity
        // whose views are ready.
        instance = this;
        // Ads load only when enabled at build level; loadAd checks the same flag again.
        if (AppFlags.adsEnabled) {
            loadBannerAd();
        }

    }

    /**
     * Returns the most recently created settings screen, or null if none has been created in this
     * process.
     */
    public static SettingActivity getInstance() {
        return instance;
    }

    /**
     * Maps the stored file type code to its label: 1 .3gpp, 2 .mpg, 3 .amr, 4 .mp3, 5 .ogg, 6
     * .wav; any other code shows .mp3, the same default the dialog saves for an unknown choice.
     */
    private void showAudioExtension(int extension) {

        if (extension == 1) {
            audioExtensionText.setText(".3gpp");
        } else if (extension == 2) {
            audioExtensionText.setText(".mpg");
        } else if (extension == 3) {
            audioExtensionText.setText(".amr");
        } else if (extension == 4) {
            audioExtensionText.setText(".mp3");
        } else if (extension == 5) {
            audioExtensionText.setText(".ogg");
        } else if (extension == 6) {
            audioExtensionText.setText(".wav");
        } else {
            audioExtensionText.setText(".mp3");
        }
    }

    /**
     * 0 means microphone; every other stored value, including unexpected ones, is shown as voice
     * call, matching showAudioSourceDialog, which only ever saves 0 or 1.
     */
    private void showAudioSource(int audioSource) {
        if (audioSource == 0) {
            audioSourceText.setText("MIC");
        } else {
            audioSourceText.setText("VOICE CALL");
        }
    }

    /**
     * Starts the ad chain with the first banner id; failures move on to the retry ids in loadAd.
     */
    private void loadBannerAd() {
        loadAd(getString(R.string.ads_id_banner_admod_retry0));
    }

    /**
     * Creates a new banner view for adKey and replaces the adView field with it, so the listener
     * and the lifecycle calls act on the latest view.
     */
    private void loadAd(String adKey) {
        if (AppFlags.adsEnabled) {
            adView = CallUtils.createBannerAd(getContext(), adKey, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // retry with the fallback banner ids, at most twice
                    if (adRetryCount < 2) {
                        // Detaches the failed view before the next attempt replaces the field, so
                        // it does not stay in the ads container.
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        // Trace: the first id fails with count 0, so count becomes 1 and retry1
                        // loads; if that fails, count becomes 2 and retry2 loads; if that fails
                        // too, count is 2, no retry is made and the count resets to 0, so a later
                        // load starts fresh.
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadAd(getString(R.string.ads_id_banner_admod_retry1));
                        } else if (adRetryCount == 2) {
                            loadAd(getString(R.string.ads_id_banner_admod_retry2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the retry budget, so a later failure can try the fallbacks
                    // again.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    // Puts the loaded banner into adsLayout via MainActivity.attachAdView.
                    refreshAd();
                }
            });
        }
    }

    private void refreshAd() {
        MainActivity.attachAdView(adsLayout, adView);
    }

    /**
     * Shows the file type chooser; the stored code is preselected before the change listener is
     * attached, so preselection neither saves nor dismisses the dialog.
     */
    private void showFileTypeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_choose_file_type);
        // Stored code, 1 to 6 when valid; see showAudioExtension for the mapping.
        int currentExtention = CallRecorderPrefs.getFileExtension(this);
        RadioGroup fileTypeRadGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_file_type);
        RadioButton rad3gp = (RadioButton) dialog.findViewById(R.id.rad_3gp);
        RadioButton radMpg = (RadioButton) dialog.findViewById(R.id.rad_mpg);
        RadioButton radAmr = (RadioButton) dialog.findViewById(R.id.rad_amr);

        // From Android 6.0 (API 23) the 3gpp option is always hidden, and on the chipset boards
        // listed below, matched by substrings of Build.HARDWARE and Build.BOARD, the mpg and amr
        // options are hidden too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rad3gp.setVisibility(View.GONE);

            // hide .mpg and .amr on these chipsets
            if ((Build.HARDWARE.equals("qcom") &&
                    (Build.BOARD.contains("MSM89") ||
                            Build.BOARD.contains("MSM8226") ||
                            Build.BOARD.contains("msm89") ||
                            Build.BOARD.contains("msm82") ||
                            Build.BOARD.contains("Msm89") ||
                            Build.BOARD.contains("Msm8226"))

            )
            // chip phone HiSilicon / Kirin
                    ||
                    (Build.HARDWARE.contains("hi") && (Build.BOARD.contains("hi62") ||
                            Build.BOARD.contains("kirin95") || Build.BOARD.contains("kirin960")
                            || Build.BOARD.contains("950") || Build.BOARD.contains("960")))
            //chip phone Exynos
                    || Build.BOARD.contains("samsungexynos8890") ||
                    Build.BOARD.contains("samsungexynos8895") ||
                    Build.BOARD.contains("samsungexynos7880") ||
                    Build.BOARD.contains("samsungexynos7870") ||
                    Build.BOARD.contains("Exynos 8890") ||
                    Build.BOARD.contains("Exynos 8895") ||
                    Build.BOARD.contains("Exynos 7880") ||
                    Build.BOARD.contains("Exynos 7870") ||
                    Build.BOARD.contains("universal8890") ||
                    Build.BOARD.contains("universal8895") ||
                    Build.BOARD.contains("Exynos 7570") ||

                    Build.BOARD.contains("universal8895") ||
                    // chip mediatek
                    Build.BOARD.contains("6735") ||
                    Build.HARDWARE.contains("mt67") ||
                    Build.HARDWARE.contains("mt67")
                    ) {
                radMpg.setVisibility(View.GONE);
                radAmr.setVisibility(View.GONE);
            }
        }
        // Preselects the radio for the stored code; an unknown code selects mp3, matching the
        // label default.
        if (currentExtention == 1) {
            fileTypeRadGroup.check(R.id.rad_3gp);
        } else if (currentExtention == 2) {
            fileTypeRadGroup.check(R.id.rad_mpg);
        } else if (currentExtention == 3) {
            fileTypeRadGroup.check(R.id.rad_amr);
        } else if (currentExtention == 4) {
            fileTypeRadGroup.check(R.id.rad_mp3);
        } else if (currentExtention == 5) {
            fileTypeRadGroup.check(R.id.rad_ogg);
        } else if (currentExtention == 6) {
            fileTypeRadGroup.check(R.id.rad_wav);
        } else {
            fileTypeRadGroup.check(R.id.rad_mp3);
        }

        // Each selection saves its code, with mp3 (4) for an unrecognized id, then refreshes the
        // summary from the stored value and closes the dialog; for example, picking rad_ogg saves
        // 5, reads 5 back and shows .ogg.
        fileTypeRadGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                if (checkedID == R.id.rad_3gp) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 1);
                } else if (checkedID == R.id.rad_mpg) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 2);
                } else if (checkedID == R.id.rad_amr) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 3);
                } else if (checkedID == R.id.rad_mp3) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 4);
                } else if (checkedID == R.id.rad_ogg) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 5);
                } else if (checkedID == R.id.rad_wav) {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 6);
                } else {
                    CallRecorderPrefs.setFileExtension(SettingActivity.this, 4);
                }

                showAudioExtension(CallRecorderPrefs.getFileExtension(SettingActivity.this));
                dialog.dismiss();
            }


        });
        dialog.show();
    }

    /**
     * Same pattern as the file type dialog: preselect from the stored source before attaching the
     * listener, then save 0 for microphone or 1 for anything else, refresh the label and dismiss.
     */
    private void showAudioSourceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_choose_audio_source);
        int currentAudioSource = CallRecorderPrefs.getAudioSource(this);
        RadioGroup audioSourceRadGroup = (RadioGroup) dialog.findViewById(R.id.rad_group_audio_source);
        if (currentAudioSource == 0) {
            audioSourceRadGroup.check(R.id.rad_mic);
        } else {
            audioSourceRadGroup.check(R.id.rad_voice_call);
        }

        audioSourceRadGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                if (checkedID == R.id.rad_mic) {
                    CallRecorderPrefs.setAudioSource(SettingActivity.this, 0);
                } else {
                    CallRecorderPrefs.setAudioSource(SettingActivity.this, 1);
                }
                showAudioSource(CallRecorderPrefs.getAudioSource(SettingActivity.this));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the activity itself; used as the context for creating banner views.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Inflates the pro-promotion menu when the build is not pro and PromoHelper enables the
     * prompt, the plain menu when it is not pro otherwise, and no menu of its own in a pro build.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (!AppFlags.proUnlocked && PromoHelper.isFeatureEnabled(this, proVersionKey, proVersionDate, proVersionCount)) {
            inflater.inflate(R.menu.menu_settings_pro, menu);
        } else if (!AppFlags.proUnlocked) {
            inflater.inflate(R.menu.menu_settings, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Destroys the current banner view before the activity goes.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Home acts as back. The more_apps item opens PromoHelper's more-apps page when the pro prompt
     * is off, and the pro store listing otherwise; each failure is caught and logged, and the
     * superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else if (item.getItemId() == R.id.more_apps) {
                if (!PromoHelper.isFeatureEnabled(this, proVersionKey, proVersionDate, proVersionCount)) {
                    try {
                        PromoHelper.openMoreApps(context);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradador.call_autocallrecorder.pro")));
                    } catch (Exception e1) {
                        try {
                            e1.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the banner before the activity pauses; onResume resumes it.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Refreshes what other screens can change: the file type and source labels, and the passcode
     * switch and change-password row after returning from EditPassCodeActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        showAudioExtension(CallRecorderPrefs.getFileExtension(this));
        showAudioSource(CallRecorderPrefs.getAudioSource(this));
        // Detaches both listeners so the programmatic setChecked below does not launch
        // EditPassCodeActivity again, then reattaches them once the switch matches the stored
        // flag.
        togglePassEnable.setOnCheckedChangeListener(null);
        passwordEnableLayout.setOnClickListener(null);
        togglePassEnable.setChecked(CallRecorderPrefs.isPassEnabled(this));
        togglePassEnable.setOnCheckedChangeListener(passCodeCheckListener);
        passwordEnableLayout.setOnClickListener(passwordRowListener);
        changePasswordLayout.setVisibility(CallRecorderPrefs.isPassEnabled(this) ? View.VISIBLE : View.GONE);
    }
}
