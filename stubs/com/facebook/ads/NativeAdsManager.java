// Stand-in for Facebook Audience Network's NativeAdsManager: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads a batch of native ads, which never come: loadAds answers Listener.onAdError(NO_FILL),
 * posted to the main thread; there are 0 unique ads and nextNativeAd is null.
 */
public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private volatile Listener listener;

    /**
     * All arguments are ignored; Facebook's manager requests numAdsRequested ads for the
     * placement.
     */
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    /** Setting null unhooks the listener: an answer still on its way then reaches nobody. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The listener set when the posted answer runs, if any, hears onAdError(NO_FILL). */
    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listener current = listener;
                if (current != null) {
                    current.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return 0;
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}
