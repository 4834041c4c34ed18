/*
 * Keeps one process-wide interstitial, loaded from either Facebook or AdMob, and limits how often
 * it is shown. showAd only loads, and only when more than a day has passed since the show time
 * stored in AppPrefs and nothing is loaded yet. It then picks AdMob half the time at random,
 * otherwise Facebook if DeviceUtils reports a social app and AdMob if not. A Facebook load error
 * falls back to AdMob. showIfLoaded displays whichever ad is ready, Facebook first, records the
 * show time and drops the reference. The InterstitialListener stored by showAd receives failure
 * and close events from both networks.
 */
package com.lanlera.supersaver.ads;

import android.content.Context;
import android.text.format.DateUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.lanlera.supersaver.Logger;
import com.lanlera.supersaver.AppPrefs;
import com.lanlera.supersaver.DeviceUtils;

import java.util.Random;

public class InterstitialAdManager {
    /**
     * Created lazily by getInstance; the Context from the first call is kept for every later load.
     */
    private static InterstitialAdManager instance;
    public InterstitialAd fbInterstitial;
    public com.google.android.gms.ads.InterstitialAd admobInterstitial;

    private InterstitialListener listener;
    /**
     * Time of the last successful load from either network; zero until then, so isRecentlyLoaded
     * starts out false.
     */
    private long lastLoadTime;
    /**
     * Set when a load request is made and cleared by the load callbacks; only loadFbInterstitial
     * reads it, while the AdMob path asks the SDK object instead.
     */
    private boolean isLoading = false;
    private AppPrefs prefs;
    private Context context;

    private InterstitialAdManager(Context context) {
        prefs = AppPrefs.getInstance(context);
        this.context = context;

    }

    /**
     * Synchronized so two threads calling it for the first time cannot create two instances.
     */
    public static synchronized InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(context);
        }
        return instance;
    }

    private boolean isRecentlyLoaded() {
        // True within one hour of the last load; for example, a load 30 minutes ago gives
        // 1,800,000 ms, which is under 3,600,000.
        return System.currentTimeMillis() - lastLoadTime < DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * If FB interstitial is loaded
     * @return
     */
    private boolean isFbLoaded() {
        return fbInterstitial != null && fbInterstitial.isAdLoaded();
    }

    /**
     * If AdMob interstitial is loaded
     * @return
     */
    private boolean isAdmobLoaded() {
        return admobInterstitial != null && admobInterstitial.isLoaded();
    }

    private boolean isOneDayPassed() {
        // A stored time in the future is reset to now, so the difference below is zero rather than
        // negative and the one-day wait counts from this moment.
        if(System.currentTimeMillis() < prefs.getLastInterstitialAdShowTime()) {
            prefs.setLastInterstitialAdShowTime(System.currentTimeMillis());
        }

        long diff = System.currentTimeMillis()  - prefs.getLastInterstitialAdShowTime();
          return diff > DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Loads a FB interstitial unless one is loading or was loaded recently
     */
    public void loadFbInterstitial() {
        // The early returns only apply when an ad object exists; a null reference always starts a
        // new load.
        if (fbInterstitial != null) {
            if (isLoading) {
                Logger.logError("main", "loadInterstitialAd isLoading return");
                return;
            } else if (fbInterstitial.isAdLoaded() && isRecentlyLoaded()) {
                Logger.logError("main", "loadInterstitialAd isLoaded return");
                return;
            }
        }

        // A new InterstitialAd replaces any earlier one, loaded or not, before the listener is
        // attached.
        fbInterstitial = new InterstitialAd(context, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The caller is told of the failure and AdMob is tried next, so one showAd call
                // can report onAdFailed and still end with an AdMob ad loaded.
                if (listener != null) {
                    listener.onAdFailed();
                }
                loadAdmobInterstitial();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                lastLoadTime = System.currentTimeMillis();
                Logger.logError("main", "fb InterstitialAd onAdLoaded");
                isLoading = false;
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }


            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        };

        fbInterstitial.setAdListener(interstitialAdListener);
        fbInterstitial.loadAd();
        // The guard at the top uses this flag to skip a request while one is pending.
        isLoading = true;
    }

    public void showAd(InterstitialListener listener) {
        // Outside the one-day window, or with an ad already loaded, the call does nothing and the
        // listener is neither stored nor called.
        if(isOneDayPassed()) {
                if (!isAdLoaded()) {
                    this.listener = listener;
                    // nextInt(2) returns 0 or 1, giving AdMob about half the attempts whatever
                    // apps are installed.
                    boolean loadAdmob = new Random().nextInt(2) == 0;

                    if (loadAdmob) {
                        loadAdmobInterstitial();
                    } else {
                        if (DeviceUtils.hasSocialAppInstalled(context)) {
                            loadFbInterstitial();
                        } else {
                            loadAdmobInterstitial();
                        }
                    }
                }
        }
    }

    /**
     * if fb or admob interstitial is loaded
     * @return
     */
    public boolean isAdLoaded() { return isFbLoaded() || isAdmobLoaded(); }

    /**
     * If FB load successfully, display FB ad, or if AdMob load successfully, display AdMob ad
     * @return
     */
    public boolean showIfLoaded() {
        boolean loaded = false;
        // Facebook is taken when both are ready; the shown ad is nulled so isAdLoaded turns false
        // and a later showAd can load again.
        if (isFbLoaded()) {
            fbInterstitial.show();
            prefs.setLastInterstitialAdShowTime(System.currentTimeMillis());
            fbInterstitial = null;
            loaded = true;
        } else if (isAdmobLoaded()) {
            admobInterstitial.show();
            prefs.setLastInterstitialAdShowTime(System.currentTimeMillis());
            admobInterstitial = null;
            loaded = true;
        }
        return loaded;
    }

    /**
     * Loads an AdMob interstitial unless one is loading or was loaded recently
     */
    public void loadAdmobInterstitial() {
        // The SDK object's own isLoading is used here rather than the shared flag.
        if (admobInterstitial != null) {
            if (admobInterstitial.isLoading()) {
                Logger.logError("main", "loadInterstitialAd isLoading return");
                return;
            } else if (admobInterstitial.isLoaded() && isRecentlyLoaded()) {
                Logger.logError("main", "loadInterstitialAd isLoaded return");
                return;
            }
        }

        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        admobInterstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                lastLoadTime = System.currentTimeMillis();
                Logger.logError("main", "onAdLoaded");

                isLoading = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.logError("main", "onAdFailedToLoad");

                if (listener != null) {
                    listener.onAdFailed();
                }

                isLoading = false;
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }

            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        // A load that throws, including a NoClassDefFoundError when the ads library classes are
        // missing at runtime, only prints a trace, and isLoading is then not set.
        try {
            admobInterstitial.loadAd(adRequest);
            isLoading = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }
}
