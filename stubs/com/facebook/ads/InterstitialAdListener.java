// Stand-in for Facebook Audience Network's InterstitialAdListener: there is no ad server here; see README.
package com.facebook.ads;

/** AdListener plus the full-screen callbacks, which this stand-in never calls. */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
