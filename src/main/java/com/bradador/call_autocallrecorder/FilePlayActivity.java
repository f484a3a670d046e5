/*
 * Plays back one stored call recording passed in by the launching intent, with play/pause,
 * 3-second skips, a seek bar and a clock that a handler loop refreshes, and lets the user share
 * the file, delete the record or mark it as important. onCreate reads the CallRecord, builds the
 * views, starts the MediaPlayer and registers for a local incoming-call broadcast that pauses
 * playback. The playback controls share mediaPlayer, which releasePlayer sets to null in
 * onDestroy, so most handlers check it for null or catch exceptions. When ads are enabled, a
 * banner and an interstitial are each loaded by trying up to three ad units in turn, and a loaded
 * interstitial is shown before the delete confirmation.
 */
package com.bradador.call_autocallrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.utils.CallUtils;

import java.util.Locale;

public class FilePlayActivity extends Activity {
    /**
     * Key under which the CallRecord travels as a Serializable extra; onCreate reads getExtras()
     * directly, so the launching intent must carry extras.
     */
    public static String EXTRA_CONTACT_INFO = "contact_info_data";
    /**
     * Action of the local broadcast that incomingCallReceiver listens for; receiving it pauses
     * playback and switches the button to the play icon.
     */
    public static String ACTION_INCOMING_CALL = "INCOMING_CALL_EVENT";
    /**
     * Cleared in onDestroy only while it still points to the activity being destroyed, so
     * destroying an older activity does not wipe a newer one's reference.
     */
    public static FilePlayActivity instance;
    private AdView bannerAdView;
    /**
     * Stays null until a load is requested and goes back to null once every fallback ad unit has
     * failed; the delete handler shows it only when isLoaded() is true.
     */
    public InterstitialAd interstitialAd;
    private MediaPlayer mediaPlayer;
    private ImageView btnPlayPause, forwardButton, nextButton, rewindButton, previousButton;
    private TextView elapseTimeView, durationView, nameView, fileSizeView, fileNameView, filePathView;
    private LinearLayout imageBack, imageUpload, imageDelete;
    LinearLayout adContainer = null;
    private SeekBar progressSeekbar;
    /**
     * Read from a string resource in initViews and formatted with three values (hours, minutes,
     * seconds), but only for times of 3600 seconds or more.
     */
    private String timerFormat = "";
    private CallRecord record;
    private TextView phoneView;
    private ImageView imageFavor;
    private LinearLayout layoutFavorite;
    /**
     * Number of fallback banner units tried so far: 0 means the primary unit; it returns to 0 when
     * a banner loads or when both fallbacks have failed.
     */
    private int bannerRetryCount = 0;
    /**
     * Rebuilt on every delete tap and kept in a field so that onAdClosed can show the confirmation
     * once the interstitial is dismissed.
     */
    AlertDialog.Builder deleteDialogBuilder;
    int interstitialRetryCount = 0;
    /**
     * The catch covers the case where mediaPlayer is null because creation failed or the player
     * was already released.
     */
    private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                mediaPlayer.pause();
                btnPlayPause.setImageResource(R.drawable.btn_play_selector);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Drives the progress loop: updateProgress posts progressRunnable every 100 ms, and only
     * releasePlayer removes the pending callbacks.
     */
    private Handler progressHandler = new Handler();
    Context context;
    Runnable progressRunnable = new Runnable() {
        public void run() {
            updateProgress();
        }
    };
    View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Skips ahead only when at least 3000 ms would remain; for example, at 58000 ms of
                // a 60000 ms file, 61000 is not below 60000, so the tap does nothing.
                if (mediaPlayer != null && mediaPlayer.getCurrentPosition() + 3000 < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 3000);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
    View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // At 2500 ms the target of -500 is not above 0, so the tap is ignored rather than
                // jumping to the start; at exactly 3000 ms it is ignored as well.
                if (mediaPlayer != null && mediaPlayer.getCurrentPosition() - 3000 > 0) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 3000);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_k_player);
        context = this;
        // When no record arrives, nothing else is set up: no views are bound, no player is
        // created, no receiver is registered and instance stays unset.
        record = (CallRecord) getIntent().getExtras().getSerializable(EXTRA_CONTACT_INFO);
        if (record != null) {
            initViews();
            // Must come after initViews, because startPlayback writes to btnPlayPause,
            // progressSeekbar and durationView.
            startPlayback(record.getLink());
            // The static instance is set only after playback has started and is cleared in
            // onDestroy.
            instance = this;
            try {
                LocalBroadcastManager.getInstance(this).registerReceiver(incomingCallReceiver, new IntentFilter(ACTION_INCOMING_CALL));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AppFlags.adsEnabled) {
                loadAds();
            }
        }
    }

    private void initViews() {
        btnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        progressSeekbar = (SeekBar) findViewById(R.id.progress_seekbar);
        elapseTimeView = (TextView) findViewById(R.id.elapse_time);
        durationView = (TextView) findViewById(R.id.duration_time);
        nameView = (TextView) findViewById(R.id.tv_name);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        imageBack = (LinearLayout) findViewById(R.id.image_back);
        imageUpload = (LinearLayout) findViewById(R.id.image_upload);
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
        filePathView = (TextView) findViewById(R.id.tv_file_path);
        imageDelete = (LinearLayout) findViewById(R.id.image_del);
        imageFavor = (ImageView) findViewById(R.id.image_favor);
        layoutFavorite = (LinearLayout) findViewById(R.id.layout_favorite);
        forwardButton = (ImageView) findViewById(R.id.btn_forward);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        rewindButton = (ImageView) findViewById(R.id.btn_rewind);
        previousButton = (ImageView) findViewById(R.id.btn_previous);
        // The next and previous buttons are hidden and receive no click listeners.
        nextButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        timerFormat = getString(R.string.timer_format_remain);
        adContainer = (LinearLayout) findViewById(R.id.ll_ads);
        // Toggles on isPlaying(); if the player was never created, the call throws and the catch
        // shows the load-failure toast instead.
        btnPlayPause.setOnClickListener(view -> {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    btnPlayPause.setImageResource(R.drawable.btn_play_selector);
                } else {
                    mediaPlayer.start();
                    btnPlayPause.setImageResource(R.drawable.btn_pause_selector);
                }
            } catch (Exception ignored) {
                Toast.makeText(context, getString(R.string.fail_to_load_file), Toast.LENGTH_SHORT).show();
            }
        });
        progressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // The seek is applied both when a touch starts and when it ends, while
            // onProgressChanged ignores intermediate drag values; seekTo acts only while the
            // player is playing.
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
        imageBack.setOnClickListener(view -> onBackPressed());
        imageUpload.setOnClickListener(view -> {
            Log.d("check", record.getLink());
            shareFile(record.getLink());
        });
        imageDelete.setOnClickListener(view -> {
            // A new builder replaces any previous one, so onAdClosed always shows the dialog for
            // the latest tap.
            deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(FilePlayActivity.this, R.style.KDialogLight));
            deleteDialogBuilder.setTitle(getString(R.string.delete_record_title));
            deleteDialogBuilder.setMessage(getString(R.string.delete_record_content));
            deleteDialogBuilder.setPositiveButton(getString(android.R.string.ok), (dialogInterface, which) -> {
                // The row is removed from the database, then the file is deleted, then
                // MainActivity is told by broadcast to reload, and only then does the activity
                // finish.
                CallRecorderApplication.getInstance().getDatabase().deleteCall(record);
                CallUtils.deleteFile(record.getLink());
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
                dialogInterface.dismiss();
                finish();
            });
            deleteDialogBuilder.setNegativeButton(getString(android.R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
            // The delete dialog is shown after the interstitial closes when one is ready
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                deleteDialogBuilder.create().show();
            }
        });
        layoutFavorite.setOnClickListener(view -> {
            // Flips between 0 and 1, and any nonzero value counts as set and becomes 0; the icon
            // is updated before the record is written back to the database.
            record.setImportant(record.getImportant() == 0 ? 1 : 0);
            imageFavor.setImageResource(record.getImportant() == 0 ? R.drawable.ic_favor_white_disable : R.drawable.ic_favor_white_enable);
            CallRecorderApplication.getInstance().getDatabase().updateCall(record);
        });
        forwardButton.setOnClickListener(forwardClickListener);
        rewindButton.setOnClickListener(rewindClickListener);
        bindRecordInfo();
    }

    private void bindRecordInfo() {
        phoneView.setText(record.getPhone());
        // A stored contact name wins. Otherwise the looked-up name is shown, blank when the lookup
        // gives back the phone number itself, meaning no contact matched.
        if (record.getName() != null && !record.getName().equals("")) {
            nameView.setText(record.getName());
        } else {
            String contactName = CallUtils.getContactName(this, record.getPhone());
            nameView.setText(contactName.equals(record.getPhone()) ? "" : contactName);
        }
        fileNameView.setText(record.getFileName());
        // Size text is worked out from the file path, not stored in the record.
        fileSizeView.setText(CallUtils.getFileSizeText(record.getLink()));
        filePathView.setSelected(true);
        fileNameView.setSelected(true);
        filePathView.setText(" " + record.getLink());
        imageFavor.setImageResource(record.getImportant() == 0 ? R.drawable.ic_favor_white_disable : R.drawable.ic_favor_white_enable);
    }

    private void shareFile(String filePath) {
        try {
            if (filePath != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                    intent.setType("audio/mpeg");
                    startActivity(Intent.createChooser(intent, "Share file "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showAlert(getResources().getString(R.string.title_warning), "No file was selected!");
            }
        } catch (Exception e) {
            showAlert(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    /**
     * Position is in milliseconds, because the seek bar's maximum is set to the player's duration.
     */
    private void seekTo(int position) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void startPlayback(String filePath) {
        try {
            // MediaPlayer.create returns null when the file cannot be opened; setLooping then
            // throws, the catch shows the toast, mediaPlayer stays null and the progress loop is
            // never started.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            btnPlayPause.setImageResource(R.drawable.btn_pause_selector);
            // Setting the maximum to the duration makes seek bar units equal milliseconds, so
            // getCurrentPosition() can be passed to setProgress unchanged.
            progressSeekbar.setMax(mediaPlayer.getDuration());
            durationView.setText(formatTime(mediaPlayer.getDuration()));
            // This first direct call starts the self-reposting 100 ms update loop.
            updateProgress();
            // On completion the bar is filled to the end; updateProgress then stops moving it
            // because isPlaying() is false, even though it keeps reposting.
            mediaPlayer.setOnCompletionListener(player -> {
                btnPlayPause.setImageResource(R.drawable.btn_play_selector);
                progressSeekbar.setProgress(mediaPlayer.getDuration());
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.fail_to_load_file), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                progressSeekbar.setProgress(mediaPlayer.getCurrentPosition());
                // Converts to whole seconds for display. For example, 125400 ms becomes 125 s,
                // shown as "02:05"; hours use timerFormat from 3600 s.
                long currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                elapseTimeView.setText(currentPosition >= 3600 ? String.format(Locale.US, timerFormat, currentPosition / 3600, (currentPosition / 60) % 60, currentPosition % 60) : String.format(Locale.US, "%02d:%02d", (currentPosition / 60) % 60, currentPosition % 60));
            }
            // Reposted whether or not the player is playing, so the loop runs on through pauses
            // and the display picks up again as soon as playback resumes.
            progressHandler.postDelayed(progressRunnable, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps run in order: stop, remove pending progress callbacks, reset, release, null the field.
     * An IllegalStateException at any step skips the steps after it.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                progressHandler.removeCallbacks(progressRunnable);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns milliseconds into a clock string; for example, 45000 gives 45 s and "00:45", 500 gives
     * 0 s, which is raised to 1 and shows "00:01", and 3725000 gives 3725 s, passed to timerFormat
     * as 1, 2, 5.
     */
    private String formatTime(long mills) {
        long seconds = mills / 1000;
        if (seconds == 0) {
            seconds = 1;
        }
        return seconds >= 3600 ? String.format(Locale.US, timerFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60) : String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Shows a one-button alert whose OK button just dismisses it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> {
            dialog.dismiss();
        }).show();
    }

    /**
     * Unregisters the receiver before releasing the player, so a late incoming-call broadcast
     * cannot reach a released mediaPlayer; the banner is destroyed and instance is cleared before
     * super.onDestroy.
     */
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingCallReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releasePlayer();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Returns null when no player activity is alive, or when onCreate received no record.
     */
    public static FilePlayActivity getInstance() {
        return instance;
    }

    public void onPause() {
        // Banner ad work is paused and resumed alongside the activity lifecycle.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }

    /**
     * Lets the anonymous ad listeners reach the activity, where this would refer to the listener
     * itself.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Loads the interstitial under the given unit id; on failure, onAdFailedToLoad calls this
     * method again with the next fallback id.
     */
    private void loadInterstitialAd(String adUnitId) {
        if (AppFlags.adsEnabled) {
            // No interstitial is requested while isFullDelTimeExpired returns false, so
            // interstitialAd stays null and the delete dialog opens directly.
            if (CallRecorderPrefs.isFullDelTimeExpired(this)) {
                interstitialAd = CallUtils.loadInterstitialAd(this, adUnitId, new AdListener() {
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (deleteDialogBuilder != null) {
                            deleteDialogBuilder.create().show();
                        }
                    }

                    // Trace: the first failure raises the count to 1 and loads retry1, the second
                    // raises it to 2 and loads retry2, and the third clears interstitialAd and
                    // resets the count to 0 without loading again.
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Retry with the next ad unit, at most twice
                        if (interstitialRetryCount < 2) {
                            interstitialRetryCount++;
                            String nextAdUnitId = "";
                            if (interstitialRetryCount == 1) {
                                nextAdUnitId = getString(R.string.inter_setting_and_del_retry1);
                            } else if (interstitialRetryCount == 2) {
                                nextAdUnitId = getString(R.string.inter_setting_and_del_retry2);
                            } else {
                                return;
                            }
                            loadInterstitialAd(nextAdUnitId);
                            return;
                        }
                        interstitialAd = null;
                        interstitialRetryCount = 0;
                    }

                    // Stores the time an interstitial was opened; isFullDelTimeExpired reads this
                    // preference before any later load.
                    public void onAdOpened() {
                        super.onAdOpened();
                        CallRecorderPrefs.setFullDelShowTime(getContext(), System.currentTimeMillis());
                    }
                });
            }
        }
    }

    private void loadBannerAd(String adUnitId) {
        if (AppFlags.adsEnabled) {
            // The banner is created and handed this listener; it joins adContainer only after
            // onAdLoaded, through refreshBannerAd.
            bannerAdView = CallUtils.createMediumRectangleAd(getContext(), adUnitId, new AdListener() {
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (bannerAdView != null) {
                        bannerAdView.setVisibility(View.GONE);
                    }
                    // Retry with the next ad unit, at most twice
                    if (bannerRetryCount < 2) {
                        // The failed view is detached from its parent before the retry creates a
                        // replacement, so the container does not keep a stale view.
                        if (bannerAdView != null && bannerAdView.getParent() != null) {
                            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
                        }
                        bannerRetryCount++;
                        String nextAdUnitId = "";
                        if (bannerRetryCount == 1) {
                            nextAdUnitId = getString(R.string.banner_medium_player_retry1);
                        } else if (bannerRetryCount == 2) {
                            nextAdUnitId = getString(R.string.banner_medium_player_retry2);
                        } else {
                            return;
                        }
                        loadBannerAd(nextAdUnitId);
                        return;
                    }
                    // After both fallbacks fail the count resets to 0 and the banner stays hidden
                    // with no further load.
                    bannerRetryCount = 0;
                }

                // A successful load resets the retry count, makes the view visible and attaches it
                // to the container.
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (bannerAdView != null) {
                        bannerAdView.setVisibility(View.VISIBLE);
                    }
                    refreshBannerAd();
                }
            });
        }
    }

    private void refreshBannerAd() {
        // Delegates to MainActivity.attachAdView to place the current bannerAdView into
        // adContainer.
        MainActivity.attachAdView(adContainer, bannerAdView);
    }

    /**
     * Starts both ad chains with their primary unit ids, the banner before the interstitial.
     */
    private void loadAds() {
        new Thread(new Runnable() {
            public void run() {
                loadBannerAd(getString(R.string.banner_medium_player_retry0));
                loadInterstitialAd(getString(R.string.inter_setting_and_del_retry0));
            }
        }).run();
    }
}
