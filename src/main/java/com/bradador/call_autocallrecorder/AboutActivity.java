package com.bradador.call_autocallrecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.banana.lib.PromoDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AboutActivity extends Activity {

	private Context context;
	private TextView projectNameView;
	private TextView versionView;
	private RatingBar ratingBar;
	AdView adView;
	private InterstitialAd interstitialAd;
	private String packageName = "";


	/**
	 * Returns "" on any lookup failure so callers can concatenate the result without a null check.
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Log.v throws on a null message. An exception without a message would escape this
			// catch.
			Log.v("log", e.getMessage());
			return "";
		}
	}



	/**
	 * The banner stays GONE until an ad actually loads, so a failed load leaves no empty space in
	 * the layout.
	 */
	private void loadAds() {

		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});


		AdRequest adRequest    = new AdRequest.Builder().build();
		adView.loadAd(adRequest);



		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(this.getString(R.string.call_recorder_about_full));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		// The listener is attached after loadAd. A load that completes before this line would miss
		// the show() call.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Shows the interstitial as soon as it loads, without waiting for any user action.
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
		});


	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it. Otherwise the window rejects the feature.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bar_activity);
		context = this;

		packageName = getApplicationContext().getPackageName();



		final ImageView img_bar_gift = (ImageView) findViewById(R.id.img_bar_gift);
		// Pro users do not see the gift icon, but its click listener is still attached.
		if (AppFlags.proUnlocked)
			img_bar_gift.setVisibility(View.GONE);

		img_bar_gift.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PromoDialog.show(context);
			}
		});

		ImageView img_bar_settings = (ImageView) findViewById(R.id.img_bar_settings);


		img_bar_settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The settings icon in this bar acts as a back button.
				onBackPressed();
			}
		});

		projectNameView = (TextView) findViewById(R.id.project_name);
		projectNameView.setText(getResources().getString(R.string.app_name));
		versionView = (TextView) findViewById(R.id.version);
		versionView.setText(getResources().getString(R.string.common_str_version) + " " + getAppVersion(this));




		TextView tv_new_app = (TextView) findViewById(R.id.app_website);
		String str_new_app = getString(R.string.about_new_app);
		SpannableString content = new SpannableString(str_new_app);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
		content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);
		tv_new_app.setText(content);
		tv_new_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
				}

			}
		});



		TextView btn_privacy_policy = (TextView) findViewById(R.id.btn_privacy_policy);
		btn_privacy_policy.setText(getString(R.string.privacy_policy_text));
		btn_privacy_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {

					Uri uri = Uri.parse("https://sites.google.com/view/sampledev/accueil");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Without a browser, the tap is silently ignored instead of throwing
					// ActivityNotFoundException.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});




		TextView copyrights_one = (TextView) findViewById(R.id.copyrights_one);
		copyrights_one.setText(getResources().getString(R.string.app_name) + ", " + getResources().getString(R.string.app_copyright));
		TextView copyrights_two = (TextView) findViewById(R.id.copyrights_two);
		copyrights_two.setText(getResources().getString(R.string.app_copyright_year));

		ratingBar = (RatingBar) findViewById(R.id.rating_5_stars);
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				// Only a full five-star rating, which is above 4, opens the store listing. Lower
				// ratings do nothing.
				if (rating > 4) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					} catch (android.content.ActivityNotFoundException anfe) {
						// This fallback startActivity is not guarded. It throws if no browser is
						// present either.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
					}
				}

			}
		});

		try {
			// Ad setup errors are caught so the About screen still opens when ads fail.
			if (AppFlags.adsEnabled)
				loadAds();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy()
	{
    /* Ads	*/
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the search key so it cannot open system search over this screen.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				//do nothing on search clicked.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPause()
	{
	  	/* Ads	*/
		try{
			if (adView != null)
				adView.pause();

		}catch(Exception e){
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
	  	/* Ads */
		if (adView != null)
			adView.resume();

		super.onResume();
	}


}
