/*
 * Callbacks InterstitialAdManager sends when an interstitial fails to load or is closed.
 */
package com.lanlera.supersaver.ads;

public interface InterstitialListener {
    void onAdFailed();
    void onAdClosed();
}
