/*
 * Stand-in for the Google Mobile Ads SDK's banner view: there is no ad server here, so every load
 * reports no fill (onAdFailedToLoad(3), posted to the main looper) and the view stays empty. It is
 * a real View so layouts can hold it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.function.Supplier;

public class AdView extends View {
    static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        postNoFill(() -> adListener);
    }

    /**
     * Posts the no-fill answer to the main looper; the listener is read when it runs, so one set
     * after loadAd still hears it.
     */
    static void postNoFill(final Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
