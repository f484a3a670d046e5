/*
 * Hosts the main screen: a tabbed ViewPager of call lists behind a splash overlay, plus the ad
 * loads, permission checks, upgrade prompt and exit dialog that run around it. onCreate builds the
 * tabs and watchers, posts openAppRunnable to start the open-app interstitial and the other ad
 * loads, and starts the splash timer. When the timer ends or the interstitial closes,
 * checkPermissions runs, and the upgrade prompt gets its turn only once all five permissions are
 * held. Each ad type retries through up to three unit ids from string resources, each with its own
 * retry counter. Back presses go first through ExitPromptHelper, then, unless its never-show box
 * was ticked, to a custom exit dialog whose Yes button re-enters onBackPressed to finish.
 */
package com.bradador.call_autocallrecorder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.banana.lib.ExitPromptHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.bradador.call_autocallrecorder.adapter.CallTabsAdapter;
import com.bradador.call_autocallrecorder.listener.HomeKeyWatcher;
import com.bradador.call_autocallrecorder.task.CacheRefreshTask;
import com.bradador.call_autocallrecorder.task.RecordingScanTask;
import com.bradador.call_autocallrecorder.utils.CallUtils;
import com.bradador.call_autocallrecorder.utils.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity {

    public static String updateViewEvent = "EVENT_UPDATE_VIEW";
    /**
     * Local broadcast action that recordingReceiver listens for; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    public static String reloadDataEvent = "EVENT_RELOAD_DATA";
    /**
     * Name of the preferences file whose "firstrun" boolean (default true) decides whether
     * onCreate starts the recording scan.
     */
    public static String firstTimePrefName="PREF_FIRST_TIME";

    /**
     * While this is 1, closing the setting interstitial opens SettingActivity and resets it to 0;
     * with any other value, closing the ad does nothing more.
     */
    public static int openSettingOnClose = 0;
    /**
     * Minimum splash time in milliseconds; startSplashTimer adds 4000 to it unless
     * AppFlags.proUnlocked, and hides the splash view once this much time has passed.
     */
    private static int splashDelay = 2000;
    /**
     * Index of the last selected tab, written by the page-change listener before
     * pageSelectedListener is notified.
     */
    public static int currentPage;

    /**
     * Set by the exit dialog's Yes button so the delayed onBackPressed call finishes the activity
     * instead of prompting again; that call resets it.
     */
    private boolean exitConfirmed = false;

    private final static AdRequest adRequest = new AdRequest.Builder()
            .build();
    /**
     * onResume sets this and onPause clears it through the static helpers, so the value is shared
     * by every instance of this activity.
     */
    private static boolean activityResumed;
    /**
     * Preferences file and key where the exit dialog's never-show checkbox state is written and
     * onBackPressed reads it.
     */
    private final String exitPrefName = "EXIT_APP_PREF_"+"call_recorder";
    private final String exitSelectionKey = "EXIT_APP_SEL_"+"call_recorder";

    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    private HomeKeyWatcher homeKeyWatcher;
    private CallTabsAdapter pagerAdapter;
    private View splashView;
    private AdView bannerAd;
    /**
     * One loaded exit-dialog rectangle outlives a single dialog; attachAdView moves it into each
     * new dialog, and onDestroy destroys it with the activity.
     */
    private AdView exitBannerAd;
    private InterstitialAd openAppAd;

    private Context appContext;
    private SharedPreferences firstRunPrefs;
    private Dialog exitDialog;
    private CountDownTimer splashTimer;
    /**
     * The only value carried across recreation, through onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private int currentColor = 0xFF666666;


    /**
     * When true, showOpenAppAdOrContinue skips the open-app interstitial even if it has loaded,
     * and goes straight to checkPermissions.
     */
    public volatile boolean interstitialBlocked = false;

    private int bannerRetryCount = 0;
    private int settingsRetryCount = 0;
    private int exitBannerRetryCount = 0;
    private int splashRetryCount = 0;
    private int openAppRetryCount = 0;
    /**
     * Set only when showOpenAppAdOrContinue shows the open-app interstitial, so that ad's
     * onAdClosed resumes the startup flow for that showing only.
     */
    private volatile boolean adShowing = false;
    /**
     * Counts failed loads in the setting-ad chain: 0 before any failure, and 1 and 2 select the
     * retry1 and retry2 unit ids.
     */
    int settingRetryCount = 0;

    /**
     * Posted with zero delay at the end of onCreate. It starts the open-app chain with the retry0
     * unit id, then starts the banner, exit, gift and setting ads.
     */
    private Runnable openAppRunnable = new Runnable() {
        @Override
        public void run() {
            loadOpenAppAd(getString(R.string.inter_open_app_retry0));
            loadAds();
        }
    };

    /**
     * Moves an already-created AdView into parent and makes parent visible. If the ad still sits
     * in another container, that whole container is emptied first, because a view can have only
     * one parent. A null ad leaves parent untouched, and any exception is swallowed, so a failure
     * here stays silent.
     */
    public static void attachAdView(ViewGroup parent, AdView adToShow) {
        try{
            if (adToShow != null) {
                if (adToShow.getParent() != null) {
                    ((ViewGroup) adToShow.getParent()).removeAllViews();
                }
                parent.setVisibility(View.VISIBLE);
                parent.removeAllViews();
                parent.addView(adToShow);
            }
        }catch (Exception e){
        }
    }

    /**
     * Hook run on every onResume; only one listener is held, and setting a new one replaces the
     * old.
     */
    public interface ResumeListener {
        void onResumed();
    }
    ResumeListener resumeListener;

    /**
     * Single callback fired after currentPage changes on a tab switch; a new listener replaces the
     * previous one.
     */
    public interface PageSelectedListener{
        void onPageChanged();
    }
    PageSelectedListener pageSelectedListener;

    public void setPageSelectedListener(PageSelectedListener listener){
        this.pageSelectedListener=listener;
    }

    public void setResumeListener(ResumeListener listener) {
        this.resumeListener = listener;
    }

    /**
     * Returns the activity itself; the ad listeners use it as the Context for starting
     * SettingActivity and for saving show times.
     */
    public Context getActivityContext(){
        return this;
    }


    /**
     * Stops the splash timer and the home-key watcher started in onCreate. super.finish has already
     * run, and the catch only logs a watcher that fails to stop.
     */
    @Override
    public void finish() {
        super.finish();
        if (splashTimer != null) splashTimer.cancel();
        try{
            homeKeyWatcher.stopWatching();
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Loads the interstitial tied to settings. It does nothing unless ads are enabled and
     * CallRecorderPrefs.isAllowRecord returns true. Example: retry0 fails, the count becomes 1 and
     * retry1 is tried; that fails, the count becomes 2 and retry2 is tried; that fails with the
     * count already 2, so settingAd is set to null and the count goes back to 0, and the next
     * chain starts fresh.
     */
    private void loadSettingAd(final String adUnitId) {
        if(!AppFlags.adsEnabled)return;
        if(!CallRecorderPrefs.isAllowRecord(this))return;
        settingAd = CallUtils.loadInterstitialAd(this, adUnitId,
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        // Show Setting activity when the ad is closed
                        if(openSettingOnClose==1){
                            try {
                                Context context = getActivityContext();
                                if (context != null) {
                                    Intent intent = new Intent(context, SettingActivity.class);
                                    MainActivity.this.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reset so that later closings of this ad don't reopen settings.
                            openSettingOnClose=0;
                        }
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (settingRetryCount < 2) {
                            settingRetryCount++;
                            if (settingRetryCount == 1) {
                                loadSettingAd(getString(R.string.inter_setting_and_del_retry1));
                            }
                            else if (settingRetryCount == 2) {
                                loadSettingAd(getString(R.string.inter_setting_and_del_retry2));
                            }
                        }
                        else {
                            // All retries exhausted
                            settingAd = null;
                            settingRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        // Stores the showing time in CallRecorderPrefs through setFullDelShowTime.
                        super.onAdOpened();
                        // Set the time of last delete ads show time.
                        CallRecorderPrefs.setFullDelShowTime(
                                MainActivity.this.getActivityContext(),
                                System.currentTimeMillis());
                    }
                });
    }

    /**
     * Writes whether the upgrade prompt should keep appearing. The count is read and written back
     * unchanged, so only the continue flag changes; showProPromptIfDue is the method that
     * increments the count.
     */
    private void saveContinueShowDialog(boolean continueShow) {
        SharedPreferences preferences = getSharedPreferences("PREF_PRO_VERSION", MODE_PRIVATE);
        int count = preferences.getInt("PREF_PRO_COUNT_VALUE", 1);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", continueShow);
        editor.putInt("PREF_PRO_COUNT_VALUE", count);
        editor.apply();
    }

    /**
     * Returns activityResumed, which onResume sets and onPause clears; the splash timer uses it to show
     * a ready ad only while the activity is resumed.
     */
    public static boolean isActivityResumed() {
        return activityResumed;
    }

    public static void markResumed() {
        activityResumed = true;
    }

    /**
     * Creates the bottom banner through CallUtils.createBannerAd. The listener reads the bannerAd
     * field, so after a retry it refers to the newest banner. A failure hides and detaches the
     * current banner and tries retry1, then retry2. A third failure only resets the counter and
     * leaves the hidden banner in bannerAd.
     */
    private void loadBannerAd(final String adUnitId) {
        if (!AppFlags.adsEnabled) return;
        bannerAd = CallUtils.createBannerAd(getActivityContext(), adUnitId, new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (bannerAd != null) bannerAd.setVisibility(View.GONE);
                if (bannerRetryCount < 2) {
                    if (bannerAd != null && bannerAd.getParent() != null) {
                        ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.ads_id_banner_admod_retry1));
                    }
                    else if (bannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.ads_id_banner_admod_retry2));
                    }
                }
                else {
                    // All retries exhausted
                    bannerRetryCount = 0;
                }
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Resetting here lets a later failure start its retries from retry1 again.
                bannerRetryCount = 0;
                if (bannerAd != null) bannerAd.setVisibility(View.VISIBLE);
                // Only a successful load places the banner into adContainer, through
                // attachAdView.
                addBannerToContainer();
            }
        });
        adView = bannerAd;
    }

    public static void markPaused() {
        activityResumed = false;
    }

    /**
     * Uses the same three-id retry chain as loadBannerAd, for the medium-rectangle ad in the exit
     * dialog. Loading never places it anywhere; showExitDialog attaches whatever exitBannerAd
     * holds when the dialog opens.
     */
    private void loadExitBannerAd(final String adUnitId) {
        if(!AppFlags.adsEnabled)return;
        exitBannerAd = CallUtils.createMediumRectangleAd(getActivityContext(), adUnitId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if(exitBannerAd!=null) {
                            exitBannerAd.setVisibility(View.GONE);
                        }
                        if (exitBannerRetryCount < 2) {
                            if(exitBannerAd != null && exitBannerAd.getParent() != null) {
                                ((ViewGroup)exitBannerAd.getParent()).removeView(exitBannerAd);
                            }
                            exitBannerRetryCount++;
                            if (exitBannerRetryCount == 1) {
                                loadExitBannerAd(getString(R.string.banner_exit_dialog_retry1));
                            }
                            else if (exitBannerRetryCount == 2) {
                                loadExitBannerAd(getString(R.string.banner_exit_dialog_retry2));
                            }
                        }
                        else {
                            // All retries exhausted
                            exitBannerRetryCount = 0;
                        }
                    }
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        exitBannerRetryCount = 0; // Reset on success
                        if(exitBannerAd!=null) {
                            exitBannerAd.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Loads the interstitial shown over the splash. It is skipped unless ads are enabled and
     * CallRecorderPrefs.isOpaTimeExpired returns true; the time checked there is written in
     * onAdOpened below. When skipped, openAppAd stays null, which the splash timer treats as
     * nothing to wait for.
     */
    private void loadOpenAppAd(final String adUnitId) {
        if(!AppFlags.adsEnabled)return;
        if (!CallRecorderPrefs.isOpaTimeExpired(this)) return;

        openAppAd = CallUtils.loadInterstitialAd(this, adUnitId,
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Only the showing started by showOpenAppAdOrContinue continues startup:
                        // hide the progress overlay and move on to permissions.
                        if (adShowing) {
                            adShowing = false;
                            progressLayout.setVisibility(View.GONE);
                            checkPermissions();
                        }
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // retry0 came from openAppRunnable; the first and second failures try
                        // retry1 and retry2.
                        if (openAppRetryCount < 2) {
                            openAppRetryCount++;
                            if (openAppRetryCount == 1) {
                                loadOpenAppAd(getString(R.string.inter_open_app_retry1));
                            }
                            else if (openAppRetryCount == 2) {
                                loadOpenAppAd(getString(R.string.inter_open_app_retry2));
                            }
                        }
                        else {
                            // Nulling the ad after the third failure makes the splash timer's next
                            // tick stop waiting and continue without an ad.
                            openAppAd = null;
                            openAppRetryCount = 0;
                        }
                    }
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Set the time of last app opening ads show time.
                        CallRecorderPrefs.setOpaShowTime(
                                MainActivity.this.getActivityContext(),
                                System.currentTimeMillis());
                    }
                });
    }

    public InterstitialAd settingAd;

    /**
     * Starts the banner, exit-dialog, gift and setting ad loads, each from its retry0 unit id. The
     * gift ad has a single id and no adsEnabled check of its own, so this guard covers it.
     */
    private void loadAds() {
        if (!AppFlags.adsEnabled) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String bannerId = getString(R.string.ads_id_banner_admod_retry0);
                loadBannerAd(bannerId);

                String exitBannerId = getString(R.string.banner_exit_dialog_retry0);
                loadExitBannerAd(exitBannerId);

                loadGiftAd();

                String settingId = getString(R.string.inter_setting_and_del_retry0);
                loadSettingAd(settingId);
            }
        }).run();
    }

    private void addBannerToContainer() {
        attachAdView(adContainer, bannerAd);
    }

    /**
     * Shows the splash and progress overlay, then checks every 100 ms. Example without
     * proUnlocked: the total is 2000 + 4000 = 6000 ms. The splash view hides once 2000 ms have
     * passed, and the progress overlay stays until showOpenAppAdOrContinue runs, either early on a
     * qualifying tick or at 6000 ms in onFinish. With proUnlocked the total is only 2000 ms, so
     * the splash stays up to the end.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        // Pro builds wait only splashDelay; others give the open-app ad 4 more seconds
        final long startTime = splashDelay + (AppFlags.proUnlocked ? 0 : 4000);

        splashTimer = new CountDownTimer(startTime, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stop waiting when there is no open-app ad, or it is ready while the activity is resumed
                if (openAppAd == null || (openAppAd.isLoaded() && isActivityResumed())) {
                    // Cancel first so that onFinish cannot call showOpenAppAdOrContinue a second
                    // time.
                    splashTimer.cancel();
                    showOpenAppAdOrContinue();
                } else {
                    // startTime - millisUntilFinished is the elapsed time; for example 6000 - 3900
                    // = 2100, which is at least 2000, so the splash hides.
                    if ((startTime - millisUntilFinished) >= splashDelay) {
                        splashView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                showOpenAppAdOrContinue();
            }
        };
        splashTimer.start();
    }

    /**
     * Ends the splash phase. If the interstitial is loaded and not blocked, it shows the ad and
     * leaves checkPermissions and hiding the progress overlay to the ad's onAdClosed. Otherwise it
     * does both at once. The splash view hides in both cases.
     */
    private void showOpenAppAdOrContinue() {
        if (!interstitialBlocked && openAppAd != null && openAppAd.isLoaded()) {
            adShowing = true;
            openAppAd.show(); // already on UI thread
        } else {
            checkPermissions();
            progressLayout.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    FrameLayout progressLayout;
    private boolean giftAdLoading = true;

    public InterstitialAd giftAd;

    /**
     * Loads the gift interstitial from its single unit id, with no retry chain. giftAdLoading and
     * invalidateOptionsMenu let the options menu reflect the loading state. The flag turns false
     * only on a successful load, so a failed load leaves it true.
     */
    private void loadGiftAd() {
        giftAdLoading = true;
        invalidateOptionsMenu();
        giftAd = new InterstitialAd(MainActivity.this);
        giftAd.setAdUnitId(getString(R.string.inter_gift));
        giftAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Load one more ad when gift ad
                // closed.
                loadGiftAd();
            }

            @Override
            public void onAdLoaded() {
                // Ad loaded, refresh the options menu
                giftAdLoading = false;
                invalidateOptionsMenu();
                super.onAdLoaded();
            }
        });
        giftAd.loadAd(new AdRequest.Builder().build());
    }

    LinearLayout adContainer=null;

    /**
     * Builds the tab pager and the watchers, starts background refresh work, and ends by starting
     * the ad flow and the splash.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        this.appContext=this;

        try{
            // Wrapped so that a failed ads initialisation only logs and the screen is still built.
            MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
        }
        catch (Exception e){e.printStackTrace();}

        // Refreshes the cached data on every creation; the same task runs again on each
        // reloadDataEvent broadcast.
        CacheRefreshTask cacheRefreshTask = new CacheRefreshTask(this);
        cacheRefreshTask.execute();

        firstRunPrefs = getSharedPreferences(firstTimePrefName, MODE_PRIVATE);
        boolean firstRun = firstRunPrefs.getBoolean("firstrun", true);
        // The recording scan runs only when the firstrun flag is true and AppFlags.proUnlocked is
        // set.
        if(firstRun && AppFlags.proUnlocked){
            RecordingScanTask recordScanTask = new RecordingScanTask(appContext, CallRecorderPrefs.getSavePath(appContext));
            recordScanTask.execute();
        }

        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new CallTabsAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        splashView = findViewById(R.id.rl_splash);
        progressLayout = findViewById(R.id.progress_loading);

        adContainer= findViewById(R.id.ll_ads);

        // Keeps up to four pages on each side of the current one alive, so switching tabs doesn't
        // recreate them.
        pager.setOffscreenPageLimit(4);

        // Converts 4 dp to pixels for the current screen; at density 2.0 the margin is 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabStrip.setViewPager(pager);

        tabStrip.setDividerPadding(0);
        tabStrip.setDividerColor(Color.parseColor("#fe5722"));
        tabStrip.setIndicatorColor(Color.parseColor("#fe5722"));
        tabStrip.setIndicatorHeight(8);
        tabStrip.setUnderlineColor(Color.TRANSPARENT);

        // Only onPageSelected acts: it records the index, then notifies pageSelectedListener if
        // one is set.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage =position;
                if(pageSelectedListener!=null) {
                    pageSelectedListener.onPageChanged();
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Home and Recent Apps presses get the same handling: toggle the soft keyboard, finish the
        // other activities through their static getInstance, and finish this one. Each finish has
        // its own try, so an exception from one doesn't skip the others.
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyCallback() {
            @Override
            public void onHomeKeyPressed() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                try {
                    SettingActivity.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    FilePlayActivity.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    IgnoreCallActivity.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    EditPassCodeActivity.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
            @Override
            public void onRecentAppsPressed() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                try {
                    SettingActivity.getInstance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    FilePlayActivity.getInstance().finish();
                } catch (Exception e) {
                }
                try {
                    IgnoreCallActivity.getInstance().finish();
                } catch (Exception e) {
                }
                try {
                    EditPassCodeActivity.getInstance().finish();
                } catch (Exception e) {
                }
                finish();
            }
        });
        // A failed start is only logged; finish later calls stopWatching under its own catch.
        try {
            homeKeyWatcher.startWatching();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            NotificationHelper.cancelNotification(this,false);
        }
        catch (Exception e){e.printStackTrace();}

        LocalBroadcastManager.getInstance(this).registerReceiver(
                recordingReceiver, new IntentFilter(reloadDataEvent)
        );

        // Posting rather than calling directly runs the ad loads only after onCreate returns, by
        // which time startSplashTimer below has created and started splashTimer.
        Handler handler = new Handler();
        handler.postDelayed(openAppRunnable, 0);

        startSplashTimer();
    }

    /**
     * Starts a new cache refresh each time a component sends reloadDataEvent through
     * LocalBroadcastManager.
     */
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CacheRefreshTask cacheRefreshTask = new CacheRefreshTask(context);
            cacheRefreshTask.execute();
        }
    };
    boolean exitAdShown=false;
    /**
     * Exit happens in two passes. On the first pass ExitPromptHelper gets the first chance; if it
     * reports it showed something, exitAdShown is set and nothing else happens. Otherwise, once the
     * dialog's never-show box was ticked, the framework handles Back at once; else the custom
     * exit dialog opens, and its Yes button sets exitConfirmed and calls this method again 150 ms
     * later. That second pass clears the flag and lets the framework handle Back.
     */
    @Override
    public void onBackPressed() {
        if (exitConfirmed) {
            exitConfirmed = false;
            super.onBackPressed();
            return;
        }
        final boolean adShown=ExitPromptHelper.show(this, 2,
                "developer@mail.example",
                getString(R.string.app_name));
        if(adShown){
            exitAdShown=true;
        }
        else{
            final SharedPreferences settings = getSharedPreferences(exitPrefName, MODE_PRIVATE);
            if (settings.getBoolean(exitSelectionKey, false)) super.onBackPressed();
            else showExitDialog();
        }
    }

    /**
     * Request code linking requestAppPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQ_ID = 123;

    /**
     * Sets the static resume flag so the splash timer's next tick can show a loaded ad. Then it
     * resumes adView if present and notifies resumeListener.
     */
    @Override
    public void onResume() {
        markResumed();
        if (adView != null) {
            adView.resume();
        }
        if (resumeListener != null) {
            resumeListener.onResumed();
        }
        super.onResume();
    }
    AdView adView;
    @Override
    public void onDestroy() {
        if (null != adView) {
            adView.destroy();
        }
        if (null != exitBannerAd) {
            exitBannerAd.destroy();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
        }
        catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Clearing the flag stops the tick check from showing the ad while the activity is in the
        // background; onFinish still calls showOpenAppAdOrContinue when the timer runs out.
        markPaused();
        try {
            if (adView != null) {
                adView.pause();
            }
        }
        catch (Exception e){e.printStackTrace();}

        super.onPause();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQ_ID: {
                // Initialize default permission->result map for case of empty grantResults
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.some_permission_denied, Toast.LENGTH_SHORT).show();

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                            || !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                            || !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                            || !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        CallUtils.showPermissionDialog(this);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the value that onSaveInstanceState wrote under the same key.
        currentColor = savedInstanceState.getInt("currentColor");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentColor", currentColor);
    }

    /**
     * The check runs only on API 23 and later. If any of the five permissions is missing, it
     * requests them and returns, so the upgrade prompt is reached only with all permissions held
     * or on older versions. The permission result handler doesn't call back into this method.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                ))) {
            requestAppPermissions();
            return;
        }

        showProPromptIfDue();
    }

    /**
     * Builds a new exit dialog on each call. The checkbox writes its state under exitSelectionKey
     * on every change, not when Yes is pressed. No only dismisses; Yes dismisses, marks the exit
     * as confirmed and schedules the second onBackPressed.
     */
    private void showExitDialog() {

        exitDialog = new Dialog(MainActivity.this);

        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        exitDialog.setContentView(R.layout.dialog_exit_app_2);

        LinearLayout exitBannerAdLayout=exitDialog.findViewById(R.id.ll_ads_container_exit);
        attachAdView(exitBannerAdLayout, exitBannerAd);

        CheckBox neverShowCheckBox = (CheckBox) exitDialog.findViewById(R.id.cb_never_show_again);
        neverShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences(exitPrefName,MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(exitSelectionKey, isChecked);
                editor.apply();
            }
        });

        TextView btnYes = (TextView) exitDialog.findViewById(R.id.btn_yes);
        TextView btnNo = (TextView) exitDialog.findViewById(R.id.btn_no);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitConfirmed = true;

                exitAfterDelay();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
    }

    /**
     * Calls onBackPressed again after 150 ms on the thread that created the Handler; with
     * exitConfirmed set, that call goes straight to the framework's Back handling.
     */
    private void exitAfterDelay() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        }, 150);
    }

    /**
     * Reads PREF_PRO_COUNT_VALUE (default 1), shows the upgrade dialog when the count matches the
     * schedule, then increments and saves the count whether or not the dialog appeared. Example:
     * count 4 shows, 5 to 8 don't, 9 gives (9-4)%5 = 0 and shows, and 14 is next. It returns early
     * if AppFlags.proUnlocked is set or if a button has stored false for continuing.
     */
    private void showProPromptIfDue(){
        if (AppFlags.proUnlocked) return;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String packageName = info.packageName;
            // Any other package name ends the method without touching the count.
            if (!packageName.equals("com.bradador.call_autocallrecorder")) {
                return;
            }
            SharedPreferences preferences = getSharedPreferences("PREF_PRO_VERSION", MODE_PRIVATE);
            boolean showDialog = true;
            try {
                showDialog = preferences.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception e) {
                showDialog = true;
            }
            if (!showDialog) return;
            int count = 1;
            try {
                count = preferences.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception e) {
                count = 1;
            }
            // Prompt on the 4th call, then every 5th after that
            if (count == 4 || (count > 4 && (count - 4) % 5 == 0)) {
                showBuyProDialog();
            }
            count++;
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", count);
            editor.apply();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Yes and No both stop future prompts by storing false; Later stores true, so the count
     * schedule continues. Dismissing the dialog without pressing a button stores nothing, which
     * also leaves prompting on.
     */
    private void showBuyProDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_buy_pro);
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveContinueShowDialog(false);
                    openProStore();
                }
            });
            builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveContinueShowDialog(true);
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveContinueShowDialog(false);
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Opens the pro package's store listing through the market scheme, and falls back to the web
     * listing when no activity handles that scheme.
     */
    private void openProStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradador.call_autocallrecorder.pro")));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bradador.call_autocallrecorder.pro")));
        }
    }

    /**
     * Requests all five permissions together, including any already granted, unless every one is
     * already granted. The answer arrives in onRequestPermissionsResult under PERMISSION_REQ_ID.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppPermissions() {
        int phoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int audioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int contactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
        int callPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);

        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED
                && audioPermission == PackageManager.PERMISSION_GRANTED
                && storagePermission == PackageManager.PERMISSION_GRANTED
                && contactPermission == PackageManager.PERMISSION_GRANTED
                && callPhonePermission == PackageManager.PERMISSION_GRANTED
                ) {
            return;
        }
        requestPermissions(new String[] {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CALL_PHONE
                },
                PERMISSION_REQ_ID
        );
    }
}
