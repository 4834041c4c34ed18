// Stand-in for Facebook Audience Network's NativeAd: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * A native ad that never loads: loadAd answers onError(this, AdError.NO_FILL), posted to the main
 * thread; isAdLoaded is always false and every piece of ad content is null.
 */
public class NativeAd implements Ad {

    /** An ad image (the icon). None is ever made, since no ad loads. */
    public static class Image {
        private Image() {
        }
    }

    private volatile AdListener adListener;

    /**
     * Both arguments are ignored; Facebook's NativeAd uses the placement ID to ask for an ad.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** The listener set when the posted answer runs, if any, hears onError(this, NO_FILL). */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Drops the listener, so an answer still on its way reaches nobody. */
    public void destroy() {
        adListener = null;
    }

    /** Does nothing: there are no clicks or impressions to track. */
    public void registerViewForInteraction(View view) {
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** Does nothing: there is no image to download; the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
