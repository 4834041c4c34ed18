// Stand-in for Google Mobile Ads' AdListener: there is no ad server here; see README.
package com.google.android.gms.ads;

/**
 * Callbacks of a Google Mobile Ads load. In this stand-in only onAdFailedToLoad is ever called,
 * always with the no-fill code 3, because no ad is ever served.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
