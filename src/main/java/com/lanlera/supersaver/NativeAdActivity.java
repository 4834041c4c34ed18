package com.lanlera.supersaver;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lanlera.supersaver.ads.NativeAdManager;

public class NativeAdActivity extends BaseActivity {

    private NativeAdManager adManager2;

    private NativeAd nativeAd;
    private NativeExpressAdView expressAdView;

    /**
     * Shows at most one cached ad, preferring the Facebook one; if neither is ready, nothing
     * happens. The manager's copy is cleared so the ad is not shown twice. This activity then owns
     * the ad and destroys it in onDestroy.
     */
    public void showNativeAd(ViewGroup container) {
        if (adManager2.getFbAd() != null ) {
            nativeAd = adManager2.getFbAd();
            adManager2.bindNativeAd(this, container, nativeAd);
            adManager2.clearFbAd();
        } else if (adManager2.getAdmobView() != null) {
            expressAdView = adManager2.getAdmobView();
            container.addView(expressAdView);
            adManager2.clearAdmobAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // adManager2 must be set before loadNativeAd. Load errors are only logged.
        adManager2 = NativeAdManager.getInstance(appContext);
        loadNativeAd();
    }

    public void loadNativeAd() {
        try {
            adManager2.loadNativeAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
