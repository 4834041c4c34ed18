/*
 * Places a preloaded native ad into a container. The singleton NativeAdManager preloads on
 * onCreate, and showNativeAd prefers a Facebook ad over an AdMob express view. It clears whichever
 * ad it takes from the manager so no other screen shows it too. The activity keeps the ad it took
 * and destroys it in onDestroy.
 */
package com.lanlera.supersaver;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lanlera.supersaver.ads.NativeAdManager;

public class NativeAdActivity extends BaseActivity {

    private NativeAdManager nativeAdManager;

    private NativeAd nativeAd;
    private NativeExpressAdView expressAdView;

    /**
     * Does nothing when neither ad is ready.
     */
    public void showNativeAd(ViewGroup container) {
        if (nativeAdManager.getFbAd() != null ) {
            nativeAd = nativeAdManager.getFbAd();
            nativeAdManager.bindNativeAd(this, container, nativeAd);
            nativeAdManager.clearFbAd();
        } else if (nativeAdManager.getAdmobView() != null) {
            expressAdView = nativeAdManager.getAdmobView();
            container.addView(expressAdView);
            nativeAdManager.clearAdmobAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // nativeAdManager must be set before loadNativeAd. Load errors are only logged.
        nativeAdManager = NativeAdManager.getInstance(appContext);
        loadNativeAd();
    }

    public void loadNativeAd() {
        try {
            nativeAdManager.loadNativeAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only ads this activity took from the manager are destroyed here; any ad still held by
        // the manager is left alone.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (expressAdView != null) {
            expressAdView.destroy();
            expressAdView = null;
        }
    }
}
