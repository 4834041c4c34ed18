// Stand-in for Facebook Audience Network's InterstitialAd: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never loads: loadAd answers onError(this, AdError.NO_FILL), posted to the
 * main thread; isAdLoaded is always false and show does nothing.
 */
public class InterstitialAd implements Ad {

    private volatile InterstitialAdListener adListener;

    /**
     * Both arguments are ignored; Facebook's InterstitialAd uses the placement ID to ask for an
     * ad.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    /** The listener set when the posted answer runs, if any, hears onError(this, NO_FILL). */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = adListener;
                if (listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Shows nothing and answers false: there is never an ad to show. */
    public boolean show() {
        return false;
    }
}
