/*
 * Holds a single native ad from Facebook or AdMob for display elsewhere, reloading only when the
 * cached one is stale. loadNativeAd skips work while a load is running or while an ad loaded
 * within the last hour. Otherwise it picks Facebook when DeviceUtils reports a social app and
 * AdMob if not; a Facebook error falls back to AdMob. Callers read results through getFbAd or
 * getAdmobView, which return null until a load finishes, and bindNativeAd fills the fb_native
 * layout with a Facebook ad. isLoading and lastLoadTime are shared by both networks.
 */
package com.lanlera.supersaver.ads;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lanlera.supersaver.R;
import com.lanlera.supersaver.Logger;
import com.lanlera.supersaver.DeviceUtils;

public class NativeAdManager {
    private static NativeAdManager instance;
    protected NativeAd fbNativeAd;
    protected NativeExpressAdView admobNativeAd;
    private Context context;
    private String admobUnitId = "YOUR_ADMOB_NATIVE_UNIT_ID";
    private int adWidth;
    /**
     * Volatile so a write by one thread is visible to others reading it in the freshness checks.
     */
    protected volatile boolean isLoading = false;
    protected boolean admobLoaded = false;
    private long lastLoadTime;

    private NativeAdManager(Context context) {
        this.context = context;
        int w = context.getResources().getDisplayMetrics().widthPixels;
        // Ad width in dp is 85% of the screen width in pixels divided by density; for example,
        // 1080 px at density 3.0 gives 918 px, which is 306 dp.
        w = (int) (w * 8.5f / 10.0f);
        adWidth = (int) (w / context.getResources().getDisplayMetrics().density);
    }

    public static synchronized NativeAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdManager(context);
        }
        return instance;
    }

    private boolean isCacheFresh() {
        long diff = System.currentTimeMillis() - lastLoadTime;

        // Requiring diff > 0 treats a load time in the future as stale; a lastLoadTime of zero
        // makes diff huge, which is also stale.
        if (diff < DateUtils.HOUR_IN_MILLIS && diff > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasFreshFbAd() {
        // && binds tighter than ||, so this reads as: ad exists and (loaded and fresh, or any load
        // in progress). Because isLoading is shared, an AdMob load in progress also makes this
        // true while an old Facebook object remains.
        if (fbNativeAd != null && (fbNativeAd.isAdLoaded() && isCacheFresh() || isLoading)) {
            Logger.logError("NativeDialogAds", "no need loadFbNativeAd return");
            return true;
        }
        return false;
    }

    private boolean hasFreshAdmobAd() {
        if (admobNativeAd != null && (admobLoaded && isCacheFresh() || isLoading)) {
            Logger.logError("NativeAd", "loadAdmobNativeAd no need return");
            return true;
        }
        return false;
    }

    public void loadNativeAd() {
        // A fresh or loading ad from either network blocks a new load from both.
        if (hasFreshFbAd() || hasFreshAdmobAd()) {
            return;
        }

        if (DeviceUtils.hasSocialAppInstalled(context)) {
            loadFbNativeAd();
        } else {
            loadAdmobNativeAd();
        }
    }

    /**
     * Follows the same steps as AdLoadManager.inflateFbNative, but with the caller's Context and
     * container: inflate without attaching, fill the fields, add AdChoices at index 0, then
     * register adUnit last.
     */
    public void bindNativeAd(Context context, ViewGroup container, NativeAd nativeAdData) {
        View adHeaderView = LayoutInflater.from(context).inflate(R.layout.fb_native, container, false);

        container.addView(adHeaderView);

        LinearLayout adUnit = (LinearLayout) adHeaderView.findViewById(R.id.ad_unit);

// Add the AdChoices icon
        LinearLayout adChoicesContainer = (LinearLayout) adHeaderView.findViewById(R.id.adChoiceContainer);


        // Download and display the ad icon.
        ImageView nativeAdIcon = (ImageView) adUnit.findViewById(R.id.native_ad_icon);


        // Set the Text.
        TextView nativeAdTitle = (TextView) adUnit.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) adUnit.findViewById(R.id.native_ad_body);


        MediaView nativeAdMedia = (MediaView) adUnit.findViewById(R.id.native_ad_media);


        // Add adChoices icon
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAdData, true);
        adChoicesContainer.addView(adChoicesView,0);

        Button nativeAdCallToAction = (Button) adUnit.findViewById(R.id.native_ad_call_to_action);
        // Set the Text.
        nativeAdCallToAction.setText(nativeAdData.getAdCallToAction());

        nativeAdTitle.setText(nativeAdData.getAdTitle());

        // Set the Text.
        if (nativeAdData.getAdBody() != null) {
            nativeAdBody.setText(nativeAdData.getAdBody());
        }



        NativeAd.downloadAndDisplayImage(nativeAdData.getAdIcon(), nativeAdIcon);

        nativeAdMedia.setNativeAd(nativeAdData);
        nativeAdData.registerViewForInteraction(adUnit);
    }

    protected void loadFbNativeAd() {
        Logger.logError("NativeDialogAds", "loadFbNativeAd");

        // Set before the request so loadNativeAd calls made meanwhile see a load in progress.
        isLoading = true;

        fbNativeAd = new NativeAd(context, "YOUR_FB_NATIVE_DIALOG_PLACEMENT_ID");
        fbNativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                isLoading = false;
                // The failed ad is destroyed and cleared before falling back to AdMob, which sets
                // isLoading again.
                fbNativeAd.destroy();
                fbNativeAd = null;
                Logger.logError("NativeDialogAds", "onError loadFbNativeAd ");

                loadAdmobNativeAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logError("NativeDialogAds", "onAdLoaded loadFbNativeAd ");
                isLoading = false;
                lastLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A clicked ad is dropped, so getFbAd returns null and the next loadNativeAd
                // fetches a new one.
                fbNativeAd = null;
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        fbNativeAd.loadAd();
    }

    synchronized protected void loadAdmobNativeAd() {
        Logger.logError("NativeAd", "loadAdmobNativeAd");
        isLoading = true;
        // Cleared first so getAdmobView returns null while this request is pending.
        admobLoaded = false;

        try {


            admobNativeAd = new NativeExpressAdView(context);
            // Width comes from the constructor in dp; height is fixed at 300.
            admobNativeAd.setAdSize(new AdSize(adWidth, 300));
            admobNativeAd.setAdUnitId(getAdmobUnitId());
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

            admobNativeAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.logError("NativeAd", "loadAdmobNativeAd onAdFailedToLoad");
                    admobLoaded = false;
                    isLoading = false;
                    admobNativeAd.destroy();
                    admobNativeAd = null;
                }

                @Override
                public void onAdLoaded() {
                    Logger.logError("NativeAd", "loadAdmobNativeAd onAdLoaded");
                    lastLoadTime = System.currentTimeMillis();
                    admobLoaded = true;
                    isLoading = false;
                }
            });

            admobNativeAd.loadAd(adRequest);
        } catch (Exception ex) {
            // Any throw while building or requesting resets the flags and the reference, so later
            // loadNativeAd calls are not blocked.
            ex.printStackTrace();
            admobLoaded = false;
            isLoading = false;
            admobNativeAd = null;
        }
    }

    public NativeAd getFbAd() {
        if (fbNativeAd != null && fbNativeAd.isAdLoaded()) {
            return fbNativeAd;
        }
        return null;
    }

    public void clearFbAd() {
        // Only drops the reference; nothing here destroys the ad object.
        fbNativeAd = null;
    }

    public NativeExpressAdView getAdmobView() {
        return admobNativeAd != null && admobLoaded ? admobNativeAd : null;
    }

    public void clearAdmobAd() {
        admobNativeAd = null;
        admobLoaded = false;
    }

    public String getAdmobUnitId() {
        return admobUnitId;
    }
}
