// Stand-in for Facebook Audience Network's AdListener: there is no ad server here; see README.
package com.facebook.ads;

/** Callbacks of an ad load. In this stand-in only onError is ever called, with AdError.NO_FILL. */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
