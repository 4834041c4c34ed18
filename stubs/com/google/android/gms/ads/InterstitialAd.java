// Stand-in for Google Mobile Ads' InterstitialAd: there is no ad server here; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never loads. loadAd answers "no fill" (onAdFailedToLoad with code 3),
 * posted to the main thread; isLoading is true until that answer runs, isLoaded is always false
 * and show does nothing.
 */
public final class InterstitialAd {

    private volatile AdListener adListener;
    private volatile boolean loading;

    /**
     * The context is ignored here; Google's InterstitialAd uses it to load and show the ad.
     */
    public InterstitialAd(Context context) {
    }

    /** Accepted and ignored: there is no ad unit to ask. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** The listener set when the posted answer runs, if any, hears onAdFailedToLoad(3). */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Does nothing: there is never an ad to show. */
    public void show() {
    }
}
