// Stand-in for Facebook Audience Network's NativeAdScrollView: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A carousel of a manager's native ads. The manager never has any, so the view stays empty. */
public class NativeAdScrollView extends FrameLayout {

    public NativeAdScrollView(Context context, NativeAdsManager adsManager, NativeAdView.Type type) {
        super(context);
    }
}
