/*
 * Stand-in for the Google Mobile Ads SDK's ad listener: there is no ad server here, so the ads
 * only ever call onAdFailedToLoad. Every callback is a no-op that subclasses may override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
