/*
 * Shows a banner-sized ad in a container the caller supplies. The AdLoadManager path is tried
 * first only when DeviceUtils reports a social app installed; otherwise, or when that path reports
 * failure, an AdMob express ad is loaded instead. loadState keeps that fallback to a single
 * attempt. Subclasses supply the placement name and ad unit id.
 */
package com.lanlera.supersaver;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lanlera.supersaver.ads.AdLoadManager;

public abstract class BannerAdActivity extends BaseActivity implements AdLoadManager.LoadListener {

    /**
     * 0 while the AdLoadManager path is the one in use, 1 once AdMob has been tried. onFailed
     * falls back only from 0, so an AdMob failure, which also calls onFailed, does not start
     * another AdMob load.
     */
    private int loadState = 0;
    private AdLoadManager bannerLoader;
    private NativeExpressAdView adView;
    private ViewGroup adContainer;

    private void loadAdmobBanner() {
        loadState = 1;
        final LinearLayout adLayout = new LinearLayout(appContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (320 * getResources().getDisplayMetrics().density));
        adLayout.setLayoutParams(layoutParams);

        adView = new NativeExpressAdView(appContext);
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 320));
        adView.setAdUnitId(getAdUnitId());
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.logError("NativeAd", "loadAdmobNativeAd onAdFailedToLoad");
                onFailed();
            }
            @Override
            public void onAdLoaded() {
                Logger.logError("NativeAd", "loadAdmobNativeAd onAdLoaded");
                onLoaded();
                // The layout is attached only after a successful load, and only if the activity
                // has not been destroyed meanwhile.
                if (active) adContainer.addView(adLayout);
            }
        });
        adView.loadAd(adRequest);
        adLayout.addView(adView);
    }

    public void showBanner(ViewGroup container) {
        adContainer = container;
        if (DeviceUtils.hasSocialAppInstalled(appContext)) {
            // This activity is passed as the LoadListener, so the loader's failure arrives in
            // onFailed and triggers the AdMob fallback.
            bannerLoader = new AdLoadManager(this, container, this, getPlacementName());
            bannerLoader.loadAds();
            loadState = 0;
        } else {
            loadAdmobBanner();
        }
    }

    public abstract String getPlacementName();
    public abstract String getAdUnitId();

    @Override
    public void onLoaded() {

    }

    @Override
    public void onFailed() {
        if (loadState == 0) loadAdmobBanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops the loader from calling back into a destroyed activity.
        if (bannerLoader != null) {
            bannerLoader.detachListener();
            bannerLoader = null;
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
