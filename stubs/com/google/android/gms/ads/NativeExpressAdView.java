// Stand-in for Google Mobile Ads' NativeExpressAdView: there is no ad server here; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty view where an express ad would be. Every loadAd answers "no fill" (onAdFailedToLoad
 * with code 3), posted to the main thread; nothing is ever shown in it.
 */
public class NativeExpressAdView extends FrameLayout {

    private volatile AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    /** Accepted and ignored: the view stays empty. */
    public void setAdSize(AdSize adSize) {
    }

    /** Accepted and ignored: there is no ad unit to ask. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** The listener set when the posted answer runs, if any, hears onAdFailedToLoad(3). */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Drops the listener, so an answer still on its way reaches nobody. */
    public void destroy() {
        adListener = null;
    }
}
