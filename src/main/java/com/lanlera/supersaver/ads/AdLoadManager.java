/*
 * Loads native ads for one placement through a NativeAdsManager and, when the load succeeds, fills
 * the given container with them. Callers construct it and then call loadAds. The manager calls
 * back onAdsLoaded or onAdError, which update state and notify the LoadListener. On success with a
 * non-null container they also hand off to showAds, which either swaps in a NativeAdScrollView or
 * rebuilds the container by hand. When rebuilt by hand, the first ad gets the inflated fb_native
 * layout and each later ad a one-pixel divider and a rendered 100-height view. detachListener
 * stops further manager callbacks from reaching this object.
 */
package com.lanlera.supersaver.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeAdsManager;
import com.lanlera.supersaver.R;

public class AdLoadManager implements NativeAdsManager.Listener {
    private Context context;
    private ViewGroup container;
    private LoadListener listener;

    /**
     * Tracks the load cycle: idle at first, loading once loadAds runs, then loaded or failed as
     * set by the manager callbacks.
     */
    public enum LoadState {idle, loading, loaded, failed};
    private String placementId = "YOUR_FB_NATIVE_PLACEMENT_ID";

    private int adCount;
    private NativeAdsManager adsManager;
    /**
     * False here and no method in this class changes it, so showAds takes the renderAllAds path.
     */
    private boolean useScrollView = false;
    private NativeAdScrollView scrollView;
    private long lastLoadTime = System.currentTimeMillis();

    private LoadState state = LoadState.idle;

    public interface LoadListener {
        void onLoaded();
        void onFailed();
    }

    public AdLoadManager(Context context, ViewGroup container, LoadListener listener, String placementId) {
        this.context = context;
        this.container = container;
        this.placementId = placementId;
        // The third argument asks the SDK for one ad per load, which bounds how many ads
        // renderAllAds can place.
        adsManager = new NativeAdsManager(context, this.placementId, 1);
        // Registering this object routes onAdsLoaded and onAdError here; detachListener undoes it.
        adsManager.setListener(this);
        this.listener = listener;
    }

    /**
     * Renders an SDK template view at the given height type, styled by the attributes below, then
     * registers it so taps count as ad interactions. The returned view is not attached anywhere;
     * callers decide whether to add it.
     */
    private View createAdView(NativeAd nativeAdData, NativeAdView.Type type) {
        NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                .setBackgroundColor(Color.WHITE)
                .setTitleTextColor(Color.argb(255, 78, 86, 101))
                .setDescriptionTextColor(Color.argb(255, 78, 86, 101))
                .setButtonBorderColor(Color.argb(255, 59, 89, 152))
                .setButtonTextColor(Color.argb(255, 59, 89, 152));

        View adView = NativeAdView.render(context, nativeAdData, type, viewAttributes);

        nativeAdData.registerViewForInteraction(adView);
        return adView;
    }

    /**
     * Inflates fb_native without attaching it (false) so it can be added explicitly, then fills
     * icon, title, body, media and call-to-action from the ad. Registration on adUnit comes last,
     * after every field is set.
     */
    private void inflateFbNative(final ViewGroup headerContainer, final NativeAd nativeAdData) {
        View adHeaderView = LayoutInflater.from(context).inflate(R.layout.fb_native, headerContainer, false);
        headerContainer.addView(adHeaderView);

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

    /**
     * Index 0 gets the full custom layout; each later index gets a divider followed by a compact
     * 100-height template, so the ads stack in load order with separators.
     */
    private void renderAdItem(NativeAd nativeAdData, int index) {
        if (index == 0) {
            createAdView(nativeAdData, NativeAdView.Type.HEIGHT_300);
            inflateFbNative(container, nativeAdData);
        } else {
            View divider = new View(context);
            divider.setBackgroundColor(Color.argb(255,160,160,160));
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            container.addView(divider);

            View adView = createAdView(nativeAdData, NativeAdView.Type.HEIGHT_100);
            container.addView(adView);
        }
    }

    private void showAds() {
        if (useScrollView)
            showScrollAds();
        else
            renderAllAds();
    }

    private void showScrollAds() {
        // Removing the previous scroll view before adding a new one keeps reloads from stacking
        // several carousels in the container.
        if(scrollView != null)
            container.removeView(scrollView);

        scrollView = new NativeAdScrollView(context, adsManager, NativeAdView.Type.HEIGHT_120);
        container.addView(scrollView);
    }


    private void renderAllAds() {
        // Takes as many ads as the manager reports unique, in order. The loop index decides the
        // layout in renderAdItem. The ads of an earlier load are removed first, so a reload
        // replaces them rather than stacking more.
        container.removeAllViews();
        adCount = adsManager.getUniqueNativeAdCount();
        for (int i = 0; i < adCount; i++) {

            // Each nextNativeAd call hands out the manager's next ad, so the count must be read
            // once before the loop.
            NativeAd nativeAdData = adsManager.nextNativeAd();
            // Every callback here is empty, so per-ad events are received but nothing is done with
            // them.
            nativeAdData.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }
            });

            renderAdItem(nativeAdData, i);
        }
    }

    public void loadAds() {
        // Set before the request so the success or failure callback overwrites it.
        state = LoadState.loading;
        adsManager.loadAds();
    }

    public void detachListener() {
        // After this, load results no longer reach onAdsLoaded or onAdError, so state stays at
        // loading and the LoadListener is not told.
        adsManager.setListener(null);

    }

    @Override
    public void onAdError(AdError adError) {
        state = LoadState.failed;
        Log.e("AdLoadManager", adError.getErrorMessage());
        if(listener != null)
            listener.onFailed();
    }

    @Override
    public void onAdsLoaded() {
        // The listener is notified before showAds runs, so during onLoaded the container still
        // holds the previous ads.
        lastLoadTime = System.currentTimeMillis();
        state = LoadState.loaded;
        if(listener != null)
            listener.onLoaded();

        // With a null container the load still counts as loaded; only the listener learns of it.
        if(container != null)
            showAds();
    }
}
